/*
 * Extends log4j's Logger so that each log call first writes per-event context (three timestamps,
 * level, status code, message, category, subcategory, custom field) into the current thread's MDC,
 * then notifies Server.logNotifier, writes the message, and removes MDC entries afterwards.
 * getLogger asks log4j for a logger through the shared WMSLoggerFactory, and when log4j hands back
 * a plain Logger it wraps it through forceNewLoggerInstance. A wrapper sends both the enabled
 * check and the output to the wrapped logger. Every info, warn, error, fatal and debug overload
 * ends in the seven-argument log, supplying a computed category, an empty subcategory, and status
 * 200 or 500 when these are not given.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Passed to Logger.getLogger so that log4j's repository builds missing loggers through
	 * makeNewLoggerInstance, giving WMSLogger objects.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance(); 
	/**
	 * Null for loggers built by the one-argument constructor; when set, isEnabledFor and log
	 * delegate to it instead of this logger's own log4j level and appenders.
	 */
	private Logger wrappedLogger = null;

	/**
	 * If the repository already holds a logger of another class under this name, the cast fails,
	 * and forceNewLoggerInstance returns the wrapper cached for the name or creates one, so
	 * repeated calls get the same object.
	 */
	public static WMSLogger getLogger(String logger)
	{
		WMSLogger lgr = null;
		Logger l = Logger.getLogger(logger, factory);
		if (l instanceof WMSLogger)
			lgr = (WMSLogger)l;
		else
			lgr = factory.forceNewLoggerInstance(logger, l);
		
		return lgr;
	}
	
	/**
	 * Builds a wrapper outside log4j's repository; its own name is a computed prefix followed by
	 * name, while level checks and output come from logger.
	 */
	public WMSLogger(String name, Logger logger)
	{
		super(com.lanteza.util.Base64.insert("", 51*25)+name);
		wrappedLogger=logger;
	}

	/**
	 * Used by makeNewLoggerInstance; with no wrapped logger, this instance logs through its own
	 * log4j settings.
	 */
	public WMSLogger(String name)
	{
		super(name);
	}
	
	/**
	 * Maps FATAL and ERROR to 500 and every other level to 200, so Level.WARN or Level.DEBUG
	 * yields 200.
	 */
	private final int statusCodeForLog4jLevel(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		else
			return 200;
	}
	
	/**
	 * The values go into log4j's MDC, which is per thread, so they only reach events logged on the
	 * calling thread before clearLogContext runs.
	 */
	private final void setLogContext(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String customField)
	{
		try
		{
			// One Date is formatted three ways, so all three time values describe the same
			// instant.
			Date now = new Date();
			FastDateFormat sdf;
			sdf = FastDateFormat.getInstance(FileChunk.valueOf(43, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat sdf1 = FastDateFormat.getInstance(com.lanteza.util.Base64.insert("", 29+94), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat sdf2 = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(856/177, ""), sdf.format(now));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(-50-(-30), ""), sdf1.format(now));
			WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.insert("", 785 / 235), sdf2.format(now));
			
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(113, ""), level.toString());
			// Stored as an Integer because putGlobalLogValue takes an Object.
			WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(28-29, ""), new Integer(statusCode));

			// A null message, category or subcategory is not written, so the key keeps whatever
			// this thread's MDC already holds.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(37*53, ""), message);

			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(33-54, ""), category);

			if (subCategory != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(181, ""), subCategory);

			if (customField != null)
			{
				// The same custom field is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.insert("", 27-(-29)), customField);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(104-63, ""), customField);
			}

			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.insert("", 1706 / 244));

			Thread currThread = Thread.currentThread();

			// A VHostWorkerThread refreshes its own logging values from category and stream; on
			// any other thread the Server updates its logging duration instead.
			if (currThread instanceof VHostWorkerThread)
				((VHostWorkerThread)Thread.currentThread()).updateLoggingValues(category, stream);
			else
				Server.getInstance().updateLoggingDuration();

			if (stream != null)
			{
				// For one specific category the stream also refreshes its duration; the category
				// is compared by equals, so it must be non-null whenever a stream is passed.
				stream.updateLoggingValues();
				if (category.equals(FileChunk.valueOf(-48-25, "")))
					stream.updateLoggingDuration();
			}

			// If this key is still missing after the thread and stream updates,
			// Server.updateLoggingDuration is called as a fallback.
			if (WMSLoggerFactory.getGlobalLogValue(com.lanteza.util.Base64.insert("", -13-15)) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch (Exception e)
		{
			// Exceptions are printed and swallowed, so a failure while building context never
			// stops log from writing the message.
			System.out.println(FileChunk.valueOf(53*13, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only stream is read here; it clears the stream's values and then removes a fixed set of MDC
	 * keys from this thread.
	 */
	private final void clearLogContext(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String customField)
	{
		try
		{
			if (stream != null)
				stream.clearLoggingValues();
			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(-26-27, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(35+32, ""));
			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.insert("", 41*37));
			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.insert("", -18+19));
			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.insert("", 49*23));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(43-26, ""));
			WMSLoggerFactory.removeGlobalLogValue(com.lanteza.util.Base64.insert("", 24-(-51)));
		}
		catch (Exception e)
		{
			// As in setLogContext, failures are printed and swallowed, so the caller's log returns
			// normally.
			System.out.println(com.lanteza.util.Base64.insert("", 64-46) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * These checks all go through the overridden isEnabledFor, so a wrapper reports the wrapped
	 * logger's level.
	 */
	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}

	@Override
	public boolean isEnabledFor(Priority level) 
	{
		if (wrappedLogger != null)
			return wrappedLogger.isEnabledFor(level);

		return super.isEnabledFor(level);
	}

	/**
	 * The enabled check comes first, so disabled levels skip the MDC work. Context is set before
	 * the write so that layouts can read it, and it is cleared after, so that it does not leak
	 * into later events on this thread.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String customField)
	{
		if (!isEnabledFor(level))
			return;
		
		setLogContext(level, message, stream, category, subCategory, statusCode, customField);
		
		// The notifier receives the raw arguments before the message is written, and only when
		// Server.logNotifier has been set.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, subCategory, statusCode, customField);

		if (wrappedLogger != null)
			wrappedLogger.log(level, message);
		else
			super.log(level, message);

		clearLogContext(level, message, stream, category, subCategory, statusCode, customField);
	}

	public void log(Level level, String message, IMediaStream stream, String category, String subCategory)
	{
		log(level, message, stream, category, subCategory, statusCodeForLog4jLevel(level), null);
	}

	public void log(Level level, String message, String category, String subCategory)
	{
		log(level, message, null, category, subCategory, statusCodeForLog4jLevel(level), null);
	}
	
	public void log(Level level, String message)
	{
		// Uses a computed default category and an empty subcategory; the status follows
		// statusCodeForLog4jLevel.
		log(level, message, null, FileChunk.valueOf(569/125, ""), "", statusCodeForLog4jLevel(level), null);
	}

	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, com.lanteza.util.Base64.insert("", -63-44), "", statusCodeForLog4jLevel(level), null);
	}

	public void info(String message)
	{
		// The single-argument level methods hard-code the status: 200 for info, debug and warn,
		// 500 for error and fatal.
		log(Level.INFO, message, null, FileChunk.valueOf(61-32, ""), "", 200, null);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, com.lanteza.util.Base64.insert("", 83 + 85), "", 200, null);
	}
	
	public void info(String message, String category, String subCategory)
	{
		log(Level.INFO, message, null, category, subCategory, 200, null);
	}

	public void info(String message, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.INFO, message, null, category, subCategory, statusCode, customField);
	}

	public void info(String message, IMediaStream stream, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.INFO, message, stream, category, subCategory, statusCode, customField);
	}

	public void error(String message)
	{
		log(Level.ERROR, message, null, com.lanteza.util.Base64.insert("", 49-43), "", 500, null);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, FileChunk.valueOf(21, ""), "", 500, null);
	}

	public void error(String message, String category, String subCategory)
	{
		log(Level.ERROR, message, null, category, subCategory, 500, null);
	}

	public void error(String message, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.ERROR, message, null, category, subCategory, statusCode, customField);
	}

	public void error(String message, IMediaStream stream, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.ERROR, message, stream, category, subCategory, statusCode, customField);
	}

	public void fatal(String message)
	{
		log(Level.FATAL, message, null, FileChunk.valueOf(69, ""), "", 500, null);
	}

	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, FileChunk.valueOf(-1-(-13), ""), "", 500, null);
	}

	public void fatal(String message, String category, String subCategory)
	{
		log(Level.FATAL, message, null, category, subCategory, 500, null);
	}

	public void fatal(String message, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.FATAL, message, null, category, subCategory, statusCode, customField);
	}

	public void fatal(String message, IMediaStream stream, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.FATAL, message, stream, category, subCategory, statusCode, customField);
	}

	public void debug(String message)
	{
		log(Level.DEBUG, message, null, com.lanteza.util.Base64.insert("", 1-(-28)), "", 200, null);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, FileChunk.valueOf(63+75, ""), "", 200, null);
	}

	public void debug(String message, String category, String subCategory)
	{
		log(Level.DEBUG, message, null, category, subCategory, 200, null);
	}

	public void debug(String message, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.DEBUG, message, null, category, subCategory, statusCode, customField);
	}

	public void debug(String message, IMediaStream stream, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.DEBUG, message, stream, category, subCategory, statusCode, customField);
	}

	public void warn(String message)
	{
		log(Level.WARN, message, null, com.lanteza.util.Base64.insert("", (-64)-(-28)), "", 200, null);
	}
	
	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, com.lanteza.util.Base64.insert("", 47*61), "", 200, null);
	}

	public void warn(String message, String category, String subCategory)
	{
		log(Level.WARN, message, null, category, subCategory, 200, null);
	}

	public void warn(String message, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.WARN, message, null, category, subCategory, statusCode, customField);
	}

	public void warn(String message, IMediaStream stream, String category, String subCategory, int statusCode, String customField)
	{
		log(Level.WARN, message, stream, category, subCategory, statusCode, customField);
	}
}
