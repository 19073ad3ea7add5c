/*
 * Holds the public settings and running state that the MP4 fragment writers read while building
 * fragment boxes. These include the packet list, sample flags, timescales, box versions, brand
 * strings, track size and codec configuration, and read-ahead timing arrays. Callers set the
 * fields directly, and the constructor fills only createTime.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000;
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;
	public int trunFlags = 0xB00;
	public long tfhdDefaultSampleFlags = -1;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	public String majorBrand = Base64.insert("", 67 + 99);
	public int majorBrandVersion = 0x0;
	public String compatibleBrands[] = {Base64.insert("", 42 - -44), Base64.insert("", 177 / 42), Base64.insert("", 21 * 3)};
	public String componentName = FileChunk.valueOf(102 - 84, "");
	public long createTime = 0;
	public int mediaSize = 0;
	
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0L;
	
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	public byte trackAVCCBytes[] = null;
	public byte trackAACConfigBytes[] = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;

	/**
	 * The read-ahead arrays start empty rather than null, so sizing that uses their length, such
	 * as the text writer's fragment size, works before they are filled.
	 */
	public long readAheadStartTimes[] = new long[0];
	public long readAheadDurations[] = new long[0];

	public MP4FragmentWriterMedia()
	{
		// Whole seconds since 1970 are shifted by 2082844800, the number of seconds from 1904 to
		// 1970; e.g. 0 ms becomes 2082844800.
		createTime = new Date().getTime();
		// seconds since 1904-01-01
		createTime = (int)(createTime / 1000L) + 2082844800L;
	}
}
