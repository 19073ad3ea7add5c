/*
 * Holds a set of ID3v2 frames keyed by each frame's map id and writes them out as one tag body,
 * optionally wrapped in a 10-byte header and footer. Every access to the map goes through one lock
 * object, which getLock exposes so callers can hold it across several calls. serialize takes the
 * lock, sizes the buffer with getSize, then writes the header, the frames and the footer in that
 * order. Adding a frame whose map id is already present replaces the earlier one.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;

	/**
	 * Version 4, revision 0, written as the two bytes after the identifier in both header and
	 * footer.
	 */
	public static final int ID3HEADER_VERSION = 0x0400;
	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x1<<7;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x1<<6;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x1<<5;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x1<<4;
	
	private Map<String,IID3V2Frame> frames = new HashMap<String,IID3V2Frame>();
	
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return frames.size() <= 0;
		}
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frames.remove(frame.getMapIdStr());
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it without holding the lock; its
	 * order follows HashMap iteration.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			ret.addAll(frames.values());
		}
		return ret;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(lock)
		{
			ret.addAll(frames.keySet());
		}
		return ret;
	}
	
	/**
	 * Sum of each frame's own getSize, which is the tag body without header or footer.
	 */
	public int getSize()
	{
		int size = 0;
		synchronized(lock)
		{
			for(IID3V2Frame frame : frames.values())
			{
				size += frame.getSize();
			}
		}
		
		return size;
	}

	/**
	 * Writes frames in HashMap iteration order and returns the number of bytes written. If a frame
	 * throws, the error is logged and the count so far is returned, leaving later frames
	 * unwritten.
	 */
	public int serializeTags(byte[] outputBytes, int outputPos)
	{
		int pos = 0;
		
		synchronized(lock)
		{
			
			try
			{
				for(IID3V2Frame frame : frames.values())
				{
					pos += frame.serialize(outputBytes, outputPos+pos);

				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.valueOf(-34 - -31, "")+ex.toString());
			}
		}

		return pos;
	}
	
	/**
	 * Layout: a 3-byte identifier, a 2-byte version, 1 flag byte, then tagSize as a 4-byte
	 * sync-safe integer, 10 bytes in all to match ID3HEADER_SIZE. tagSize excludes the header and
	 * footer. Returns the bytes actually written, which is fewer if an exception cuts the write
	 * short.
	 */
	public static int serializeHeader(byte[] outputBytes, int posStart, int flags, int tagSize)
	{
		int pos = 0;

		try
		{
			System.arraycopy(FileChunk.valueOf(15 * 7, "").getBytes(), 0, outputBytes, posStart+pos, 3);
			pos += 3;
		
			BufferUtils.intToByteArray(ID3HEADER_VERSION, outputBytes, posStart+pos, 2);
			pos += 2;

			outputBytes[posStart+pos] = (byte)(flags & 0xff);
			pos += 1;

			ID3V2Utils.intToByteArraySafeSync(tagSize, outputBytes, posStart+pos, 4);
			pos += 4;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.insert("", 117 - 53)+ex.toString());
		}
		
		return pos;
	}
	
	/**
	 * Same 10-byte layout as the header, but with a different 3-byte identifier.
	 */
	public static int serializeFooter(byte[] outputBytes, int posStart, int flags, int tagSize)
	{
		int pos = 0;
		try
		{
			System.arraycopy(FileChunk.valueOf(-14 - 51, "").getBytes(), 0, outputBytes, posStart+pos, 3);
			pos += 3;
		
			BufferUtils.intToByteArray(ID3HEADER_VERSION, outputBytes, posStart+pos, 2);
			pos += 2;

			outputBytes[posStart+pos] = (byte)(flags & 0xff);
			pos += 1;

			ID3V2Utils.intToByteArraySafeSync(tagSize, outputBytes, posStart+pos, 4);
			pos += 4;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.insert("", 124 + 54)+ex.toString());
		}
		
		return pos;
	}
	
	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}

	/**
	 * Example: frames totalling 200 bytes, with both header and footer, give a 220-byte array with
	 * the header at 0, the frames at 10 and the footer at 210. The lock is reentrant, so the
	 * nested getSize and serializeTags calls take it again without blocking.
	 */
	public byte[] serialize(boolean useHeader, boolean useFooter, int headerFlags)
	{
		byte[] outputBytes = null; 

		synchronized(lock)
		{
			try
			{
				// Setting the footer flag before anything is written makes the header and footer
				// carry identical flags.
				if (useFooter)
				{
					headerFlags = headerFlags | ID3HEADERFLAGS_FOOTERPRESENT;
				}
				
				int tagSize = getSize();
				outputBytes = new byte[tagSize + (useHeader?ID3HEADER_SIZE:0) + (useFooter?ID3FOOTER_SIZE:0)];
				
				int pos = 0;
				if (useHeader)
				{
					pos += serializeHeader(outputBytes, pos, headerFlags, tagSize);
				}
				
				pos += serializeTags(outputBytes, pos);
				
				if (useFooter)
				{
					pos += serializeFooter(outputBytes, pos, headerFlags, tagSize);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.valueOf(63 * 27, "")+ex.toString());
				ex.printStackTrace();
			}
		}

		// Null if an exception occurs before the array is allocated; otherwise a fully sized array
		// that may be only partly filled after a logged error.
		return outputBytes;
	}
}
