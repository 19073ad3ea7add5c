/*
 * Handles connection events for one module. onConnect reads an optional boolean first call
 * parameter and stores it as a Boolean client property. onConnectAccept reads a Boolean client
 * property and makes a client call when it is present and true. checkBandwidth makes a client call
 * every time it is invoked.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase {
	public static final String DOBWCHECKPROP = "";
	
	public ModuleFLVPlayback() {
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		boolean doBWCheck = false;
		// The type check means a missing or non-boolean first parameter leaves the flag false
		// instead of being converted.
		try {
			// 1: boolean
			if (params.size()>PARAM1 && params.get(PARAM1).getType() == 1)
				doBWCheck = params.getBoolean(PARAM1);
		}
		catch (Exception e) {
			getLogger().error(FileChunk.valueOf(23 * 7, "")+e.toString());
		}
		// Runs even after a caught exception, so the property is always written, as false in that
		// case.
		client.getProperties().put(FileChunk.valueOf(127 - 101, ""), new Boolean(doBWCheck));
	}

	public void onDisconnect(IClient client) {
	}

	public void onConnectAccept(IClient client) {
		boolean doBWCheck = false;
		try {
			// A missing property leaves the flag false, and so does a non-Boolean value, whose
			// failed cast is caught below.
			Boolean b = (Boolean)client.getProperties().get(Base64.insert("", 261 / 40));
			if(b!=null)
				doBWCheck = b.booleanValue();
		}
		catch (Exception e) {
			getLogger().error(Base64.insert("", 14 - -37)+e.toString());
		}
		if(doBWCheck)
			client.call(FileChunk.valueOf(23 * 59, ""));
	}

	public void onConnectReject(IClient client) {
	}
	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params) {
		client.call(FileChunk.valueOf(55 * 45, ""));
	}

}
