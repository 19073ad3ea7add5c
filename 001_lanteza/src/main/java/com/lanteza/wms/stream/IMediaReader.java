/*
 * Contract for a reader of stored media that a stream plays from. It is configured, initialised
 * with the application instance, stream, reader type, base path and media name, then opened. After
 * that it answers for metadata, duration, length and stream positions, and can rewind or seek. Its
 * write methods put packets into an output stream or a packet list under a playlist cursor and
 * write control. Each write returns an int, and the same long[] counters and result objects pass
 * through every write call.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	/**
	 * MediaReaderFactory calls this right after setMediaReaderItem and passes the item's own
	 * properties object, before the create notification goes out.
	 */
	public void setProperties(WMSProperties properties);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	public void close();
	public boolean isOpen();
	public List getMetadata();
	public void rewind();
	public PlaylistSeekResult seek(long seekTime, int seekType);
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void startPlayback();
	/**
	 * Takes the last video tag before the last audio tag, the reverse of the output-stream
	 * writePackets. Callers must keep each order or the two tags get swapped.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj lastVideoTag, AMFObj lastAudioTag, AMFObj lastDataTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay, boolean justSendKeyFrames);
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj lastAudioTag, AMFObj lastVideoTag, AMFObj lastDataTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay, boolean justSendKeyFrames);
	/**
	 * This variant appends to a packet list instead of an output stream, so it takes no stream,
	 * last tags or key-frame flag.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, FastPlaySettings fastPlay);
	public int sendZeroLengthPacket(int type, int timecode, boolean forceHeader, IMediaStream stream, OutputStream outStream, AMFObj lastTag, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeCounters, boolean useZeroTimecode);
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
}
