/*
 * Listener told when an idle worker is created and when it is halted.
 */
package com.lanteza.wms.util;


public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil util);
	public void onIdleWorkerDestroy(IdleWorkerUtil util);
}
