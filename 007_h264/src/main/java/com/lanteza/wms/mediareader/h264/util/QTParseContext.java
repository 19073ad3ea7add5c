/*
 * Mutable state passed through one container parse, with plain getters and setters. Nothing resets
 * the track counter or the reference count, so a reused instance goes on counting from where the
 * last run stopped.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and state of one QTUtils.parseQTMediaContainer run: which tracks to keep, the reader that large index
 * tables are paged from (and how many tables still use it), and the track numbering.
 */
public class QTParseContext
{
	private int clientId = -1;
	private int indexBufferSize = 0;
	/**
	 * Null until set; this class only holds the reader and never opens or closes it.
	 */
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	/**
	 * Both start true, so unless set otherwise a run keeps audio and video tracks.
	 */
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Tables larger than this many bytes are paged from the index reader instead of read into memory.
	 */
	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	/**
	 * How many tables read from the index reader later: while above 0 the reader must stay open.
	 */
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public int getAndIncTrackIndex()
	{
		// Post-increment: the first call returns 0, then 1, so tracks are numbered from zero in
		// call order.
		return trackIndex++;
	}
}
