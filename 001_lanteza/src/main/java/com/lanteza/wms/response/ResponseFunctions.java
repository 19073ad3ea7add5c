/*
 * Keeps a synchronized queue of ResponseFunction objects and writes them out in batches.
 */
package com.lanteza.wms.response;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions
{
	private Vector functions = new Vector();

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		int cnt = 0;
		synchronized (functions)
		{
			cnt = functions.size();
		}
		return cnt > 0;
	}

	/**
	 * Under the lock, this removes functions from the front up to and including the first one
	 * whose doBreak is set, leaving the rest for the next call. Writing happens after the lock is
	 * released, so add is never blocked by output I/O. Returns the total number of bytes written.
	 */
	public int output(OutputStream os, int chunkSize)
	{
		int ret = 0;

		List processed = new ArrayList();

		synchronized (functions)
		{
			while (functions.size() > 0)
			{
				ResponseFunction function = (ResponseFunction) functions.remove(0);
				processed.add(function);

				if (function.doBreak)
					break;
			}
		}

		try
		{
			if (processed.size() > 0)
			{
				for (Iterator iterator = processed.iterator(); iterator.hasNext();)
				{
					ResponseFunction function = (ResponseFunction) iterator.next();
					ret += function.write(os, chunkSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunctions.class).error(Base64.insert("", 53 * 37) + e.toString());
		}
		return ret;
	}

}
