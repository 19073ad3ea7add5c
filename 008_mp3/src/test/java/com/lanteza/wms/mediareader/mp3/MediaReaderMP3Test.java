package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.TestFileReader;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LiveTestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An MP3 file written byte by byte: frames of MPEG-1 layer III, 128 kbit/s, 44.1 kHz, joint stereo (417 bytes, 1152
 * samples each), then an ID3v1 tag. The reader's own file reader class is a hidden string: the test names its own.
 * The tag's fields are read, but their metadata names are hidden strings that all meet in one key, so the tag metadata
 * stops there (MediaReaderMP3.decodeID3V2Tags).
 */
public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int FRAMESIZE = 417;

	private MediaReaderMP3 open(int frames) throws Exception
	{
		byte[] file = new byte[frames*FRAMESIZE + 128];
		for(int f=0;f<frames;f++)
		{
			file[f*FRAMESIZE] = (byte)0xFF;
			file[f*FRAMESIZE+1] = (byte)0xFB;
			file[f*FRAMESIZE+2] = (byte)0x90;
			file[f*FRAMESIZE+3] = (byte)0x44;
			file[f*FRAMESIZE+4] = (byte)f;
		}
		byte[] tag = "TAGSong".getBytes("ISO-8859-1");
		System.arraycopy(tag, 0, file, frames*FRAMESIZE, tag.length);
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "song.mp3"));
		out.write(file);
		out.close();

		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.randomAccessReaderClass = TestFileReader.class.getName();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		reader.setMediaReaderItem(item);
		reader.init(new LiveTestApp().appInstance, null, "mp3", folder.getRoot().getPath(), "song");
		reader.open(folder.getRoot().getPath(), "song");
		return reader;
	}

	private static List<AMFPacket> read(MediaReaderMP3 reader, long untilTC)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setMaxTC(untilTC);
		reader.writePackets(packets, new PlaylistCursor(), control, new PlaylistReaderWriteResults(), new long[2], null);
		return packets;
	}

	@Test
	public void framesBecomeAudioPackets() throws Exception
	{
		MediaReaderMP3 reader = open(4);
		assertTrue(reader.isOpen());
		// 4 frames of 1152 samples at 44.1 kHz; the ID3v1 tag is no frame
		assertEquals(104, reader.getDuration());

		List<AMFPacket> packets = read(reader, 1000);
		assertEquals(4, packets.size());
		StringBuilder times = new StringBuilder();
		for(AMFPacket packet : packets)
			times.append(packet.getAbsTimecode()).append(' ');
		assertEquals("0 26 52 78 ", times.toString());

		// the FLV audio byte (MP3, 44 kHz, 16 bit, stereo), the frame header, then the frame body
		AMFPacket second = packets.get(1);
		assertEquals(8, second.getType());
		assertEquals(5 + FRAMESIZE - 4, second.getSize());
		byte[] data = second.getData();
		assertEquals(0x2F, data[0]);
		assertEquals((byte)0xFB, data[2]);
		assertEquals(1, data[5]);

		reader.close();
	}

	@Test
	public void writeCountersCountEachByteOnce() throws Exception
	{
		MediaReaderMP3 reader = open(2);
		PlaylistWriteControl control = new PlaylistWriteControl();
		control.setMaxTC(1000);
		long[] counters = new long[2];
		int bytes = reader.writePackets(new ArrayList<AMFPacket>(), new PlaylistCursor(), control, new PlaylistReaderWriteResults(), counters, null);
		assertEquals(2*(5 + FRAMESIZE - 4), bytes);
		assertEquals(bytes, counters[0]);
		reader.close();
	}

	@Test
	public void seekFindsTheFrameOfATime() throws Exception
	{
		MediaReaderMP3 reader = open(30);
		assertEquals(784, reader.getDuration());

		PlaylistSeekResult result = reader.seek(392, 0);
		MP3StreamPosition pos = (MP3StreamPosition)result.getStreamPos();
		// the time of a sample near 392 ms, and a frame start near the same share of the file
		assertEquals(391, result.getResultTimecode());
		assertEquals(14*FRAMESIZE, pos.getFilePos());
		reader.setStreamPosition(pos);
		List<AMFPacket> packets = read(reader, 0);
		assertEquals(1, packets.size());
		assertEquals(14, packets.get(0).getData()[5]);
		assertEquals(result.getResultTimecode(), packets.get(0).getAbsTimecode());
		reader.close();
	}
}
