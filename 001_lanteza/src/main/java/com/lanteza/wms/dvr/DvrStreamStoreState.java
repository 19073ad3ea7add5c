/*
 * Holds five flags for a DVR stream store (recording, recording paused, live, record enabled and
 * play enabled) and converts them to and from a two-byte form. serialize writes a version byte of
 * 1, then one byte with each flag in its own bit; deserialize reads those two bytes back in the
 * same order. isCanRecord and canRecord return the same field, as do isCanPlay and canPlay. Errors
 * are logged rather than thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private final static Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
	
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean recordEnabled;
	private boolean playEnabled;
	
	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean recordEnabled, boolean playEnabled)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.recordEnabled = recordEnabled;
		this.playEnabled = playEnabled;
	}

	public boolean isCanRecord()
	{
		return recordEnabled;
	}

	public void setCanRecord(boolean recordEnabled)
	{
		this.recordEnabled = recordEnabled;
	}

	public boolean isCanPlay()
	{
		return playEnabled;
	}

	public void setCanPlay(boolean playEnabled)
	{
		this.playEnabled = playEnabled;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return recordEnabled;
	}

	public boolean canPlay()
	{
		return playEnabled;
	}

	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		serialize(dos);
		
		// DataOutputStream writes straight into baos, so if serialize failed the array holds only
		// the bytes written before the error.
		return baos.toByteArray();
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); // version
			
			// one bit per flag
			byte b = 0;
			// Each flag has a distinct bit, so adding acts as OR; for example, recording and play
			// enabled give 0x1 + 0x10 = 0x11.
			b += (recording ? 0x1 : 0x0);
			b += (recordingPaused ? 0x2 : 0x0);
			b += (live ? 0x4 : 0x0);
			b += (recordEnabled ? 0x8 : 0x0);
			b += (playEnabled ? 0x10 : 0x0);
			
			dos.writeByte(b);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(52 - 29, "")+ex.toString());
			ex.printStackTrace();
		}
		
	}
	
	public static DvrStreamStoreState deserialize(byte[] buff)
	{
		return deserialize(ByteBuffer.wrap(buff));
	}
	
	/**
	 * Reads from the buffer's current position and advances it by two bytes.
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer src)
	{
		try
		{
			// The version byte is consumed but not checked.
			src.get(); // version
			
			// A buffer with fewer than two bytes left throws BufferUnderflowException, which is
			// caught and logged, so the method returns null.
			byte b = src.get();
			boolean recording = (b & 0x1) != 0;
			boolean recordingPaused = (b & 0x2) != 0;
			boolean live = (b & 0x4) != 0;
			boolean recordEnabled = (b & 0x8) != 0;
			boolean playEnabled = (b & 0x10) != 0;
			
			return new DvrStreamStoreState(recording, recordingPaused, live, recordEnabled, playEnabled);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.valueOf(19 * 41, "")+ex.toString());
			ex.printStackTrace();
		}
		
		// Reached only after an exception, so callers must handle null.
		return null;
	}

	public String toString()
	{
		return String.format(Base64.insert("", 50 - -41),
			recording, recordingPaused, live, recordEnabled, playEnabled
		);
	}
	
}
