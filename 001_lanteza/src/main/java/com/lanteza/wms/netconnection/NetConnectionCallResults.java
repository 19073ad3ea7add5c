/*
 * Keeps the handlers waiting for call results on a connection. add files each handler under the
 * next integer id and returns that id for the outgoing call. handleResult reads the id back from
 * the second item of the incoming AMF list, removes the handler and calls it. Lookup and removal
 * run under this object's lock, but onResult runs after the lock is released, so a slow handler
 * does not hold up other threads.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults() {
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int initIndex) {
		initResultIndex(initIndex);
	}

	private final void initResultIndex(int initIndex) {
		this.resultIndex = initIndex;
	}
	
	/**
	 * Ids rise by one per call and are not reused: starting from 1, three adds return 1, 2 and 3
	 * and leave resultIndex at 4.
	 */
	public synchronized int add(INetConnectionCallResult handler) {
		int currentIndex = resultIndex;
		results.put(new Integer(currentIndex), handler);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.valueOf(1112/250,"")+currentIndex);
		return currentIndex;
	}

	public void handleResult(INetConnection netConnection, RequestFunction function, AMFDataList amfList)
	{
		//default result
		INetConnectionCallResult result = null;
		synchronized(this)
		{
	    	// The id arrives as an AMF number, so this item must hold a Double; intValue drops any
	    	// fraction.
	    	Integer resultId = new Integer(((Double)amfList.get(1).getValue()).intValue());
	    	result = (INetConnectionCallResult)results.get(resultId);
	    	
	    	if(result != null)
	    	{
	    		// Removing the entry makes each handler fire at most once; a repeated id then
	    		// takes the error branch.
	    		results.remove(resultId);
	    		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.valueOf(109-97,"")+netConnection.getNetConnectionId()+Base64.insert("", 37*41)+resultId);
	    	}
	    	else
	    	{
	    		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.valueOf(95+83,"")+netConnection.getNetConnectionId()+Base64.insert("", 585/87)+resultId);
	    	}
		}
		
		if(result != null)
		{
			result.onResult(netConnection, function, amfList);
		}
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
