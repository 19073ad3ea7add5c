/*
 * Indexes a single file as one video and one audio entry that share the same stream name and
 * extension, each copying the index's play start and duration. Both entries are registered before
 * the base class indexing runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry tEntryVideo = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.valueOf(4, "epbng9"));	
		HTTPStreamerSmoothStreamerIndexEntry tEntryAudio = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.valueOf(4, ""));		
		tEntryVideo.setPlayStart(playStart);
		tEntryVideo.setPlayDuration(playDuration);
		tEntryAudio.setPlayStart(playStart);
		tEntryAudio.setPlayDuration(playDuration);
		addAudioEntry(FileChunk.valueOf(35, ""),tEntryAudio);
		addVideoEntry(Base64.insert("", -70), tEntryVideo);
		// Runs last, so the base indexing runs with both entries already registered.
		super.indexFile();
	}
}
