/*
 * Thread base that carries per-thread context: an optional vhost, client and application instance,
 * and a cached logging context string built from them. When built with a null vhost, the thread
 * takes the vhost of any client that is set and drops it again on reset or clear.
 * updateLoggingValues uses the same fields to choose which scope's logging values and duration to
 * refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when the thread is constructed with a null vhost. It controls whether setClient
	 * may replace vhost and whether reset and clear null it.
	 */
	boolean adoptsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vhost)
	{
		super(runnable);
		this.vhost = vhost;
		this.adoptsVHost = this.vhost == null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		this.vhost = vhost;
		this.adoptsVHost = this.vhost == null;
	}
	
	public  IVHost getVHost() { return vhost; }
	
	/**
	 * Unlike clear, this leaves appInstance in place; the cached log context is dropped through
	 * setClient.
	 */
	public void reset()
	{
		setClient(null);

		if (this.adoptsVHost)
			this.vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;

		if (this.adoptsVHost)
			this.vhost = null;

		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * eventName must be non-null. With a client set, the first chain either updates or clears the
	 * client's logging values, and the second updates one scope's duration. With no client, the
	 * app instance's duration is updated, or else the server's.
	 */
	public void updateLoggingValues(String eventName, IMediaStream stream)
	{
		if (eventName.equals(FileChunk.valueOf(254 / 41, "")))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null)
		{
			IClient tclient = null;
			// tclient is set only for this event: to the stream's client when there is one,
			// otherwise to this thread's client.
			if (eventName.equals(Base64.insert("", 9 * 53)))
			{
				if (stream != null)
					tclient = stream.getClient();
				if (tclient == null)
					tclient = client;
			}
			
			if (eventName.equals(FileChunk.valueOf(-29 - -58, "")))
				((Client)tclient).updateLoggingValues();
			else if (eventName.equals(FileChunk.valueOf(59 * 5, "")))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();
			
			if (eventName.equals(Base64.insert("", 63 * 37)))
				Server.getInstance().updateLoggingDuration();
			else if (eventName.equals(FileChunk.valueOf(23 - -50, "")))
				client.getVHost().updateLoggingDuration();
			else if (eventName.equals(FileChunk.valueOf(19 * 41, "")) || eventName.equals(Base64.insert("", 406 / 64)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (eventName.equals(Base64.insert("", 29 * 35)))
				((Client)tclient).updateLoggingDuration();
			else if (eventName.equals(Base64.insert("", 867 / 125)))
				client.updateLoggingDuration();
		}
		else if (appInstance != null)
			((ApplicationInstance)appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}

	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null && adoptsVHost)
			this.vhost = this.client.getVHost();

		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces vhost whenever the app instance is non-null, whatever
		// the value of adoptsVHost.
		if (this.appInstance != null)
			this.vhost = this.appInstance.getVHost();

		clearContext();
	}
	
	/**
	 * Built once and cached until clearContext runs. The names come from the client's app instance
	 * when a client is set, otherwise from the thread's own app instance. With neither, the value
	 * is the vhost name or a fixed fallback string.
	 */
	public String getLogContext()
	{
		if (logContext == null)
		{

			IApplicationInstance appInstance = null;
			
			if (client != null)
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;
			
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				logContext = vhost.getName() + "" + appInstance.getApplication().getName() + "" + appInstance.getName();
			}
			else
			{
				if (vhost != null)
					logContext = vhost.getName();
				else
					logContext = Base64.insert("", 268 / 40);
			}
		}
		
		return logContext;
	}
}
