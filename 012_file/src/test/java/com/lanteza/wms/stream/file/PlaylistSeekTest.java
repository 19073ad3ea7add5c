/*
 * Drives a file-play stream through a playlist whose nodes are read by the Reader below, which
 * reports a fixed duration per name and logs each seek it receives. The first test checks which
 * node a playlist time falls in and the time handed to that node's reader. The second checks how
 * far ahead the player asks its reader to write after a late start. The test never constructs
 * Reader itself, only registers its class name, so what the readers see comes back through static
 * fields.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.live.LiveTestApp;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The project's file readers stop at their hidden random access reader class, so the playlist
// here is read by a stand-in reader: "intro" lasts 10 s, "main" 6 s, key frames every second.
public class PlaylistSeekTest
{
	/**
	 * Each seek is logged as name@time, and the tests read the newest entry; it is cleared before
	 * the seeks so older runs leave nothing behind.
	 */
	static final List<String> seeks = new ArrayList<String>();
	/**
	 * Reset to -1 before play so the assertion sees only the limit from this play's writePackets
	 * call.
	 */
	static long writeMaxTC = -1;

	@Test
	public void seekFindsTheNodeAndSeeksItsReaderFromTheNodeStart()
	{
		LiveTestApp app = new LiveTestApp();
		// The default type pairs a live stream with a file-play player, which the cast of
		// getPlayer below relies on.
		app.streamTypes.getStreamDefs().put("default", new StreamItem("default", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		// Media of type tst is read by the Reader class of this test.
		app.mediaReaders.getMediaReaderDefs().put("tst", new MediaReaderItem("tst", Reader.class.getName()));

		IMediaStream stream = app.streams.getStreamClientless(1, "default");
		// Two names build the playlist, and the node offset asked for at index 1 treats main as
		// the second node.
		stream.setName("intro", null, "tst", "", 0, -1, 1);
		stream.setName("main", null, "tst", "", 2, -1, 0);
		MediaStreamFilePlay player = (MediaStreamFilePlay) stream.getPlayer();

		seeks.clear();
		// 13500 falls in main, and its reader is asked for 5500, which is 13500 less main's node
		// offset of 8000.
		player.seek(13500);
		assertEquals("main@5500", seeks.get(seeks.size() - 1));
		assertEquals(8000, player.playlistPlayer.getNodeOffset(player.playlist, 1));

		// 4200 lies inside intro, so intro's reader gets the time unchanged.
		player.seek(4200);
		assertEquals("intro@4200", seeks.get(seeks.size() - 1));

		// A time past the whole playlist still goes to the last node, unclamped: 30000 less 8000
		// is 22000, and only the reader's own result is capped at its 6000 duration.
		player.seek(30000);
		assertEquals("main@22000", seeks.get(seeks.size() - 1));
	}

	@Test
	public void playFromBeyondTheMaximumBufferTimeFillsTheBufferFromTheStart()
	{
		LiveTestApp app = new LiveTestApp();
		app.streamTypes.getStreamDefs().put("default", new StreamItem("default", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		app.mediaReaders.getMediaReaderDefs().put("tst", new MediaReaderItem("tst", Reader.class.getName()));

		IMediaStream stream = app.streams.getStreamClientless(1, "default");
		Client client = new Client(app.vhost, 7);
		stream.setClient(client);
		client.addPlayStreams(stream);
		client.setIsConnected(true);
		// Intro starts 9 s in, so playback begins well into the file.
		stream.setName("intro", null, "tst", "", 9, -1, 1);

		writeMaxTC = -1;
		stream.getPlayer().play(new ByteArrayOutputStream(), client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		// The write limit must reach past the 9000 ms start, not stop short of it.
		assertTrue("buffer filled up to " + writeMaxTC, writeMaxTC > 9000);
	}

	public static class Reader implements IMediaReader
	{
		private String name = null;
		private boolean open = false;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
		{
			name = mediaName;
		}

		public void open(String basePath, String mediaName)
		{
			open = true;
		}

		public void close()
		{
			open = false;
		}

		public boolean isOpen()
		{
			return open;
		}

		public PlaylistSeekResult seek(long seekTime, int seekType)
		{
			seeks.add(name + "@" + seekTime);
			PlaylistSeekResult result = new PlaylistSeekResult(seekTime);
			// Rounds down to a whole second, the key-frame spacing, and caps at the duration: 5500
			// gives 5000, and 22000 on main gives 6000.
			result.setResults(null, Math.min(seekTime / 1000 * 1000, getDuration()), 0, 0);
			return result;
		}

		public long getDuration()
		{
			// Any name other than intro, main included, lasts 6000 ms.
			return name.equals("intro") ? 10000 : 6000;
		}

		public void setProperties(WMSProperties properties) {}
		public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {}
		public List getMetadata() { return null; }
		public void rewind() {}
		public IMediaReaderStreamPosition getStreamPosition() { return null; }
		public void setStreamPosition(IMediaReaderStreamPosition streamPosition) {}
		public void startPlayback() {}
		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj lastVideoTag, AMFObj lastAudioTag, AMFObj lastDataTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay, boolean justSendKeyFrames) { return 0; }
		/**
		 * Records the maxTC the player passes and writes nothing.
		 */
		public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj lastAudioTag, AMFObj lastVideoTag, AMFObj lastDataTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay, boolean justSendKeyFrames) { writeMaxTC = writeControl.getMaxTC(); return 0; }
		public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay) { return 0; }
		public int sendZeroLengthPacket(int type, int timecode, boolean forceHeader, IMediaStream stream, OutputStream outStream, AMFObj lastTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, boolean useZeroTimecode) { return 0; }
		public long getLength() { return 0; }
		public String getPath() { return name; }
		public String getMediaExtension() { return "tst"; }
	}
}
