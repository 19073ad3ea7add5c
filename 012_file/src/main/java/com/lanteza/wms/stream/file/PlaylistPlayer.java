/*
 * Plays a playlist of media files into one client stream: it reads each node through an
 * IMediaReader and writes packets to an OutputStream. The caller invokes play repeatedly. Each
 * call either starts the current node, sending status messages, metadata and a first buffer fill,
 * or sends the next paced batch, and it moves to the next node when the reader reports the end.
 * seek, pause, shutdown and reset change the shared cursor and reader while holding the stream's
 * monitor, which play also takes around its checks. A linked list of trackers attached to client
 * writes measures delivery lag, which drives video filtering, audio dropping and send pacing.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{
	/**
	 * Values stored in the cursor's seek type. They choose which status message play sends when it
	 * restarts a node: play start, seek notice or unpause notice.
	 */
	public static final int SEEKTYPE_NONE     = 0;
	public static final int SEEKTYPE_SEEK     = 1;
	public static final int SEEKTYPE_UNPAUSE  = 2;
	
	private Playlist playlist = null;
	/**
	 * The reader for the node at nodeIndex. It is opened lazily, closed when the node changes, on
	 * shutdown or on reset, and replaced on a stream switch.
	 */
	private IMediaReader reader = null;
	
	/**
	 * Shared playback state: timecodes, seek results, flags and the write control. It is read and
	 * changed both by play and by seek, pause and reset from other calls.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;

	/**
	 * Index into playlist of the node being played. When the last node ends it is pinned to the
	 * last index.
	 */
	private int nodeIndex = 0;
	/**
	 * Set when the final node has finished or a zero-length play has been sent. While it is true,
	 * advanceNode does nothing and play skips the paced send branch.
	 */
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput. It only ever grows, through
	 * ensureChunkBuffer.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Message header passed to StreamUtils.directOutput: index 0 is the message type, 1 the
	 * payload length and 2 the timecode. The remaining slots are not set here.
	 */
	private int[] header = null;
	/**
	 * Guards bufferTime on its own, so setBufferTime can run without taking the stream's monitor.
	 */
	private Object bufferTimeLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown. Every locked checkpoint in play and length tests it and stops work once
	 * it is false.
	 */
	private boolean running = true;
	/**
	 * When true, play paces sends from measured delay. When false, each batch covers just
	 * currentSendMs. startPlay sets it from whether the player is throttled.
	 */
	private boolean adaptiveBuffer = true;
	/**
	 * True once a play start, seek or unpause notice has gone out. The matching stop or completion
	 * status is sent only if it is still set, and then it is cleared.
	 */
	private boolean playStopPending = false;
	
	private boolean videoFilterDisabled = false;
	/**
	 * Thresholds on the measured delivery delay. Going above min, mid or max gives stricter video
	 * filter modes 3, 1 and 0.
	 */
	private int minDelayMs = 1000;
	private int midDelayMs = 2000;
	private int maxDelayMs = 3000;
	/**
	 * Delay above which audio is also dropped. It defaults to maxDelayMs and the constructor
	 * re-derives it after reading maxDelayMs.
	 */
	private int dropAudioDelayMs = maxDelayMs;
	/**
	 * Video filtering and audio dropping stay off until at least this many sends have happened
	 * since the last start or seek.
	 */
	private int minSeqCount = 2;
	/**
	 * Configured start, send and idle buffer times. Each play start copies them into the current*
	 * fields below.
	 */
	private int startBufferTime = 2000;
	private int sendBufferTime = 2000;
	private int idleBufferTime = 1000;
	/**
	 * Working copies of the buffer times. They drop to 1000, 1000 and 500 when the client's buffer
	 * time is not positive.
	 */
	private int currentBufferMs = 0;
	private int currentSendMs = 0;
	private int currentIdleMs = 0;
	/**
	 * Upper limit in milliseconds on how far ahead of the current timecode a single write may
	 * reach.
	 */
	private int maxBufferTime = 8000;
	/**
	 * A seek or unpause is refused when more than this many of our tracked writes are still
	 * pending at the client. Zero or less turns the check off.
	 */
	private int maxConcurrentSends = 4;
	/**
	 * Source of tracker sequence numbers. Each new PlaylistTracker takes the next value, so newer
	 * trackers have larger sequences.
	 */
	private long trackerCounter = 0;
	/**
	 * Sequence of the tracker created at the most recent play start. Delay measurement ignores
	 * trackers from before it.
	 */
	private long lastTrackerSequence = -1L;
	/**
	 * Newest tracker. Trackers link through next toward older ones, and play trims the list once
	 * the client acknowledges a write.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Current video filter mode given to the write control. 7 is the starting value and the one
	 * restored when filtering is off.
	 */
	private int videoFilterMode = 7;
	private long sequenceOffset = 0;

	/**
	 * At most one queued stream switch. switchName replaces it, and play takes it atomically with
	 * getAndSet, so each request is seen once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Whether burst start and stop markers are written. It is decided once, on the first play call
	 * that reaches that point, and only when burstCheckEnabled.
	 */
	private boolean burstCapable= false;
	private boolean burstCheckEnabled = true;
	private boolean burstCheckPending = true;

	/**
	 * Record of one play call's output: its packet count and first and last timecodes, plus the
	 * buffer time at send. play attaches it to the client's pending write tracker under
	 * trackerName, so delivery can later be measured against it.
	 */
	class PlaylistTracker
	{
		long packetCount = 0L;
		long firstTC = -1L;
		long lastTC = -1L;
		long sequence = 0;
		/**
		 * True only for trackers made at a play start. These are the ones countPendingTrackers and
		 * the delay walk count as pending.
		 */
		boolean active = false;
		int bufferTime = 0;
		PlaylistTracker next = null;
		
		public PlaylistTracker()
		{
			// Reads and increments the enclosing player's counter, so sequence numbers grow in
			// creation order.
			sequence = ++trackerCounter;
		}
	}

	
	/**
	 * Parameters of a requested switch to another stream. play uses only name and streamExt.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String sourceUri = null;
		String streamExt = null;
		String playPath = null;
		double playStart = 0.0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String sourceUri, String streamExt, String playPath, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.sourceUri = sourceUri;
			this.streamExt = streamExt;
			this.playPath =  playPath;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString()
		{
			return Base64.insert("", 1079 / 203)+name+FileChunk.valueOf(25 * 63, "");
		}
	}
	
	/**
	 * Reads tuning values from the stream's properties; each one keeps its field default when its
	 * property is missing. It then seeds the current* buffer times and turns the optional
	 * seek-target strings into cursor seek targets. Three recognised strings each set a seek
	 * target and a seek video target together. Any other string is logged as an error and leaves
	 * the cursor unchanged. The seek-video property is read afterwards, so it overrides the video
	 * target chosen by the first property.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		
		// Five slots, of which only the first three are filled before each directOutput call.
		header = new int[5];

		bufferTimeLock = new Object();
		
		synchronized (this.stream)
		{
			this.nodeIndex = 0;
			this.playlistEnded = false;
			this.cursor.setFirstStream(true);
		}
		
		WMSLogger logger = null;
		// The logger is kept only when debug is enabled, so the debug lines below cost nothing
		// otherwise.
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if (this.stream != null)
		{
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(FileChunk.valueOf(37 * 39, ""), null);
			String seekVideoTarget = props.getPropertyStr(FileChunk.valueOf(55 * 57, ""), null);
			videoFilterDisabled = props.getPropertyBoolean(FileChunk.valueOf(54 - 33, ""), videoFilterDisabled);
			minDelayMs = props.getPropertyInt(Base64.insert("", -10 + 38), minDelayMs);
			midDelayMs = props.getPropertyInt(Base64.insert("", -4 - 51), midDelayMs);
			maxDelayMs = props.getPropertyInt(Base64.insert("", 63 - 53), maxDelayMs);
			// Reset so that dropAudioDelayMs follows a configured maxDelayMs unless it has its own
			// property.
			dropAudioDelayMs = maxDelayMs;
			dropAudioDelayMs = props.getPropertyInt(FileChunk.valueOf(29 * 31, ""), dropAudioDelayMs);
			minSeqCount = props.getPropertyInt(FileChunk.valueOf(1 + 49, ""), minSeqCount);

			maxConcurrentSends = props.getPropertyInt(Base64.insert("", 9 + 75), maxConcurrentSends);

			startBufferTime = props.getPropertyInt(FileChunk.valueOf(-12 - 25, ""), startBufferTime);
			sendBufferTime = props.getPropertyInt(Base64.insert("", 52 - -21), sendBufferTime);
			idleBufferTime = props.getPropertyInt(Base64.insert("", 225 / 71), idleBufferTime);
			
			maxBufferTime = props.getPropertyInt(FileChunk.valueOf(1095 / 246, ""), maxBufferTime);

			burstCheckEnabled = props.getPropertyBoolean(FileChunk.valueOf(75 - 73, ""), burstCheckEnabled);
			
			// The working buffer times start at the configured values. play resets them the same
			// way on every start.
			currentBufferMs = startBufferTime;
			currentSendMs = sendBufferTime;
			currentIdleMs = idleBufferTime;
						
			if (logger != null)
			{
				logger.debug(FileChunk.valueOf(3 + 94, "")+videoFilterDisabled);
				logger.debug(FileChunk.valueOf(27 + 7, "")+minDelayMs);
				logger.debug(FileChunk.valueOf(57 * 9, "")+midDelayMs);
				logger.debug(FileChunk.valueOf(5 * 17, "")+maxDelayMs);
				logger.debug(FileChunk.valueOf(357 / 60, "")+dropAudioDelayMs);
				logger.debug(FileChunk.valueOf(51 - 32, "")+minSeqCount);
				logger.debug(FileChunk.valueOf(25 * 63, "")+maxConcurrentSends);
				logger.debug(FileChunk.valueOf(91 + 114, "")+startBufferTime);
				logger.debug(FileChunk.valueOf(481 / 136, "")+sendBufferTime);
				logger.debug(Base64.insert("", 719 / 235)+idleBufferTime);
				logger.debug(FileChunk.valueOf(5 * 39, "")+maxBufferTime);
			}
			
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(FileChunk.valueOf(932 / 158, "")))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.insert("", 458 / 82)))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(FileChunk.valueOf(6 - -24, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 47 * 21)+seekTarget);
				}
				if (logger != null)
					logger.debug(FileChunk.valueOf(-7 - 34, "")+seekTarget);
			}
			// Read after seekTarget, so a value here replaces the video target that seekTarget
			// set.
			if (seekVideoTarget != null)
			{
				if (seekVideoTarget.equalsIgnoreCase(Base64.insert("", 114 + 17)))
					cursor.setSeekVideoTarget(3);
				else if (seekVideoTarget.equalsIgnoreCase(FileChunk.valueOf(-60 - 18, "")))
					cursor.setSeekVideoTarget(1);
				else if (seekVideoTarget.equalsIgnoreCase(Base64.insert("", 616 / 190)))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.valueOf(47 * 41, "")+seekVideoTarget);
				if (logger != null)
					logger.debug(Base64.insert("", 366 / 58)+seekVideoTarget);
			}
		}
	}
	
	/**
	 * Burst capable only when the stream has a client and the client's flash version test returns
	 * a non-negative result.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{})>=0;
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes before a batch of packets. Write exceptions are
	 * swallowed, so a failed marker never stops playback.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (!burstCapable)
			return;
		
		byte[] buf =  stream.getBurstStartStop(true);
		try
		{
			outStream.write(buf);
		}
		catch (Exception e) {}
	}

	/**
	 * Counterpart of sendBurstStart, written after the batch. It does nothing unless burstCapable.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (!burstCapable)
			return;

		byte[] buf = stream.getBurstStartStop(false);
		try
		{
			outStream.write(buf);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Queues a switch without locking. Only the latest request survives until the next play call
	 * takes it.
	 */
	public void switchName(String name, String sourceUri, String streamExt, String playPath, double playStart, double playLen, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, sourceUri, streamExt, playPath, playStart, playLen, playReset));
	}
	
	/**
	 * Publishes the node as a global log value for the log call that follows. Callers pair it with
	 * clearLogNode.
	 */
	private final void setLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 44 - -29), node);
	}

	/**
	 * Prefers the node published by setLogNode and otherwise falls back to the node at nodeIndex.
	 */
	private final PlaylistNode getLogNode()
	{
		PlaylistNode node = null;
		
		node = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 697 / 154));
		
		if (node == null)
			node = playlist.get(nodeIndex);

		return node;
	}

	
	private final void clearLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(25 * 7, ""));
	}
	
	/**
	 * Reallocates only when the buffer is missing or too small, so it never shrinks. For example,
	 * sizes 128 then 4096 reallocate, and a later 128 keeps the 4096-byte array.
	 */
	private final void ensureChunkBuffer(int chunkSize)
	{
		boolean cleanup = false;
		if (chunkBuffer == null)
		{
			cleanup = true;
		}
		else if (chunkBuffer.length < chunkSize)
		{
			cleanup = true;
		}
		if (cleanup)
		{
			chunkBuffer = new byte[chunkSize];
		}
	}
		
	/**
	 * Marks the cursor interrupted and clears running under the stream's monitor. Any play call
	 * past its next checkpoint then stops, and the reader is closed.
	 */
	public void shutdown()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
			running = false;		
			if (reader!= null)
				reader.close();
			reader = null;
		}
	}	
	
	/**
	 * With isFirst, rewinds to the first node, drops the reader, the tracker history and the
	 * filter mode, and flags a playlist reset so the next start sends a reset message. In both
	 * cases playlistEnded is cleared so playback can resume.
	 */
	public void reset(boolean isFirst)
	{
		synchronized (stream)
		{
			if (isFirst)
			{
				this.nodeIndex = 0;
				if (reader!= null)
					reader.close();
				reader = null;
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				lastTrackerSequence = -1L;
				trackerHead = null;
				videoFilterMode = 7;
			}
			playlistEnded = false;
		}
	}
	
	/**
	 * Asks the next play call to start the current node and fill the buffer.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Sends one data message built by ResponseFunction, followed by every metadata buffer from the
	 * reader as a type 18 message at the given timecode. It returns the bytes written, and adds
	 * each buffer's bytes to historyCounters[4] and one to historyCounters[5]. It sends nothing
	 * when there is no reader, and only the leading message when the metadata list is null.
	 */
	public int sendMetadata(OutputStream outStream, long[] historyCounters, AMFObj respAMFDataObj, long timecode)
	{
		int sent = 0;

		if (reader == null)
			return sent;

		List<ByteBuffer> listMetaData = reader.getMetadata();
		if (listMetaData != null)
		{
			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);
			
			Iterator<ByteBuffer> valuesIter = null;

			ByteBuffer buffer = null;
			valuesIter = listMetaData.iterator();

			ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createSeekMessage(FileChunk.valueOf(120 + 101, ""));

			resp.setSrc(stream.getSrc());
			resp.setType(18);
			resp.setTimecode(timecode);
			
			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(Base64.insert("", -24 - 7), new AMFDataItem(FileChunk.valueOf(40 - 47, "")));
			resp.addBody(dataObj);
			
			sent += resp.write(outStream, true, chunkSize);
			
			while(valuesIter.hasNext())
			{
				buffer = valuesIter.next();
				// Uses the buffer's whole backing array, whatever its position or limit.
				byte[] data = buffer.array();
				header[0] = 18;
				header[1] = data.length;
				// The int cast keeps the low 32 bits of the timecode for the header.
				header[2] = (int)(timecode & 0xffffffff);
				int sentBytes = StreamUtils.directOutput(data, header, true, stream.getSrc(), outStream, respAMFDataObj, chunkBuffer, chunkSize);
				sent += sentBytes;
				historyCounters[4] += sentBytes;
				historyCounters[5] ++;
			}
		}
		
		return sent;
	}
	
	/**
	 * Ends the current node and moves to the next.
	 */
	private final int sendNodeEnd(OutputStream outStream, PlaylistNode node)
	{
		return advanceNode(outStream, node, true);
	}
	
	/**
	 * When moving forward it first logs the stop of the finished node if one is owed, then
	 * increments nodeIndex. Past the last node it sends an empty audio message at the
	 * playlist-wide end timecode, plus completion status and play stop if a start notice is
	 * outstanding, and marks the playlist ended. Otherwise it sends the empty audio message and a
	 * status of code 1, closes the reader and resets the cursor, so the next play call opens and
	 * starts the following node.
	 */
	private final int advanceNode(OutputStream outStream, PlaylistNode node, boolean moveForward)
	{
		String name = node.getName();
		
		int sent = 0;

		if (playlistEnded)
			return sent;
		
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (moveForward)
		{
			if (stream.isSendPlayStopLogEvent())
			{
				setLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 43 + 86), "", 200, name);
				clearLogNode();

				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}

			int chunkSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(chunkSize);

			nodeIndex++;
			if (nodeIndex >= playlist.size())
			{
				// The cursor's last timecode is node-local. Adding the start offset places it on
				// the playlist-wide timeline that the client sees.
				long endTC = cursor.getLastTC()+cursor.getStartTCOffset();
				boolean sendStop = playStopPending;
				playStopPending = false;

				if (logger != null)
					logger.debug(Base64.insert("", 23 + 57) + cursor.getLastTC() + FileChunk.valueOf(194 / 34, "")+endTC);
				
				header[0] = 8;
				header[1] = 0;
				header[2] = (int)(endTC & 0xffffffff);

				sent += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
				if (sendStop)
				{
					sent += stream.sendPlayStatus(outStream, endTC, 2, 0.0, 0.0);
					if (logger != null)
						logger.debug(FileChunk.valueOf(3 * 57, "") + cursor.getLastTC() + FileChunk.valueOf(343 / 50, "")+endTC);
					sent += stream.sendPlayStop(outStream, endTC, name);
				}

				// Pinned to the last node so later calls such as length and seek still find a
				// valid node.
				nodeIndex = playlist.size()-1;
				playlistEnded = true;
				return sent;
			}
			
			long endTC = cursor.getLastTC()+cursor.getStartTCOffset();
			playStopPending = false;
			if (logger != null)
				logger.debug(FileChunk.valueOf(-54 - -28, "")+cursor.getLastTC()+Base64.insert("", 11 * 51)+endTC);
			
			header[0] = 8;
			header[1] = 0;
			header[2] = (int)(endTC & 0xffffffff);
			
			sent += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), outStream, stream.getRespAMFAudioObj(), chunkBuffer, chunkSize);
			sent += stream.sendPlayStatus(outStream, endTC, 1, 0.0, 0.0);
			if (reader != null)
				reader.close();
			reader = null;
			cursor.reset();
			// Absolute timecodes are resent for the next node because its local timecodes restart
			// from its own start.
			cursor.setStartPlaying(true);
			cursor.setSendAbsAudioTC(true);
			cursor.setSendAbsVideoTC(true);
			cursor.setSendAbsBroadcastTC(true);
		}
		else
		{
			long endTC = cursor.getLastTC()+cursor.getStartTCOffset();
			boolean sendStop = playStopPending; 
			playStopPending = false;
			if (sendStop)
			{
				if (logger != null)
					logger.debug(FileChunk.valueOf(4 - 1, "")+cursor.getLastTC()+Base64.insert("", 499 / 163)+endTC);

				sent += stream.sendPlayStop(outStream, endTC, name);
			}
			cursor.reset();
		}
		
		return sent;
	}

	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * Chooses a reader from the lower-cased stream extension and initialises it against the
	 * application's storage path. It opens the file only when isOpen is true. It returns null when
	 * no reader handles the extension.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean isOpen)
	{
		IMediaReader reader = null;
		
		String streamExt = node.getStreamExt().toLowerCase();

		reader =  MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			String rootPath = appInstance.getStreamStoragePath();
			
			reader.init(appInstance, stream, node.getStreamExt(), rootPath, node.getName());
			
			if (isOpen)
				reader.open(rootPath, node.getName());
		}
		
		return reader;
	}
	
	/**
	 * Computes the node's start and stop timecodes once and caches them on the node, using a
	 * temporary reader that is closed again. The start seeks to playStart with target 1. The stop
	 * seeks to playStart plus playLen with target 4, or uses the file's full duration when playLen
	 * is not positive. For example, playStart 3000 and playLen 5000 seek to 3000 and 8000, which
	 * gives about 5000 ms. A negative result is returned as 0.
	 */
	private final long getNodeDuration(PlaylistNode node)
	{
		long duration = 0;
        
        IMediaReader localReader = null;
        
		if (!node.isStartTCValid())
		{
			long startTC = 0;
			
			if (node.getPlayStart() > 0.0)
			{
				// The seek result may land on a different timecode than asked. That result
				// replaces the requested start.
				startTC = Math.round(node.getPlayStart());
				
		        if (localReader == null)
		        	localReader = createReader(node, true);

				PlaylistSeekResult seekResult = localReader.seek(startTC, 1);
				if (seekResult != null)
					startTC = seekResult.getResultTimecode();
			}

	        if (localReader != null)
			{
				localReader.close();
				localReader = null;
			}

			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0.0)
			{
				long startTC = 0;
				if (node.getPlayStart() > 0.0)
					startTC = Math.round(node.getPlayStart());
				stopTC = startTC + Math.round(node.getPlayLen());

		        if (localReader == null)
		        	localReader = createReader(node, true);

				PlaylistSeekResult seekResult = localReader.seek(stopTC, 4);
				if (seekResult != null)
					stopTC = seekResult.getResultTimecode();

				if (localReader != null)
				{
					localReader.close();
					localReader = null;
				}
			}
			else
			{
				stream.getStreams().getAppInstance().getStreamStoragePath();
		        
		        if (localReader == null)
		        	localReader = createReader(node, true);

				stopTC = localReader.getDuration();

				if (localReader != null)
				{
					localReader.close();
					localReader = null;
				}
			}

			node.setStopTC(stopTC);
		}

		duration = node.getStopTC()-node.getStartTC();
		if (duration < 0)
			duration = 0;
		
		return duration;
	}
	
	/**
	 * Offset that turns a node-local timecode into a playlist-wide one: the durations of all
	 * earlier nodes, minus this node's own start timecode. For durations 10000 and 5000 ahead of
	 * node 2, with a start of 2000, the offset is 13000, so local 2000 maps to 15000. Computing
	 * durations may open each earlier file once.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;
		for(int i = 0; i < nodeIndex; i++)
				offset += getNodeDuration(this.playlist.get(i));

		offset -= this.playlist.get(nodeIndex).getStartTC();
		
		return offset;
	}

	/**
	 * Lazily creates one tracker per play call. The active flag is fixed by whichever call creates
	 * it first.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean active)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.active = active;
		}
		
		return tracker;
	}
	
	/**
	 * Counts active trackers newer than the one the client last acknowledged for this stream,
	 * walking from the entry after trackerHead toward older entries. With no acknowledged tracker
	 * the sequence stays -1, so every active tracker after the head is counted. Any exception is
	 * logged and the count reached so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int count = 0;
		
		try
		{
			long lastSequence = -1;
			
			if (stream != null)
			{
				String trackerName = FileChunk.valueOf(-3 - 36, "") + stream.getSrc();
				Client client = (Client) stream.getClient();
				
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker lastPlaylistTracker = (PlaylistTracker)lastTracker.getInfo(trackerName);
							if (lastPlaylistTracker != null)
								lastSequence = lastPlaylistTracker.sequence;
						}
					}
				}
			}

			if (trackerHead != null)
			{
				PlaylistTracker tracker = trackerHead.next;
				
				while(tracker != null)
				{
					if (tracker.sequence < lastSequence)
						break;
					if (tracker.active) 
						count++;
					tracker = tracker.next;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 10 + 53)+e.toString());
		}
		
		return count;
	}
	
	/**
	 * One step of playback for the current node. Start-of-node work runs when the cursor is
	 * flagged to start playing. Otherwise a paced batch is sent, sized so the client stays about
	 * one send buffer ahead of real time. Every exit from the labelled block uses break rather
	 * than return, so leaveReader is reached after enterReader. When anything was sent, a tracker
	 * records the batch on the client's pending write.
	 */
	@SuppressWarnings("unchecked")
	public int play(IMediaStream stream, OutputStream outStream, AMFObj reqAMFAudioObj, AMFObj reqAMFVideoObj, AMFObj reqAMFDataObj, long[] historyCounters)
	{
		int sent = 0; 

		if (playlist == null)
			return sent;
		
		if (playlist.size() <= 0)
			return sent;

		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		synchronized (this.stream)
		{
			// Checked under the stream's monitor before enterReader, so an interrupted or
			// shut-down player sends nothing.
			if(cursor.isBreakLoop() || !running)
				return sent;
			cursor.enterReader();
		}
		
		Client client = (Client)stream.getClient();
		
		// The write control uses the client's current chunk size for every message this call
		// writes.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		boolean hitEnd = false;
		boolean gotData = false;
		int imageMode = -1;
		long delayTimeMs = -1;
		long cycleDelay = -1;
		long lastCount = -1;
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults results = null;
		
		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this stream's tracker is stored on client write trackers, made unique
		// per stream by the stream source.
		String trackerName = Base64.insert("", 44 - 30)+stream.getSrc();

		PlaylistNode node = playlist.get(nodeIndex);

parseNode:
		{
			if (node == null)
				break parseNode;

			if (reader == null)
				reader = openReader(node);
			if (reader == null)
				break parseNode;
			
			// The reader is opened under the stream's monitor after resetting the cursor. If it
			// still cannot open, a not-found message is sent once per node, and the node is ended
			// so play moves on to the next one.
			if (!reader.isOpen())
			{
				synchronized (this.stream)
				{
					if(cursor.isBreakLoop() || !running)
						break parseNode;
					cursor.reset();
					String rootPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					try
					{
						reader.open(rootPath, node.getName());
						cursor.setStartPlaying(true);
						if (!reader.isOpen() && !node.isSentStreamNotFound())
						{
							sent += this.stream.sendStreamNotFound(node.getName());
							node.setSentStreamNotFound(true);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.insert("", 37 - -49)+rootPath+""+ node.getName()+FileChunk.valueOf(1207 / 195, "")+e.toString());
						e.printStackTrace();
					}
				
					if (!reader.isOpen())
					{
						sent += sendNodeEnd(outStream, node);
						break parseNode;
					}
				}
			}
			
			PlaylistWriteControl writeControl = cursor.getWriteControl();
			writeControl.reset();
		
			results = cursor.getWriteResults();
			
			FastPlaySettings fps = this.stream.getFastPlaySettings();
			// Fast play is in effect whenever the stream has fast-play settings. It suppresses the
			// empty audio message, metadata and filtering.
			boolean isFastPlay = (fps != null);
			// Passed to the reader's writes. It holds only for play-reset values above 1.
			boolean isReset = (node.getPlayReset() > 1);
			boolean isIdleFlash = this.stream.getClient().getProtocol()==1 ? true : false;
			
			// The burst check runs once per player, on the first call that gets past reader
			// opening.
			if (burstCheckPending)
			{
				if (burstCheckEnabled)
					burstCapable = isBurstCapable(this.stream);

				burstCheckPending = false;
			}
			
			// Check for switch
			PlaylistSwitch ns = pendingSwitch.getAndSet(null);
			// A switch needs a reader for the new stream. If nothing has been sent, the readers
			// are swapped straight away. If audio has been sent but no video yet, nothing happens;
			// the request has already been cleared, so it is not retried. Otherwise the new file
			// is sought to the last video timecode, the old reader writes up to the result, and
			// then the new reader takes over at that position and a switch notice is sent.
			if (ns != null)
			{
				IMediaReader tmpReader = null;
				PlaylistSeekResult seekResult = null;
				PlaylistNode tmpNode = null;

				tmpNode = new PlaylistNode();
				tmpNode.setName(ns.name);
				tmpNode.setStreamExt(ns.streamExt);
				
				tmpReader = createReader(tmpNode, true);
				
				if (tmpReader != null)
				{
					long switchAudioTC = cursor.getLastTC();
					long switchVideoTC = cursor.getLastVideoTC();
					
					if (switchAudioTC <= 0)
					{
						// Nothing sent yet, so just swap the reader now
						node.setName(ns.name);
						node.setStreamExt(ns.streamExt);
					
						if (reader != null)
							reader.close();
						reader = tmpReader;
						tmpReader = null; // so we don't free it below
					}
					else if (switchAudioTC > 0 && switchVideoTC <= 0)
					{
						// no video timecode to switch at yet
					}
					else
					{
						if (logger != null)
							logger.debug(Base64.insert("", 85 - 16)+switchVideoTC);

						// The new file is sought to the video timecode already delivered, so the
						// old reader can fill the gap up to where the new one will start.
						seekResult = tmpReader.seek(switchVideoTC, 2);

						if (seekResult != null)
						{
							IMediaReaderStreamPosition resultVideoStreamPos = seekResult.getVideoStreamPos();
							if (resultVideoStreamPos != null)
							{
								long resultTC = seekResult.getResultVideoTimecode();

								if (logger != null)
									logger.debug(Base64.insert("", 292 / 62)+switchVideoTC+""+resultTC);

								writeControl.setMaxTC(resultTC);
								
								sent += reader.writePackets(stream, outStream, reqAMFAudioObj, reqAMFVideoObj, reqAMFDataObj, cursor, writeControl, results, historyCounters, fps, isReset);

								cursor.incSendSeqCount();
								
								if (writeControl.getVideoFilter() != 7)
									cursor.setWaitForKeyFrame(true);
								if (cursor.isDelayedFillBuffer())
									cursor.setDelayedFillBuffer(false);

								if (logger != null)
									logger.debug(Base64.insert("", 10 - -3));

								node.setName(ns.name);
								node.setStreamExt(ns.streamExt);
							
								if (reader != null)
									reader.close();
								reader = tmpReader;
								tmpReader = null; //so we don't free it below
								
								reader.setStreamPosition(resultVideoStreamPos);
								
								this.stream.sendVODPlaySwitch(outStream, ns.name, resultTC);
								cursor.resetSampleDesc();
							}
						}
					}
				}
					
				// Closes the temporary reader only when it was not adopted as the current reader.
				if (tmpReader != null)
					tmpReader.close();
			}

			
			// Stream position of the keyframe that is written first, when the seek yields one.
			// zeroLength marks a play length of exactly 0, which means one frame and then stop.
			IMediaReaderStreamPosition zeroLengthKey = null;
			boolean zeroLength = false;

			// Start of a node, or restart after a seek or unpause: status messages, cursor reset,
			// the absolute audio timecode, metadata, and a bounded first write.
			if (cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if(cursor.isBreakLoop() || !running)
						break parseNode;
					cursor.setFastPlaySettings(fps);
	
					if (cursor.isPlaylistReset())
					{
						sent += this.stream.sendPlayReset(outStream, node.getName());
						cursor.setPlaylistReset(false);
					}
					
					long startTC = 0;
	
					int seekType = cursor.getSeekType();
					
					switch(seekType)
					{
					case SEEKTYPE_NONE:

						// Seeks into the node when it has a start offset or a duration of 0. If
						// the seek fails, the reader is rewound and playback starts at 0.
						if (node.getPlayStart() > 0 || node.getDuration() == 0)
						{
							startTC = Math.round(node.getPlayStart());
	
							// Seek to the node's start position
	
							long startSeekTime = System.currentTimeMillis();
							
							PlaylistSeekResult seekResult = reader.seek(startTC, 1);
							
							long endSeekTime = System.currentTimeMillis();

							if (seekResult == null)
							{
								startTC = 0;
								reader.rewind();
							}
							else
							{
								// With seek target 1 the video keyframe position is preferred when
								// valid. Targets 3 and 4 use the general result position and keep
								// the video position as the keyframe to send first. Other target
								// values leave the reader where the seek left it.
								switch (cursor.getSeekTarget())
								{
									case 1: {
										IMediaReaderStreamPosition curVideoStreamPos = seekResult.getVideoStreamPos();
										if (curVideoStreamPos != null && curVideoStreamPos.isValid())
										{
											startTC = seekResult.getResultVideoTimecode();
											reader.setStreamPosition(seekResult.getVideoStreamPos());
										}
										else
										{
											startTC = seekResult.getResultTimecode();
											reader.setStreamPosition(seekResult.getStreamPos());
										}
		
										// For target 1 a keyframe is written first only for
										// zero-length plays.
										if (node.getPlayLen() == 0.0)
											zeroLengthKey = curVideoStreamPos;
										else
											zeroLengthKey = null;
		
										break;
									}
		
									case 3:
										startTC = seekResult.getResultTimecode();
										zeroLengthKey = seekResult.getVideoStreamPos();
										reader.setStreamPosition(seekResult.getStreamPos());
										break;
		
									case 4:
										startTC = seekResult.getResultTimecode();
										zeroLengthKey = seekResult.getVideoStreamPos();
										reader.setStreamPosition(seekResult.getStreamPos());
										break;
								}
							}

							if (logger != null)
								logger.debug(FileChunk.valueOf(76 - 12, "")+(endSeekTime-startSeekTime)+FileChunk.valueOf(106 + 116, "")+startTC);

							cursor.setSeekReqLocation(startTC);
							cursor.setSeekResLocation(startTC);
						}
	
						// Keeps the playlist-wide start timecode from going below 0.
						if (startTC + cursor.getStartTCOffset() < 0)
							startTC = -cursor.getStartTCOffset();
	
						cursor.setFillBuffer(true);
						node.setStartTC(startTC);
						cursor.setEndTC(-1);
	
						// A positive play length sets the node's end: playStart plus playLen,
						// sought with target 4 and cached as the node's stop timecode. A length of
						// exactly 0 marks a zero-length play. With any other length, endTC stays
						// -1, which means play to the end of the file.
						if (node.getPlayLen() > 0.0)
						{
							long endTC = 0;
							if (node.getPlayStart() > 0.0)
								endTC = Math.round(node.getPlayStart());
							endTC = endTC + Math.round(node.getPlayLen());
	
							long seekResTC = endTC;
	
							PlaylistSeekResult seekResult = reader.seek(endTC, 4);
							if (seekResult != null)
								seekResTC = seekResult.getResultTimecode();
							
							cursor.setEndTC(seekResTC);
							node.setStopTC(seekResTC);
						}
						else if (node.getPlayLen() == 0.0)
						{
							zeroLength = true;
						}
	
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						// The offset has to be set before the status messages so the start
						// timecode they report is playlist-wide.
						cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
						
						if (fps != null)
						{
							fps.setStartTC(startTC);
							fps.setStartTCOffset(cursor.getStartTCOffset());
						}
						
						// A stop owed for the node played before is sent and logged before the new
						// start notice.
						if (playStopPending)
						{
							PlaylistNode cursorNode = cursor.getNode();
							if (cursorNode != null)
							{
								sent += this.stream.sendPlayStop(outStream, -1, cursorNode.getName());
								setLogNode(cursorNode);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(1297 / 192, ""), "", 200, cursorNode.getName());
								clearLogNode();
								stream.notifyActionStop();
							}
							playStopPending = false;
						}

						long startTCLog = startTC + cursor.getStartTCOffset();
						sent += this.stream.sendPlayStart(outStream, node.getName(), !cursor.isFirstStream(), startTCLog, cursor.getSeekTypes());
						// A stop or completion notice is now owed for this node.
						playStopPending = true;
						
						break;
	
					case SEEKTYPE_SEEK:
	
						// Seek and unpause reuse the position that seekInternal already resolved,
						// clamped so both the local and the playlist-wide timecodes are at least
						// 0.
						startTC = cursor.getSeekResLocation();
						zeroLengthKey = cursor.getSeekVideoStreamPos();

						if (startTC < 0)
							startTC = 0;
						
						if (startTC + cursor.getStartTCOffset() < 0)
							startTC = -cursor.getStartTCOffset();
						
						startTCLog = startTC + cursor.getStartTCOffset();
						if (fps != null)
						{
							fps.setStartTC(startTC);
							fps.setStartTCOffset(cursor.getStartTCOffset());
						}
	
						sent += this.stream.sendPlaySeek(outStream, cursor.getSeekReqLocation(), startTCLog, node.getName(), cursor.getSeekTypes());
						playStopPending = true;
	
						break;

					case SEEKTYPE_UNPAUSE:
						
						startTC = cursor.getSeekResLocation();
						zeroLengthKey = cursor.getSeekVideoStreamPos();

						if (startTC < 0)
							startTC = 0;
						
						if (startTC + cursor.getStartTCOffset() < 0)
							startTC = -cursor.getStartTCOffset();
						
						startTCLog = startTC + cursor.getStartTCOffset();

						if (fps != null)
						{
							fps.setStartTC(startTC);
							fps.setStartTCOffset(cursor.getStartTCOffset());
						}
						
						sent += this.stream.sendUnpauseNotify(outStream, startTCLog, node.getName(), cursor.getSeekTypes());
						playStopPending = true;
						break;
					}                    
					
					List<Integer> seekTypes = cursor.getSeekTypes();
					// A play event is logged only when this start is not solely a seek or unpause.
					if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
					{
						stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
						stream.setSendPlayStopLogEvent(true);
	
						// for logging
						WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(43 + 23, ""), new Long(startTC));
						setLogNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(127 - 109, ""), "", 200, node.getName());
						clearLogNode();
						// for logging
					}
					
					if (!client.isConnected())
						break parseNode;
					
					currentBufferMs = startBufferTime;
					currentSendMs = sendBufferTime;
					currentIdleMs = idleBufferTime;
	
					// A client buffer time of 0 or less switches to fixed smaller working buffer
					// times.
					if (getBufferTime() <= 0)
					{
						currentBufferMs = 1000;
						currentSendMs = 1000;
						currentIdleMs = 500;
						
						WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.valueOf(-49 - 53, ""));
					}
					
					// Clears per-node send state so timecodes, sample descriptions, codec configs
					// and send counts start fresh at startTC.
					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();
					cursor.setNode(node);
					cursor.setLastAudioTC(startTC);
					cursor.setLastVideoTC(startTC);
					cursor.setLastBroadcastTC(startTC);
					cursor.setLastVideoFastTC(startTC);
					cursor.setLastTC(startTC);
					cursor.setStartTC(startTC);
					cursor.setFirstStream(false);
					cursor.setSeekType(SEEKTYPE_NONE);
					cursor.clearSeekTypes();
					cursor.setDelayedFillBuffer(false);
					cursor.setWaitForKeyFrame(false);
					cursor.setForceVideoTC(-1);
					cursor.setLastSendBufferTime(0);
					cursor.setSendSeqCount(0);
					cursor.setAudioSampleDesc(-1);
					cursor.setVideoSampleDesc(-1);
					cursor.setLastAudioCodecConfig(null);
					cursor.setLastVideoCodecConfig(null);
					
					playlistEnded = false;
					
					// Tracker made at a start is active, and its sequence becomes the floor for
					// delay measurement.
					tracker = getOrCreateTracker(tracker, true);
					lastTrackerSequence = tracker.sequence;
					
					reader.startPlayback();
					
					// The empty audio message gives the client an absolute playlist-wide timecode,
					// clamped at 0, before any packets.
					if (cursor.isSendAbsAudioTC())
					{
						if (!isFastPlay && this.stream.isReceiveAudio())
						{
							int chunkSize = cursor.getWriteControl().getChunkSize();
							ensureChunkBuffer(chunkSize);
	
							header[0] = 8;
							header[1] = 0;
							header[2] = (int)(startTC & 0xffffffff);

							header[2] += cursor.getStartTCOffset();
							if (header[2] < 0)
								header[2] = 0;

							sent += StreamUtils.directOutput((byte[])null, header, true, stream.getSrc(), outStream, reqAMFAudioObj, chunkBuffer, chunkSize);
							results.incAudioPackets();
						}
						cursor.setLastAudioTC(startTC);
						cursor.setSendAbsAudioTC(false);
					}
	
					if (!isFastPlay)
					{
						long metadataTC = startTC + cursor.getStartTCOffset();
						if (metadataTC < 0)
							metadataTC = 0;
						sent += sendMetadata(outStream, historyCounters, reqAMFDataObj, metadataTC);
					}
	
					int bufferTime;
					
					// Buffer time is read under its own lock and capped by the client's maximum
					// set buffer time when that is positive. It is remembered so later calls can
					// see it grow.
					synchronized (bufferTimeLock)
					{
						bufferTime = getBufferTime();
						int setBufferTime = client.getMaximumSetBufferTime();
						if (setBufferTime > 0 && bufferTime > setBufferTime)
							bufferTime = setBufferTime;
					
						cursor.setLastSendBufferTime(bufferTime);
					}
				
					// The first write runs only while playing and not zero-length. It reaches
					// startTC plus the larger of the client buffer time and currentBufferMs,
					// capped at maxBufferTime and held just below the node end. For example, start
					// 5000, buffer times 3000 and 2000, and end 7000 give 6999. Otherwise max
					// timecode 0 with audio skipped writes only what the reader emits for that
					// bound.
					if (cursor.isFillBuffer())
					{
						writeControl.setVideoFilter(7);
						writeControl.setAudioFilter(false);
	
						if (this.stream.isPlaying() && !zeroLength)
						{
							long maxTC = startTC + Math.max(bufferTime, currentBufferMs);
							if (cursor.getEndTC()>=0 && maxTC > cursor.getEndTC())
							{
								maxTC = cursor.getEndTC();
								if (maxTC > 0)
									maxTC = maxTC - 1;
							}
					
							if (maxTC > startTC + maxBufferTime)
								maxTC = startTC + maxBufferTime;
							
							writeControl.setMaxTC(maxTC);
						}
						else
						{
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
						}
	
						// During playback a seek delays the fill to the next call and asks the
						// client to go idle at once.
						if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
						{
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
	
							cursor.setDelayedFillBuffer(true);
							((Client)this.stream.getClient()).setImmediateIdle(true);
						}
					}
	
					gotData = cursor.isFillBuffer(); 
				}
			}
	
			boolean burstStarted = false;

			// First write after a start. If a keyframe position is known, that frame is written
			// alone with its timecode forced to the start, and the reader position and max
			// timecode are restored. The normal write then follows unless the bound is 0. A
			// zero-length play ends with an empty video packet instead.
			if (gotData)
			{
				cursor.setRealStartTC(cursor.getStartTC());
				cursor.setRealStartTime(System.currentTimeMillis());

				imageMode = writeControl.getVideoFilter();
				delayTimeMs = 0;
				lastCount = cursor.getSendSeqCount();

				long writeMaxTC = writeControl.getMaxTC();
				
				boolean writeKeyFrameFirst = false;

				IMediaReaderStreamPosition streamPos = reader.getStreamPosition();

				if (zeroLengthKey != null && zeroLengthKey.isValid())
				{
					// Send the keyframe at the seek position first
					writeKeyFrameFirst = true;

					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}

					reader.setStreamPosition(zeroLengthKey);
					
					writeControl.setMaxTC(0);
					cursor.setForceVideoTC(cursor.getStartTC());
					cursor.setSeekStartStreamPos(streamPos);
					
					sent += reader.writeGeneratedKeyFrame(stream, outStream, reqAMFAudioObj, reqAMFVideoObj, reqAMFDataObj, cursor, writeControl, results, historyCounters, fps, isReset);
					
					writeControl.setSkipAudio(false);
					cursor.setSeekStartStreamPos(null);					
					reader.setStreamPosition(streamPos);
					writeControl.setMaxTC(writeMaxTC);
					
					// After the generated keyframe, the reader waits for the next keyframe unless
					// the seek target is 4.
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
				}
				
				if (!writeKeyFrameFirst || (writeKeyFrameFirst && writeMaxTC > 0))
				{
					// Send
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
					
					sent += reader.writePackets(stream, outStream, reqAMFAudioObj, reqAMFVideoObj, reqAMFDataObj, cursor, writeControl, results, historyCounters, fps, isReset);
					
					writeControl.setSkipAudio(false);
				}
				else if (writeKeyFrameFirst && zeroLength)
				{
					// Zero length play: finish with an empty video packet
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
					
					int flags = 0;

					sent += reader.sendZeroLengthPacket(9, flags, false, stream, outStream, reqAMFVideoObj, cursor, writeControl, results, historyCounters, false);
				}

				// A delayed fill does not count as a send, so pacing begins once it really
				// happens.
				if (!cursor.isDelayedFillBuffer())
					cursor.incSendSeqCount();
			}
	
			if (cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if(cursor.isBreakLoop() || !running)
						break parseNode;
	
					// A paused or zero-length start that wrote only the absolute-timecode audio
					// gets an empty audio message at 0. It also gets an empty video packet if any
					// video went out, and control bytes when the stream is not playing.
					if (gotData && results.getAudioPackets() == 1 && !(this.stream.isPlaying() && !zeroLength) )
					{
						int chunkSize = cursor.getWriteControl().getChunkSize();
						ensureChunkBuffer(chunkSize);
	
						if (!isFastPlay && this.stream.isReceiveAudio())
						{
							header[0] = 8;
							header[1] = 0;
							header[2] = 0;
							sent += StreamUtils.directOutput((byte[])null, header, false, stream.getSrc(), outStream, reqAMFAudioObj, chunkBuffer, chunkSize);
						}
						if (results.getVideoPackets() > 0)
						{
							if (this.stream.isReceiveVideo())
							{
								int flags = 0;
								sent += reader.sendZeroLengthPacket(9, flags, false, stream, outStream, reqAMFVideoObj, cursor, writeControl, results, historyCounters, false);
							}
						}

						if (!this.stream.isPlaying())
							sent += stream.sendControlBytes(1, outStream);
					}
						
					cursor.setFillBuffer(false);
					cursor.setStartPlaying(false);

					// A zero-length play finishes here: the stop is logged, completion and stop
					// are sent if a start notice is owed, and the playlist is treated as ended.
					if (zeroLength)
					{
						boolean sendStop = playStopPending; 
						playStopPending = false;
						
						long endTC = cursor.getLastTC()+cursor.getStartTCOffset();

						if (stream.isSendPlayStopLogEvent())
						{
							setLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(448 / 71, ""), "", 200, node.getName());
							clearLogNode();
							stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();
						}
						
						if (sendStop)
						{
							sent += this.stream.sendPlayStatus(outStream, endTC, 2, 0.0, 0.0);
							sent += this.stream.sendPlayStop(outStream, endTC, node.getName());
						}

						cursor.reset();
						playlistEnded = true;
					}
					else if (results.isHitEnd())
					{
						sent += sendNodeEnd(outStream, node);
					}
				}
			}
			
			if (gotData)
			{
				if (burstStarted)
				{
					sendBurstEnd(outStream, stream);
					burstStarted = false;
				}
			}
			else
			{
				// Paced send. The amount to send equals wall time since the real start, minus the
				// media time already sent, plus the send buffer. For example, after 10 s with 8 s
				// of media sent and a 2000 ms buffer, 4000 ms is due.
				if (!playlistEnded)
				{
					long dataDelay = 0;
					long currentTime = 0;
					long seekLag = 0;
					int sendBufferTimeFinal = 0;
					
					synchronized (this.stream)
					{
						if(cursor.isBreakLoop() || !running)
							break parseNode;

						// A paused stream gets no paced data.
						if (!this.stream.isPlaying())
							break parseNode;
	
						int bufferTime;
						int lastSendBufferTime;
						
						synchronized (bufferTimeLock)
						{
							bufferTime = getBufferTime();
							int setBufferTime = client.getMaximumSetBufferTime();
		
							if (setBufferTime > 0 && bufferTime > setBufferTime)
								bufferTime = setBufferTime;
			
							lastSendBufferTime = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(bufferTime);
						
						}
						
						currentTime = System.currentTimeMillis();
	
						int sendBufferTime = Math.max(currentBufferMs, bufferTime);
	
						boolean bufferUpGrow = false;
						// A delayed fill, or a buffer time larger than last time, restarts the
						// send count, so filtering is held off again for minSeqCount sends.
						if ((cursor.isDelayedFillBuffer() || (bufferTime > lastSendBufferTime)))
						{
							cursor.setSendSeqCount(0);
							if (bufferTime > lastSendBufferTime)
								bufferUpGrow  = true;
						}
	
						// play time covered by the packets sent since the start
						long sentDurationMs = cursor.getLastTCAdj() - cursor.getStartTC();

						// Positive means behind schedule, negative means ahead. This is measured
						// against realStartTime, which a backlog resets below.
						delayTimeMs = (currentTime-cursor.getRealStartTime()) - 
						sentDurationMs + 
						sendBufferTime;
						
						long activeDelay = 0;
						int maxDelayBufferTime = 0;
						boolean dropAudio = false;
						boolean hasBad = false;
						int clientPendingCount = 0;
						int newVideoFilterMode = 7;
						
                        // Delay measurement uses the last write the client acknowledged that
                        // carries our tracker. Walking from the entry after the head, it trims the
                        // list after the first tracker older than the acknowledged one. Along the
                        // way it takes the largest buffer time among the entries walked and counts
                        // active trackers still pending.
                        ClientResponseTracker lastTracker = writeListener.getLastTracker();
                        if (lastTracker != null)
                        {
                            PlaylistTracker lastPlaylistTracker = (PlaylistTracker) lastTracker.getInfo(trackerName);
                            if (lastPlaylistTracker != null)
                            {
                                // Relies on trackerHead being set whenever an acknowledged tracker
                                // exists, since trackers reach the client only after being linked
                                // at the head.
                                maxDelayBufferTime = trackerHead.bufferTime;
                                
                                PlaylistTracker activeTracker = null;
                                
                                PlaylistTracker curTracker = trackerHead.next;

                                // When the acknowledged tracker is older than the latest start,
                                // the start's own tracker is used if it is still on the list.
                                boolean reusePath = (lastPlaylistTracker.sequence < lastTrackerSequence);
                    
								while(curTracker != null)
                                {
    								if (curTracker.bufferTime > maxDelayBufferTime)
    									maxDelayBufferTime = curTracker.bufferTime;
                                	
                                	if (curTracker.sequence < lastPlaylistTracker.sequence)
                                	{
                                		curTracker.next = null;
                                		break;
                                	}

									if (reusePath && curTracker.sequence == lastTrackerSequence)
										activeTracker = curTracker;

									if (curTracker.active)
										clientPendingCount++;

                                	curTracker = curTracker.next;
                                }
                    
                                PlaylistTracker localTracker = activeTracker != null ? activeTracker : lastPlaylistTracker;

                                // Trackers from before the latest start are ignored, which leaves
                                // the filters at mode 7.
                                if (localTracker.sequence >= lastTrackerSequence)
                                {
                                    long sent1 = lastTracker.getSent();
                                    long size = lastTracker.getSize();
                                    long duration = localTracker.lastTC - localTracker.firstTC;
                                    
                                    // Part of the tracked span already delivered, scaled by the bytes sent
                                    long transBytes = duration * sent1 / size;
                                    
                                    // Total delay of buffers
									activeDelay = trackerHead.lastTC - (localTracker.firstTC + transBytes) - maxDelayBufferTime - currentSendMs;
									
									// Two or more pending start trackers, or a delay above both
									// audio and video limits, mark a backlog. The backlog stops
									// this call's send.
									if (clientPendingCount >= 2 || (activeDelay > Math.max(dropAudioDelayMs, maxDelayMs)))
										hasBad = true;

									if (cursor.getSendSeqCount() > 1)
									{
										if (activeDelay > dropAudioDelayMs)
											dropAudio = true;
												
                                    	// Video filters
										if (activeDelay > maxDelayMs)
											newVideoFilterMode = 0;
										else if (activeDelay > midDelayMs)
											newVideoFilterMode = 1;
										else if (activeDelay > minDelayMs)
											newVideoFilterMode = 3;
									}
                                }
                            }
                        }

						if (videoFilterMode != newVideoFilterMode)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.insert("", -47 - -44)+trackerName+FileChunk.valueOf(954 / 151, "")+videoFilterMode+""+newVideoFilterMode + FileChunk.valueOf(-54 - -57, "")+activeDelay+Base64.insert("", 715 / 103)+maxDelayBufferTime);								
						}

						seekLag = delayTimeMs - sendBufferTime;
						
						// Fast play, disabled filtering or too few sends since start override
						// everything back to mode 7 with audio kept.
						if (isFastPlay || videoFilterDisabled || cursor.getSendSeqCount()<minSeqCount)
						{
							newVideoFilterMode = 7;
							dropAudio = false;
						}

						// The negative receive-FPS values -2 and -3 force at least filter mode 3,
						// or mode 1 with a keyframe wait, when the delay-based choice was less
						// strict.
						int videoFPS = this.stream.getReceiveVideoFPS();
						if (videoFPS < 0)
						{					
							if (videoFPS == -2)
							{
								if (newVideoFilterMode == 7)
									newVideoFilterMode = 3;
							}
							else if (videoFPS == -3)
							{
								if (newVideoFilterMode == 7 ||
									newVideoFilterMode == 3)
								{
									newVideoFilterMode = 1;
									cursor.setWaitForKeyFrame(true);
								}
							}
						}
						
						videoFilterMode = newVideoFilterMode;

						writeControl.setVideoFilter(videoFilterMode);
						writeControl.setAudioFilter(dropAudio);

						imageMode = writeControl.getVideoFilter();

						dataDelay = delayTimeMs;
						cycleDelay = dataDelay;

						delayTimeMs = seekLag;							
						lastCount = cursor.getSendSeqCount();
						
						if (cursor.isBreakLoop() || !running)
							break parseNode;
						
						// Adaptive pacing returns without sending when more than currentIdleMs
						// ahead. For example, 10 s elapsed, 9 s sent and a 2000 ms buffer give
						// -1000, which is not below -1000, so the send goes ahead and is raised to
						// currentSendMs. Amounts are kept between currentSendMs and maxBufferTime.
						if (adaptiveBuffer)
						{
							if (dataDelay < -currentIdleMs)
								break parseNode;
								
							sendBufferTimeFinal = currentSendMs;
							if (dataDelay < sendBufferTimeFinal)
								dataDelay = sendBufferTimeFinal;
							
							if (hasBad)
							{
								// On a backlog, realStartTime is moved so the next calculation
								// starts from now with the send buffer already credited. Nothing
								// is sent this call.
								cursor.setRealStartTime(currentTime-sentDurationMs+sendBufferTime);
								break parseNode;								
							}
							else if (dataDelay > maxBufferTime)
							{
								dataDelay = maxBufferTime;
							}
						}
						else
							dataDelay = currentSendMs;
					}

	                // The batch reaches dataDelay past the adjusted last timecode. If that passes
	                // the node end, it stops just before the end and the node is finished after
	                // the write.
	                long maxTC = cursor.getLastTCAdj() + dataDelay;
	                
	                boolean hitEndOfNode = false;
	                if (cursor.getEndTC()>=0 && maxTC > cursor.getEndTC())
	                {
	                	hitEndOfNode = true;
	                	maxTC = cursor.getEndTC();
	                	if (maxTC > 0)
	                		maxTC = maxTC - 1;
	                }
	        			
	                writeControl.setMaxTC(maxTC);
	        			
					if (!burstStarted)
					{
						sendBurstStart(outStream, stream);
						burstStarted = true;
					}
	                                		        			
	        		long amount = reader.writePackets(stream, outStream, reqAMFAudioObj, reqAMFVideoObj, reqAMFDataObj, cursor, writeControl, results, historyCounters, fps, isReset);

					sendBurstEnd(outStream, stream);
					
			        sent += amount;
		        
				    cursor.incSendSeqCount();
				    
				    // A write under any filter mode other than 7 makes the reader wait for a
				    // keyframe once frames start flowing again.
				    if (writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);

					if (cursor.isDelayedFillBuffer())
						cursor.setDelayedFillBuffer(false);
					
	        		synchronized (this.stream)
					{
		                if(cursor.isBreakLoop() || !running)
						{
		        			break parseNode;
						}
		        		
		                if (hitEndOfNode)
		                	results.setHitEnd(true);

		                if (results.isHitEnd())
		                {	
		        			// When a node ends on the reader's own end of data, its stop timecode
		        			// is learned from the last timecode sent.
		        			if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
		        				node.setStopTC(cursor.getLastTC());
			        		sent += sendNodeEnd(outStream, node);
		                }
					}
				}
			}
		}

		synchronized (this.stream)
		{
			cursor.leaveReader();
		}

		if (sent > 0 && logger != null)
		{
			String loggerMsg = "";
			
			loggerMsg += FileChunk.valueOf(63 + 83, "")+imageMode;
			
			loggerMsg += Base64.insert("", 39 - -56)+cycleDelay;
			
			loggerMsg += FileChunk.valueOf(52 - -29, "")+delayTimeMs+""+minDelayMs+""+midDelayMs+""+maxDelayMs+""+dropAudioDelayMs+"";
			loggerMsg += Base64.insert("", 68 - 14)+lastCount+""+minSeqCount+"";
			
			logger.debug(FileChunk.valueOf(-58 - -43, "")+sent+FileChunk.valueOf(37 * 33, "")+cursor.getLastTC()+FileChunk.valueOf(19 * 51, "")+(cursor.getLastTC()+cursor.getStartTCOffset()));
			logger.debug(loggerMsg);
		}

		// Any call that sent bytes records a tracker. It is linked as the new head and stored on
		// the client's pending write, and a later acknowledgment of that write identifies how far
		// delivery has got.
		if (results != null && sent > 0)
		{
	        tracker = getOrCreateTracker(tracker, false);
	        tracker.packetCount = sent;
	        tracker.firstTC = results.getFirstTC();
	        tracker.lastTC = results.getLastTC();
	        tracker.bufferTime = cursor.getLastSendBufferTime();
	        tracker.next = trackerHead;
	        trackerHead = tracker;

			writeListener.getPendingTracker().putInfo(trackerName, tracker);
		}

		return sent;	
	}

	/**
	 * Moves playback to a playlist-wide timecode. It finds the containing node, opening that
	 * node's reader if needed, seeks it, and stores the resolved position and end on the cursor
	 * for play to act on. A seek or unpause is dropped with a warning when too many tracked writes
	 * are pending. It returns silently when the reader cannot be opened. It takes the stream's
	 * monitor and interrupts any running write.
	 */
	private final void seekInternal(long timecode, int reason)
	{
		if (playlist==null)
			return;
		
		if (playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			synchronized (stream)
			{
				if (reason == SEEKTYPE_SEEK || reason == SEEKTYPE_UNPAUSE)
				{
					if (maxConcurrentSends > 0)
					{
						int count = countPendingTrackers(stream);
						if (count > maxConcurrentSends)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.valueOf(961 / 178, "")+count+""+maxConcurrentSends+"", stream, Base64.insert("", -57 - 49), "", 500, node.getName());
							return;
						}
					}
				}

				long seekTC = timecode;
	
				int playCount = playlist.size();
	
				// Walks the node durations to find the node containing the timecode. For durations
				// 10000, 5000 and 8000, timecode 12000 gives node 1 at local 2000. A timecode past
				// the end falls into the last node, with local time counted from the sum of the
				// earlier durations.
				if (playCount > 1)
				{
					long lastNodeDuration = 0;
					long nodeDuration = 0;
	    			int curNodeIndex = -1;
	    			for(int i=0;i<playCount;i++)
	    			{
	    				nodeDuration = getNodeDuration(playlist.get(i));
	    				
	    				if (timecode <= (lastNodeDuration+nodeDuration))
	    				{
	    					seekTC = seekTC - lastNodeDuration;
	    					curNodeIndex = i;
	    					break;
	    				}
	    				if (i == playCount-1)
	    				{
	    					seekTC = seekTC - lastNodeDuration;
	    					curNodeIndex = i;
	    					break;
	    				}
	    				lastNodeDuration += nodeDuration;
	    			}	
	
					// A different node means the current reader is closed, and one for the new
					// node is opened below.
					if (nodeIndex != curNodeIndex)
					{
						if (reader != null)
							reader.close();
						reader = null;
						this.nodeIndex = curNodeIndex;
						node = playlist.get(nodeIndex);
					}
				}
				
				if (reader == null)
					reader = openReader(node);

				if (reader == null)
					return;
				
				if (!reader.isOpen())
				{
					String rootPath = stream.getStreams().getAppInstance().getStreamStoragePath();
					try
					{
						reader.open(rootPath, node.getName());
						cursor.setStartPlaying(true);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.valueOf(23 * 41, "")+rootPath+""+ node.getName()+Base64.insert("", 777 / 243)+e.toString());
					}
				}
				if (!reader.isOpen())
					return;

				cursor.setSeeking(true);
				cursor.setInterruptPlay();
				
				if (!node.isStartTCValid())
					getNodeDuration(node);

				// The node-local target is shifted by the node's start timecode to get a file
				// position.
				long requestSeekTC = seekTC + node.getStartTC();
				long seekResTC = requestSeekTC;
	
				IMediaReaderStreamPosition zeroLengthKeyPos = null;

                long startSeekTime = System.currentTimeMillis();

				int reqSeekTarget = cursor.getSeekVideoTarget();
				// An unpause under seek target 1 seeks with target 1 instead of the configured
				// video target.
				if(cursor.getSeekTarget() == 1 && reason == SEEKTYPE_UNPAUSE)
					reqSeekTarget = 1;
                PlaylistSeekResult seekResult = reader.seek(requestSeekTC, reqSeekTarget);

                long endSeekTime = System.currentTimeMillis();

				// A failed seek rewinds to the start of the file and reports 0.
				if (seekResult == null)
				{
					seekResTC = 0;
					reader.rewind();
				}
				else
				{
					switch (cursor.getSeekTarget())
					{
						case 1: {
							if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
							{
								seekResTC = seekResult.getResultVideoTimecode();
								reader.setStreamPosition(seekResult.getVideoStreamPos());
								zeroLengthKeyPos = seekResult.getVideoStreamPos();
							}
							else
							{
								seekResTC = seekResult.getResultTimecode();
								reader.setStreamPosition(seekResult.getStreamPos());
							}
							break;
						}
	
						case 3:
							seekResTC = seekResult.getResultTimecode();
							zeroLengthKeyPos = seekResult.getVideoStreamPos();
							reader.setStreamPosition(seekResult.getStreamPos());
							break;
	
						case 4:
							seekResTC = seekResult.getResultTimecode();
							zeroLengthKeyPos = seekResult.getVideoStreamPos();
							reader.setStreamPosition(seekResult.getStreamPos());
							break;
					}
				}
	
				// The seek type is both set and added to the list, so play can tell whether a
				// start is only a seek or unpause when it decides to log a play event.
				cursor.setSeekType(reason);
				cursor.addSeekType(reason);
				cursor.setSeekReqLocation(requestSeekTC);
				cursor.setSeekResLocation(seekResTC);
				cursor.setSeekVideoStreamPos(zeroLengthKeyPos);
				
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
				cursor.setSendAbsAudioTC(true);
				cursor.setStartPlaying(true);
				
				// Pick up the reset values
				cursor.setFillBuffer(true);
	
				long endTC = -1;
				// The node end is computed once from playStart plus playLen, using the sought
				// result, and reused afterwards. A non-positive length leaves endTC at -1, which
				// means the end of the file.
				if (node.getPlayLen() > 0.0)
				{
					if (node.getStopTC() == -1)
					{
						if (node.getPlayStart() > 0.0)
							endTC = Math.round(node.getPlayStart()) + Math.round(node.getPlayLen());
						else
							endTC = Math.round(node.getPlayLen());
								
						PlaylistSeekResult endSeekResult = reader.seek(endTC, 4);
						if (endSeekResult != null)
							endTC = endSeekResult.getResultTimecode();
						node.setStopTC(endTC);
					}
					else
					{
	                    endTC = node.getStopTC();
					}
				}
				cursor.setEndTC(endTC);
	
				cursor.setStartTCOffset(getNodeOffset(playlist, nodeIndex));
				cursor.setSeeking(false);
	
				// for logging
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 53 * 35), new Long(seekResTC));
				
				if (reason == SEEKTYPE_UNPAUSE)
				{
					stream.setSendPlayStopLogEvent(true);
					setLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 33 + 29), "", 200, node.getName());
					clearLogNode();
				}
				else
				{
					setLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(992 / 158, ""), "", 200, node.getName());
					clearLogNode();
				}
				// for logging
			}
		}
	}
	
	public void seek(long timecode)
	{
		seekInternal(timecode, SEEKTYPE_SEEK);
	}
	
    public void pauseRaw(int pause, long timecode)
    {
    }

    /**
     * pause 1 pauses and 0 resumes. -1 toggles: it pauses if the stream is playing and resumes if
     * not. Pausing sends a pause notice and logs it. Resuming seeks to the given timecode as an
     * unpause, which restarts sending through play.
     */
    public void pause(int pause, long timecode)
	{
		synchronized (stream)
		{
			boolean isPlaying = false;
			
			if (pause == -1)
				isPlaying = stream.isPlaying();
			else
				isPlaying = (pause == 1 ? true : false);
	
			stream.setIsPlaying(!isPlaying);
	
			if (isPlaying)
			{
				PlaylistNode node = playlist.get(nodeIndex);
				stream.sendPauseNotify(timecode, node == null ? stream.getName() : node.getName());
				
				// for logging
				if (node != null)
					setLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.valueOf(96 + 58, ""), "", 200, node == null ? stream.getName() : node.getName());
				if (node != null)
					clearLogNode();

				// for logging
			}
			else
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
		}
		
	}
			
	/**
	 * Reports only whether the playlist has any nodes.
	 */
	public boolean play()
	{
		return playlist.size() > 0;
	}
	
	/**
	 * Stored under bufferTimeLock. play reads it at each start and each paced send.
	 */
	public void setBufferTime(int ms)
	{
		synchronized (bufferTimeLock)
		{
			bufferTime = ms;
		}
	}
	
	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Reads bufferTime under bufferTimeLock.
	 */
	public int getBufferTime(boolean withoutAdjustment)
	{
		int ret = 0;
		
		synchronized (bufferTimeLock)
		{
			ret = bufferTime;
		}
		
		return ret;
	}
	
	public void interruptPlay()
	{
		synchronized (stream)
		{
			cursor.setInterruptPlay();
		}
	}
	
	/**
	 * Arms a plain start with no seek for the next play call, and turns adaptive pacing on only
	 * when the stream's player is throttled.
	 */
	public void startPlay()
	{
		synchronized (stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			
			MediaStreamFilePlay mediaStreamFilePlay = (MediaStreamFilePlay)stream.getPlayer();
			adaptiveBuffer = mediaStreamFilePlay.isThrottled();					
		}
	}
	
	public void switchPlay()
	{}

	/**
	 * Duration in seconds of the current node's whole file: the reader's millisecond duration
	 * divided by 1000. It opens the reader if needed and returns 0 when it cannot.
	 */
	public double length()
	{
		double lengthD = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (this.stream)
					{
						if(cursor.isBreakLoop() || !running)
							return lengthD;
						String rootPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(rootPath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					lengthD = reader.getDuration() / 1000D;
				}
			}
		}
		
		return lengthD;
	}

	/**
	 * Length reported by the reader for the current node, or 0 when the reader cannot be opened.
	 */
	public long size()
	{
		long lengthD = 0;
		
		PlaylistNode node = playlist.get(nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if(cursor.isBreakLoop() || !running)
							return lengthD;
						String rootPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(rootPath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
					lengthD = reader.getLength();
				}
			}
		}
		
		return lengthD;
	}

	/**
	 * Fills global log values with the path, extension, length, duration, name, URI and query of
	 * the node chosen by getLogNode, opening its reader if needed. An empty query removes the
	 * query values instead of setting them.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLogNode();
		if (node != null)
		{
			if (reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (stream)
					{
						if(cursor.isBreakLoop() || !running)
							return;
						String rootPath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(rootPath, node.getName());
						}
						catch (Exception e)
						{
						}
					}
				}
				if (reader.isOpen())
				{
					stream.getStreams().getAppInstance().getStreamStoragePath();
	
					// For logging
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1453 / 241), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 368 / 84), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -19 - -10), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 350 / 85), new Double(reader.getDuration() / 1000D));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(45 - 19, ""), node.getName());
					
					if (WMSLoggerFactory.getGlobalLogValue(FileChunk.valueOf(776 / 118, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(1076 / 175, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(644 / 115, ""), node.getName());

					// The timecode value is set only when none is present already, so a value
					// stored earlier by play or seekInternal is kept.
					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.valueOf(-13 - 27, "")))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(81 + 22, ""), new Long(cursor.getLastTC()));
					
					String curStreamURI = stream.getClient().getUri()+""+node.getName();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(1395 / 246, ""), curStreamURI);
					
					String query = node.getQueryStr();
					if (query.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(61 * 27, ""), query);
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 111 / 33), query);
						curStreamURI += "" + query;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 457 / 89));
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.valueOf(212 / 46, ""));
					}
					WMSLoggerFactory.putGlobalLogValue(FileChunk.valueOf(31 * 23, ""), curStreamURI);
				}
			}
		}
	}
	
	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
	
	/**
	 * Closes any reader still held when the player is collected, ignoring errors from the close.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (reader!= null)
				reader.close();
			reader = null;
		}
		catch (Exception e) {}
		super.finalize();
	}
}
