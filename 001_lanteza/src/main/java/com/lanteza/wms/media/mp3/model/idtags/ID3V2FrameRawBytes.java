/*
 * Holds a frame body as an unparsed byte copy. It is the fallback type that deserializeFrame uses
 * for unmatched ids, so such frames can be written back unchanged.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, 0);
	}
	
	public int serializeBody(byte[] bs, int pos)
	{
		int n = 0;
		
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, bs, pos+n, data.length);
				n += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.valueOf(69 + 97, "") + e.toString());
		}
		
		return n;
	}

	public void deserializeBody(byte[] bs, int pos, int totallen)
	{
	    // An empty body leaves data as it was, which is null for a new frame. There is no catch
	    // here, so any copy error propagates to deserializeFrame, which logs it.
	    if (pos < totallen)
	    {
	        data = new byte[totallen - pos];
	        System.arraycopy(bs, pos, data,  0 , totallen - pos);
	    }
	}
	
	public int getBodySize()
	{
		return data == null ? 0 : data.length;
	}

}
