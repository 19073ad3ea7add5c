/*
 * Sends each complete request function received on a connection to its handler. Notify-type
 * functions go to the media stream named by their source id. Invoke-type functions go to one of
 * three places: the connection's pending-call results when the first AMF value is a string equal
 * to one of two fixed command names, a stream, or the connection itself. Functions of any other
 * type are only logged, with the connection id, the client id and a dump of their bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection connection, List functions)
	{
		MediaStreamMap mediaStreams = connection.getStreams();
		int keyA = connection.getNetConnectionId();
		int keyB = connection.getClientId();
		int i = 0;
		Iterator i2 = functions.iterator();
		
		while (i2.hasNext())
		{
			i++;
			RequestFunction rf = (RequestFunction)i2.next();
			// Functions flagged partial are skipped with no dispatch and no log entry.
			if (rf.isPartial())
				continue;
			if (rf.getType() == 0x12 || rf.getType() == 0x0f) // notify
			{
				int streamKey = rf.getSrc();
				// A source id of zero or less names no stream, so such notify functions are
				// dropped; a stream lookup returning null drops them too.
				if (streamKey > 0)
				{
					IMediaStream stream = mediaStreams.getStream(connection, streamKey);
					if (stream != null)
						stream.handleCallback(rf);
				}
			}
			else if (rf.getType() == 0x14 || rf.getType() == 0x11) // invoke
			{
				AMFDataList message = rf.getMessage();
				if (message != null)
				{
					AMFData data = message.get(0);
					// Only a string first value is read as a command name; an invoke whose first
					// value is anything else is ignored.
					if (data.getType() == 2)
					{
						String cmd = (String)data.getValue();
						if (cmd.equals(Base64.insert("", -35 - -33)) || cmd.equals(FileChunk.valueOf(-3 + 103, "")))
						{
							connection.getCallResults().handleResult(connection, rf, message);
						}
						else
						{
							int streamKey = rf.getSrc();
							if (streamKey > 0)
							{
								IMediaStream stream = mediaStreams.getStream(connection, streamKey);
								if (stream != null)
									stream.handleCallback(rf);
							}
							else
							{
								connection.handleCallback(rf);
							}
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.valueOf(123 + 105, "")+keyA+""+keyB+FileChunk.valueOf(1 - 16, "") + DebugUtils.formatBytes(rf.getData())+"\n");
		}
	}

}
