/*
 * A Runnable worker that can be asked whether it runs, is active or uses its encoder, and can be
 * deactivated.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker extends Runnable
{
	public boolean isRunning();
	public boolean isActive();
	public boolean deactivate();
	public boolean isEncoderInUse();
}
