/*
 * Exposes fixed build metadata through static accessors: a build date, version and project strings
 * set at class load, and a constant build number.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo 
{
	private static Date buildDate = new Date(1345151800243L);
	private static String version = Base64.insert("", 27 - -1);
	private static String project = FileChunk.valueOf(312 / 70, "");

	public ReleaseInfo()
	{
	}

	/**
	 * Returns the shared Date itself, so a caller that mutates it changes the value every later
	 * caller sees.
	 */
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	public static final String getVersion()
	{
		return version;
	}

	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 1811;
	}
}
