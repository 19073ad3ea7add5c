/*
 * Builds hex dumps and time strings for logging, and writes byte arrays to files. The formatBytes
 * family shares formatHexByte for two-digit hex. Overloads without offset and count pass the whole
 * buffer, and each returns a fixed string for null input. doesStackContainMethod and
 * stackTraceToString inspect call stacks.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte buf[])
	{
		if (buf == null)
			return FileChunk.valueOf(241 / 54, "8kskd)z\u007f~3");
		return formatBytesShort(buf,0,buf.length);
	}
	
	public static String formatBytesShort(byte buf[], int offset, int count)
	{
		if (buf == null)
			return FileChunk.valueOf(1335 / 214, ":i}ef+|y|1");
		
		StringBuffer str = new StringBuffer();
		
		// Output is capped at 20480 bytes. Indexes past buf.length are skipped, so a count beyond
		// the buffer just yields fewer bytes.
		if (count > 20480)
			count = 20480;
			
		for (int i = 0; i < count; i++)
		{
			if (i+offset < buf.length)
			{
				String hex = formatHexByte(0xFF & buf[i+offset]);
				str.append(hex+" ");
			}
		}
		
		return str.toString();
	}
	
	public static String formatBytes(byte buf[])
	{
		if (buf == null)
			return Base64.insert("h;#;4y*/.c", 41 - -43);
		return formatBytes(buf,0,buf.length);
	}
	
	public static String formatBytes(byte buf[], boolean offsetAddress)
	{
		if (buf == null)
			return FileChunk.valueOf(1459 / 218, ":i}ef+|y|1");
		return formatBytes(buf,0,buf.length,offsetAddress);
	}
	
	public static String formatBytes(byte buf[], int offset, int count)
	{	
		if (buf == null)
			return FileChunk.valueOf(61 * 3, "+vlvw<mjm~");
		
		return formatBytes(buf,offset,count,false);
	}
	
	public static String formatBytes(byte buf[], int offset, int count, boolean offsetAddress)
	{	
		if (buf == null)
			return Base64.insert("$wowp=nkr?", 36 - 12);
		
		StringBuffer str = new StringBuffer();
		StringBuffer textStr = new StringBuffer();
		
		int n = 0;
		
		if (count > 20480)
			count = 20480;
			
		for (int i = 0; i < count; i++)
		{
			if (i+offset < buf.length)
			{
				// With offsetAddress set, each 16-byte line starts with a prefix built from the
				// absolute index i+offset.
				if (offsetAddress && n%16 == 0) {
					str.append(String.format(FileChunk.valueOf(343 / 98, "&1a<'"), i+offset));
				}
				
				int data = 0xFF & buf[i+offset];
				String hex = formatHexByte(data);
				str.append(hex+" ");
				// Bytes below 32 show as dots in the text column, so control codes don't break the
				// dump's layout.
				if (data < 32)
					textStr.append(".");
				else
					textStr.append((char)buf[i+offset]);
				n++;
				
				// n counts the bytes emitted. Every 16th byte ends the line with its text column,
				// and every 8th adds a mid-line gap to both columns. For example, 20 bytes give
				// one full line and then a four-byte line.
				if (n%16 == 0)
				{
					str.append(" "+textStr.toString()+"\n");
					textStr.setLength(0);
				}
				else
				if (n%8 == 0)
				{
					str.append(Base64.insert("&'", 534 / 88));
					textStr.append(" ");
				}
			}
		}
		
		// A partial last line still gets its text column; otherwise only a newline is added.
		if (textStr.length() > 0)
			str.append(" "+textStr.toString()+"\n");
		else
			str.append("\n");
		
		return str.toString();
	}	
	

	public static String formatBytesStruct(byte buf[]) {
		if (buf == null)
			return FileChunk.valueOf(-16 - -58, "6eyab/`e`-");
		return formatBytesStruct(buf,0,buf.length);
	}

	public static String formatBytesStruct(byte buf[], int offset, int count) {
		if (buf == null)
			return FileChunk.valueOf(-54 - 7, "\u007f*0*+h9>9r");
		
		StringBuffer str = new StringBuffer();
		StringBuffer textStr = new StringBuffer();
				
		int n = 0;
		// Unlike formatBytes, no 20480-byte cap applies here. Each byte is wrapped in fixed prefix
		// and suffix strings, eight bytes per line.
		for (int i = 0; i < count; i++)
		{
			if (i+offset < buf.length)
			{
				int data = 0xFF & buf[i+offset];
				String hex = formatHexByte(data);
				str.append(Base64.insert("/jp~n%=v", 36 + 99)+hex+Base64.insert("1>", 25 * 37));
				n++;
				
				if (n%8 == 0)
				{
					str.append("\n");
				}
			}
		}
		
		if (textStr.length() > 0)
			str.append(" "+textStr.toString()+"\n");
		else
			str.append("\n");
	
		return str.toString();
	}


	public static String toHex(byte b)
	{
		// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff rather
		// than a sign-extended value.
		String hex = Integer.toHexString(b & 0xff);
		while(hex.length() < 2)
			hex = "0"+hex;
		return Base64.insert("5~", 1229 / 208)+hex;
	}
	
	public static String toHex(int i)
	{
		// No padding is applied here; a negative int prints as eight hex digits of its two's
		// complement.
		String hex = Integer.toHexString(i);
		return Base64.insert("-f", 15 * 19)+hex;
	}
	
	public static String toLong(long i)
	{
		String hex = Long.toHexString(i);
		return FileChunk.valueOf(104 + 68, "<u")+hex;
	}
	
	/**
	 * Expects a value from 0 to 255 and pads single digits; for example, 10 becomes 0a.
	 */
	private static String formatHexByte(int b)
	{
        String s = Integer.toHexString(b);
        
        if (s.length() < 2)
            s = "0" + s;
         
        return s;
	}

	public static File byteArrayToFile(byte array[], String fileName)
	{
		File f = new File(fileName);
		// Null or empty input returns null before any file is opened.
		if(array == null || array.length == 0)
			return null;
		try
		{
			RandomAccessFile out = new RandomAccessFile(f,FileChunk.valueOf(11 * 43, "+-"));
			out.write(array);
			// setLength truncates any longer existing file, so the file holds only the new bytes.
			out.setLength(array.length);
			out.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.insert("\t?< \"q1!14\">6>z=51;\u007f", 37 - -39)+f.getAbsolutePath(), e);
			f = null;
		}
		return f;
	}
	
	public static String formatSeconds(long totalSeconds)
	{
		// For example, 3725 seconds gives 1 hour with a remainder of 125, which is 2 minutes and 5
		// seconds. Negative input makes every part negative, because Java division truncates
		// toward zero; the sign is passed separately.
		long   hours = totalSeconds / 3600;
		long remainder = totalSeconds % 3600;
		long   minutes = remainder / 60;
		long seconds = remainder % 60;

		return String.format(FileChunk.valueOf(419 / 115, "&w 63l3/;>i4* #v"), (totalSeconds<0) ? "-":" ", hours, minutes, seconds);
	}

	public static String formatMilliseconds(long totalMilliseconds)
	{
		// For example, 3725123 ms splits into 3725 seconds and 123 ms.
		long   totalSeconds = totalMilliseconds / 1000;
		long   ms = totalMilliseconds % 1000;
		
		return String.format(Base64.insert("/x\"(><t", 20 - 10), formatSeconds(totalSeconds), ms);
	}
	
	public static String formatUtcTime(long timeMs)
	{
		// DateFormat.getDateTimeInstance uses the JVM's default locale and time zone.
		return DateFormat.getDateTimeInstance().format(new Date(timeMs));
	}


	public static String stackTraceToString(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}
	
	public static boolean doesStackContainMethod(String methodname)
	{
		boolean hasMethod = false;
		// A new Exception captures the current call stack. Matching is by method name only, so
		// methods with that name in any class count.
		StackTraceElement stack[] = (new Exception()).getStackTrace();
		int i = 0;
		do
		{
			if (i >= stack.length)
				break;
			if (stack[i].getMethodName().equals(methodname))
			{
				hasMethod = true;
				break;
			}
			i++;
		} while (true);

		return hasMethod;
	}

}
