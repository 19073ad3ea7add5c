/*
 * Stand-in for the MPEG audio decoder class of the same name, which no registry serves: written for this project from
 * its callers, with only the members they use. It walks the frames of an MPEG audio file (ISO/IEC 11172-3) through the
 * project's IRandomAccessReader: it skips an ID3v2 tag at the start and an ID3v1 tag at the end, finds each frame
 * header and reads the frame body into frame_bytes. It decodes no audio. The reader stays open: its owner closes it.
 */
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2Utils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public final class Bitstream
{
	/** bytes of the current frame after its 4 byte header */
	public int framesize = 0;
	/** the current frame after its header (framesize bytes used) */
	public byte[] frame_bytes = new byte[1732];

	private final IRandomAccessReader reader;
	private long headerPos = 0;
	private long tailSize = 0;
	private long length = 0;
	private int firstHeader = 0;
	private final byte[] headerBytes = new byte[4];

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		try
		{
			length = reader.length();
			byte[] id3 = new byte[10];
			reader.seek(0);
			if (readFully(id3, 0, 10) && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3')
			{
				int size = ID3V2Utils.byteArrayToIntSafeSync(id3, 6, 4);
				headerPos = 10 + size + ((id3[5] & 0x10) != 0 ? 10 : 0);
			}
			if (length - headerPos >= 128)
			{
				byte[] tag = new byte[3];
				reader.seek(length-128);
				if (readFully(tag, 0, 3) && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
					tailSize = 128;
			}
			reader.seek(headerPos);
		}
		catch(Exception e)
		{
			headerPos = 0;
			tailSize = 0;
		}
	}

	private boolean readFully(byte[] buf, int offset, int len)
	{
		int done = 0;
		while(done < len)
		{
			int n = reader.read(buf, offset+done, len-done);
			if (n <= 0)
				return false;
			done += n;
		}
		return true;
	}

	/**
	 * Offset of the first frame: the size of an ID3v2 tag at the start of the file.
	 */
	public long header_pos()
	{
		return headerPos;
	}

	/**
	 * Bytes after the last frame: 128 when the file ends with an ID3v1 tag.
	 */
	public long tail_size()
	{
		return tailSize;
	}

	public void rewind()
	{
		reader.seek(headerPos);
	}

	/**
	 * Reads the next frame: skips bytes up to a frame header (of the same version, layer and sample rate as the first one),
	 * then reads the frame. Null at the end of the stream.
	 */
	public Header readFrame()
	{
		framesize = 0;
		long end = length - tailSize;
		while(true)
		{
			long pos = reader.getFilePointer();
			if (pos + 4 > end)
				return null;
			if (!readFully(headerBytes, 0, 4))
				return null;
			MP3HeaderData hd = new MP3HeaderData();
			int header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, hd);
			if (header != 0 && (firstHeader == 0 || (header & 0xFFFE0C00) == (firstHeader & 0xFFFE0C00)))
			{
				MP3BufferedDecoder.decodeHeader(header, 0, hd);
				int size = MP3BufferedDecoder.calculateFrameSize(hd);
				if (size > 0 && pos + 4 + size <= end)
				{
					if (frame_bytes.length < size)
						frame_bytes = new byte[size];
					if (!readFully(frame_bytes, 0, size))
						return null;
					if (firstHeader == 0)
						firstHeader = header;
					framesize = size;
					return new Header(hd, frame_bytes, size);
				}
				if (size > 0)
					return null;
			}
			reader.seek(pos+1);
		}
	}

	public void closeFrame()
	{
		framesize = 0;
	}

	public void close()
	{
		framesize = 0;
	}
}
