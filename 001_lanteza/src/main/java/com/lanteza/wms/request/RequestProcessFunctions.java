/*
 * Dispatches a client's incoming request functions by message type: types 19 and 16 go to
 * RequestProcessSO, 20 and 17 are decoded as named calls, 18 and 15 go to the media stream
 * matching the source id, and any other type is logged with its raw bytes. Named calls are matched
 * against fixed built-in names first, then against the application instance's module functions,
 * and last against its onCall handler.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, IClient client, List functions)
	{
		IApplicationInstance appInstance = client.getAppInstance();

		MediaStreamMap streams = null;
		if (appInstance != null)
			streams = appInstance.getStreams();

		for (Iterator iterator = functions.iterator(); iterator.hasNext();)
		{
			RequestFunction function = (RequestFunction) iterator.next();
			// Functions still marked partial get no handling in this pass.
			if (function.isPartial())
			{
				continue;
			}
			int type = function.getType();

			if (type == 19 || type == 16)
			{
				RequestProcessSO.execute(vhost, client, function);
			}
			else if (type == 20 || type == 17)
			{
				AMFDataList req = function.getMessage();
				if (req != null)
				{
					AMFData amfData = req.get(0);

					WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.insert("", 53 - -12) + amfData);
					// Only a first element of AMF type 2 is taken as a function name, with its
					// value cast to String; any other first element is passed over.
					if (amfData.getType() == 2)
					{
						String functionName = (String) amfData.getValue();
						boolean funcFound = false;

						// Built-in names are tried before any module lookup. The first one reaches
						// ModuleConnect even when there is no app instance or the client is not
						// yet connected.
						if (functionName.equals(FileChunk.valueOf(-13 - 18, "")))
						{
							ModuleConnect.connect(vhost, client, function, req);
							funcFound = true;
						}
						else if (functionName.equals(FileChunk.valueOf(37 * 59, "")) || functionName.equals(Base64.insert("", 59 + 113)))
						{
							// Result handling lives on the concrete Client class, so this cast
							// requires that implementation.
							Client c = (Client) client;
							c.getCallResults().handleResult(client, function, req);
							funcFound = true;
						}

						if (!funcFound && appInstance != null && client.isConnected())
						{
							appInstance.getApplication();
							ModuleFunctions moduleFuncs = appInstance.getModFunctions();

							if (functionName.indexOf("") >= 0 && moduleFuncs.invokeComponent(functionName, client, function, req))
							{
								funcFound = true;
							}

							if (!funcFound && moduleFuncs.invoke(functionName, client, function, req))
							{
								funcFound = true;
							}

							// Both the component lookup and the plain module lookup missed; onCall
							// takes the name if it is set, otherwise the name is only logged.
							if (!funcFound)
							{
								if (moduleFuncs.isOnCall())
								{
									moduleFuncs.onCall(functionName, client, function, req);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.insert("", 325 / 47) + functionName);
								}
							}
						}
					}
				}
			}
			else if (type == 18 || type == 15)
			{
				int msid = function.getSrc();
				// Source id 0 is never looked up as a stream.
				if (msid > 0)
				{
					IMediaStream stream = streams.getStream(client, msid);
					if (stream != null)
					{
						stream.handleCallback(function);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.valueOf(-30 - -1, "") + DebugUtils.formatBytes(function.getData()) + "\n");
			}
		}
	}
}
