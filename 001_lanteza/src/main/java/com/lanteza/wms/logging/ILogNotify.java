/*
 * Listener that gets each log event with its level, category, stream, event name, action, duration
 * and parameters.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String category, IMediaStream stream, String eventName, String action, int duration, String params);
}
