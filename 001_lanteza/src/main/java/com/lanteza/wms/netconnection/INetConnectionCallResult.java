/*
 * Callback for a call's result; after the handshake, function and params are null.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
