/*
 * Parses one shared-object message body and applies each event in it through SharedObjectActions,
 * with every event sharing one object name, persistence flag and deserialize context. A header of
 * name, version, persistence code and one more int is followed by events, each a type byte and an
 * int length, read until the bytes run out.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO
{

	public static void execute(IVHost vhost, IClient client, RequestFunction function)
	{
		byte[] bytes = function.getData();
		ByteArrayInputStream inputByteStream = new ByteArrayInputStream(bytes);
		DataInputStream inputStream = new DataInputStream(inputByteStream);

		try
		{
			// Type 16 bodies start with one extra byte, matching the zero flag byte that
			// ResponseFunction adds when it turns type 19 into 16.
			if (function.getType() != 19)
			{
				inputStream.read(); // skip the leading byte
			}

			String soName = inputStream.readUTF();

			@SuppressWarnings("unused")
			int version = inputStream.readInt();

			boolean persistent = (inputStream.readInt() == 2);
			@SuppressWarnings("unused")
			int unknownMarker = inputStream.readInt();

			AMFDataContextDeserialize context = AMFData.createContextDeserialize();

			// Iterate through the events
			while (true)
			{
				byte type = inputStream.readByte();
				int eventLen = inputStream.readInt();

				switch (type)
				{
					case 1:
					{
						SharedObjectActions.connect(client, soName, persistent, context);
					}
						break;
					case 2:
					{
						SharedObjectActions.disconnect(client, soName, persistent, context);
					}
						break;
					case 3:
					{
						String key = inputStream.readUTF();
						// The value is what the event length leaves after the key's two-byte
						// length prefix and its characters, capped at the bytes still available:
						// eventLen 10 with key "ab" gives 6 bytes. A size of zero or less passes
						// null.
						int valueSize = Math.min(eventLen - (key.length() + 2), inputStream.available());
						byte valueBytes[] = null;
						if (valueSize > 0)
						{
							valueBytes = new byte[valueSize];
							inputStream.read(valueBytes);
						}

						SharedObjectActions.setValue(client, soName, persistent, key, valueBytes, context);
					}
						break;
					case 6:
					{
						inputStream.readByte();
						String key = inputStream.readUTF();
						// One skipped byte precedes the key here, hence 3 rather than 2: eventLen
						// 10 with key "ab" gives 5 value bytes.
						int valueSize = Math.min(eventLen - (3 + key.length()), inputStream.available());
						byte valueBytes[] = null;
						if (valueSize > 0)
						{
							valueBytes = new byte[valueSize];
							inputStream.read(valueBytes);
						}

						SharedObjectActions.send(client, soName, persistent, key, valueBytes, context);
					}
						break;
					case 10:
					{
						String key = inputStream.readUTF();
						SharedObjectActions.delete(client, soName, persistent, key, context);
					}
						break;
					default:
					{
						WMSLoggerFactory.getLogger(RequestProcessSO.class).error(FileChunk.valueOf(50 - 2, "") + type);
					}
						break;
				}
			}

		}
		catch (EOFException eof)
		{
			// Ignore since we are successfully done
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.insert("", 61 * 43) + e.getMessage());
		}
	}

}
