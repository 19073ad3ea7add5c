package com.lanteza.wms.server;

public class LicensingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public LicensingException()
	{
		super();
	}

	public LicensingException(String message)
	{
		super(message);
	}

	public LicensingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
