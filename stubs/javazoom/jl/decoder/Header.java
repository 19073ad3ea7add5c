/*
 * Stand-in for the MPEG audio decoder class of the same name, which no registry serves: written for this project from
 * its callers, with only the members they use. The header of one MPEG audio frame (ISO/IEC 11172-3 2.4.2.3) that
 * Bitstream.readFrame found, with the frame count of a Xing or VBRI header when the frame holds one.
 */
package javazoom.jl.decoder;

import com.lanteza.util.BufferUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Header
{
	private final MP3HeaderData hd;
	private final int framesize;
	private boolean vbr = false;
	private int vbrFrames = 0;
	private long vbrBytes = 0;

	Header(MP3HeaderData hd, byte[] frameBytes, int framesize)
	{
		this.hd = hd;
		this.framesize = framesize;
		parseVBR(frameBytes, framesize);
	}

	private static boolean tagAt(byte[] b, int pos, int len, String tag)
	{
		if (pos < 0 || pos+4 > len)
			return false;
		for(int i=0;i<4;i++)
		{
			if (b[pos+i] != (byte)tag.charAt(i))
				return false;
		}
		return true;
	}

	// Xing header after the side information; VBRI header 32 bytes after the frame header
	private void parseVBR(byte[] b, int len)
	{
		if (b == null || hd.h_layer != 3)
			return;
		boolean mono = hd.h_mode == 3;
		int sideInfo = hd.h_version == MP3HeaderData.MPEG1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		int pos = sideInfo + (hd.h_protection_bit == 0 ? 2 : 0);
		if (tagAt(b, pos, len, "Xing"))
		{
			vbr = true;
			int flags = pos+8 <= len ? BufferUtils.byteArrayToInt(b, pos+4, 4) : 0;
			int p = pos+8;
			if ((flags & 0x01) != 0 && p+4 <= len)
			{
				vbrFrames = BufferUtils.byteArrayToInt(b, p, 4);
				p += 4;
			}
			if ((flags & 0x02) != 0 && p+4 <= len)
				vbrBytes = BufferUtils.byteArrayToInt(b, p, 4) & 0xFFFFFFFFL;
			return;
		}
		pos = 32;
		if (tagAt(b, pos, len, "VBRI") && pos+18 <= len)
		{
			vbr = true;
			vbrBytes = BufferUtils.byteArrayToInt(b, pos+10, 4) & 0xFFFFFFFFL;
			vbrFrames = BufferUtils.byteArrayToInt(b, pos+14, 4);
		}
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(hd);
	}

	/**
	 * Bit rate in bits a second: the average of a VBR file when its header tells bytes and frames, else the one of this frame.
	 */
	public int bitrate()
	{
		if (vbr && vbrFrames > 0 && vbrBytes > 0 && frequency() > 0)
			return (int)((vbrBytes * 8L * frequency()) / ((long)vbrFrames * samples_per_frame()));
		return MP3BufferedDecoder.bitrate(hd);
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(hd);
	}

	public boolean vbr()
	{
		return vbr;
	}

	/**
	 * Frames of a stream of streamsize bytes: the count of the VBR header, else the stream size over the frame size without padding.
	 */
	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int size = framesize + 4 - hd.h_padding_bit;
		if (size <= 0)
			return 0;
		return streamsize / size;
	}

	public int mode()
	{
		return hd.h_mode;
	}

	public int layer()
	{
		return hd.h_layer;
	}

	/**
	 * Writes the 4 header bytes into syncHeader.
	 */
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)((hd.header >>> 24) & 0xFF);
		syncHeader[1] = (byte)((hd.header >>> 16) & 0xFF);
		syncHeader[2] = (byte)((hd.header >>> 8) & 0xFF);
		syncHeader[3] = (byte)(hd.header & 0xFF);
	}
}
