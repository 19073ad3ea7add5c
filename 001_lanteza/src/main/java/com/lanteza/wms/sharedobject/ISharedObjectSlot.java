package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

/**
 * One slot of a shared object. Its AMF value can be set from raw bytes, optionally with a
 * deserialize context, or from AMFData. It also holds a version, the last operation and the last
 * client id.
 */
public interface ISharedObjectSlot
{
	public AMFData getData();
	public void setData(byte[] data);
	public void setData(byte[] data, AMFDataContextDeserialize contextDeserialize);
	public void setData(AMFData data);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
}

