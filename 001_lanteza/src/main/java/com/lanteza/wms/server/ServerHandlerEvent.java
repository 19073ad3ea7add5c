/*
 * Holds one handler event as an immutable value: its type code, message, idle status and cause are
 * set once in the constructor, and those an event does not use stay null.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
