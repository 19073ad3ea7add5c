/*
 * Listener for the create, init and destroy events of a DVR stream manager.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
