/*
 * Unchecked exception for licensing failures, carrying only a message.
 */
package com.lanteza.wms.server;

public class LicensingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
