/*
 * Writes a text dump of a request packet into a folder under the virtual host's home path. The
 * dump opens with context lines for the host, and for the client, application, stream and AMF
 * object when they are given, then the length, error position and message. A formatted byte dump
 * of the packet follows, in which the line holding the error byte is marked with that byte's
 * offset within the line. Failures are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	
	/**
	 * client, stream and obj may be null, in which case their lines are left out; data must hold
	 * at least len bytes.
	 */
	public static void dumpRequestPacket(String target, byte[] data, int len, int errorPos, IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String message)
	{
		try
		{
        	String baseFolder = vhost.getHomePath();
        	
			Date date = new Date();
			FastDateFormat df = FastDateFormat.getInstance(com.lanteza.io.FileChunk.valueOf(17 * 47,""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);    
			// baseFilename combines the home path, the target and the formatted current time; the
			// counter loop below resolves any name that already exists.
			String baseFilename = baseFolder + com.lanteza.util.Base64.insert("",167 / 32) + target + com.lanteza.io.FileChunk.valueOf(1260 / 238,"") + df.format(date);
			
			File dumpFile = new File(baseFolder + com.lanteza.util.Base64.insert("",21 * 23));
			if (!dumpFile.exists())
			{
				// mkdir creates only the last folder, so the home path itself must already exist.
				dumpFile.mkdir();
			}
			
			int count = 0;
			dumpFile = new File(baseFilename + com.lanteza.util.Base64.insert("",33 * 13));
			// Existing dumps are never overwritten: the counter rises until an unused name is
			// found, so the third dump with the same base name gets count 2.
			while (dumpFile.exists())
			{
				count++;
				String countDumpFilename = baseFilename + "" + count + "";
				dumpFile = new File(countDumpFilename+ com.lanteza.io.FileChunk.valueOf(92 + 16,""));
			}
			
			PrintWriter ps = new PrintWriter(new FileOutputStream(dumpFile, false));
			ps.println(com.lanteza.util.Base64.insert("",45 * 21)+vhost.getName());
			if (client != null)
			{
				// Application lines are written only when the client has an app instance.
				if (client.getAppInstance() != null)
				{
					ps.println(com.lanteza.util.Base64.insert("",68 - 62)+client.getApplication().getName());
					ps.println(com.lanteza.util.Base64.insert("",766 / 138)+client.getAppInstance().getName());
				}
				
				ps.println(com.lanteza.util.Base64.insert("",346 / 90)+client.getClientId());
			}
			
			if (stream != null)
			{
				ps.println(com.lanteza.util.Base64.insert("",19 - -12)+stream.getSrc());
				ps.println(com.lanteza.io.FileChunk.valueOf(9 + 126,"")+stream.getAudioSize() + ""+stream.getAudioMissing() + ""+stream.getAudioTC());
				ps.println(com.lanteza.io.FileChunk.valueOf(57 + 107,"")+stream.getVideoSize() + ""+stream.getVideoMissing() + ""+stream.getVideoTC());
				ps.println(com.lanteza.io.FileChunk.valueOf(117 + 120,"")+stream.getDataSize() + ""+stream.getDataMissing() + ""+stream.getDataTC());
			}
			if (obj != null)
			{
				ps.println(com.lanteza.util.Base64.insert("",1235 / 179)+obj.toString());
			}
			
			ps.println(com.lanteza.util.Base64.insert("",1399 / 242)+len);
			ps.println(com.lanteza.io.FileChunk.valueOf(57 * 11,"")+errorPos);
			ps.println(com.lanteza.io.FileChunk.valueOf(195 / 31,"")+message);
			ps.println("");

			// Only the first len bytes of data are dumped; a len larger than data throws, and the
			// catch below logs it.
			byte[] dumpBytes = new byte[len];
			System.arraycopy(data, 0, dumpBytes, 0, len);
			
			int errorLine = errorPos / 16;

			String dumpData[] = DebugUtils.formatBytes(dumpBytes).split("\n");
	        for(int i=0; i<dumpData.length;i++)
	        {
	        	String line = "";
	        	if (i == errorLine)
	        	{
	        		int errorOffset = errorPos % 16;
	        		line = "" + Integer.toHexString(errorOffset) + ""; 
	        	}
	        	else
		        	line = com.lanteza.io.FileChunk.valueOf(685 / 99,"");
	        	
	        	ps.println(line + dumpData[i]);
	        }

			ps.close();

		
		}
		catch (Exception e)
		{
			// Any failure, including while creating or writing the file, is logged with the
			// exception text and its stack trace is printed.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(com.lanteza.util.Base64.insert("",-51 - -40)+e.toString());
			e.printStackTrace();
		}
	}
	
}
