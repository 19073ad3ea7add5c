/*
 * Pairs replies to calls with the handlers waiting for them. add stores a handler under the
 * current index, returns that index and advances it by one. handleResult reads an id from the
 * reply's second parameter as a Double, removes the matching handler and runs it outside the lock.
 * Each entry is removed on first use, so a repeated id is only logged.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER	= 1;
	public static final int RESULTINDEX_SERVER2CLIENT	= 120781448;

	private Map<Integer, IModuleCallResult> results = new HashMap<Integer, IModuleCallResult>();
	/**
	 * The id that the next add will use. Starting from the default, two adds return 120781448 and
	 * then 120781449.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		initIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int initialIndex)
	{
		initIndex(initialIndex);
	}

	private final void initIndex(int initialIndex)
	{
		resultIndex = initialIndex;
	}

	public synchronized int add(IModuleCallResult moduleCallResult)
	{
		int idx = resultIndex;
		results.put(new Integer(idx), moduleCallResult);
		resultIndex++;
		return idx;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList parameters)
	{
		IModuleCallResult moduleCallResult = null;

		synchronized (this)
		{
			// The second parameter must be a Double; any other type throws ClassCastException to
			// the caller.
			Integer resultId = new Integer(((Double) parameters.get(1).getValue()).intValue());
			moduleCallResult = results.get(resultId);
			if (moduleCallResult != null)
				results.remove(resultId);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.insert("", 61 * 13)+resultId);
		}

		// Called after the lock is released, so a slow handler does not block other adds or
		// results.
		if (moduleCallResult != null)
			moduleCallResult.onResult(client, function, parameters);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Resetting to an index already used makes later adds overwrite handlers still waiting under
	 * that id.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
