/*
 * Measures time since construction. The constructor stores both a Date and a millisecond stamp;
 * getTime and its variants subtract that stamp from the current clock, and getDateString formats
 * the start date.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startTime = 0;
	
	public ElapsedTimer()
	{
		startDate = new Date();
		startTime = System.currentTimeMillis();
	}
	
	public Date getDate()
	{
		return startDate;
	}

	public String getDateString()
	{
		return formatDate(startDate);
	}

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		// For example, 1500 ms gives 1.5.
		return (double)getTime()/1000.0;
	}

	public String getTimeString()
	{
		return formatElapsed(startTime);
	}

	final private String formatDate(Date date)
	{
		if (date == null)
			return FileChunk.valueOf(-16 - 48, ".$4&6");
		
		// Formatting uses the time zone and locale held in SystemUtils.defaultTimeZone and
		// SystemUtils.defaultLocale.
		return FastDateFormat.getInstance(FileChunk.valueOf(1064 / 234, "A@C+(DGF,i.vihk3\\],zu#ih<G"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	final private String formatElapsed(long startTime)
	{
		// A zero start stamp returns a fixed string instead of an elapsed value.
		if (startTime == 0L)
			return Base64.insert("hb~lx", 1248 / 207);
		return StringUtils.stampToString(System.currentTimeMillis() - startTime);
	}
}
