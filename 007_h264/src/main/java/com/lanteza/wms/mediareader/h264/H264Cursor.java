/*
 * Keeps one sample index and one at-end flag per track, each track read through its own
 * QTMediaCursor. After every move, pickCurrent re-chooses which track is current. The step methods
 * move only the current track, and the setters, reset methods and setCurrentPosition also
 * re-choose, so the current track can change after any of these calls. Per-sample getters (time,
 * size, file location, sample description) read whichever cursor is current, and return fixed
 * defaults once every track is at end.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of the video, audio and data track of an MP4 file in playing order. The current sample is the
 * next one of the track whose next sample starts first (cursor type 2, the default) or lies first in the file (cursor
 * type 1). Packet types: 8 audio, 9 video, 18 data. Timecodes are in the track's timescale.
 */
public class H264Cursor
{
	public static final int TYPE_FILEORDER = 1;
	public static final int TYPE_TIMEORDER = 2;

	/**
	 * Null when the constructor got no trak for that track; the track getters check for null and
	 * return 0 or -1 instead.
	 */
	private QTMediaCursor video = null;
	private QTMediaCursor audio = null;
	private QTMediaCursor data = null;
	private int cursorType = TYPE_TIMEORDER;

	/**
	 * The next sample index per track, counted from 0. The at-end flags record whether that index
	 * is valid for its cursor, and they start true so an absent track never becomes current.
	 */
	private long videoSample = 0;
	private long audioSample = 0;
	private long dataSample = 0;
	private boolean videoAtEnd = true;
	private boolean audioAtEnd = true;
	private boolean dataAtEnd = true;

	/**
	 * 8, 9 or 18 for the current track, or 0 when every track is at end.
	 */
	private int currentType = 0;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, TYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.cursorType = cursorType;
		if (videoTrak != null)
			video = new QTMediaCursor(videoTrak);
		if (audioTrak != null)
			audio = new QTMediaCursor(audioTrak);
		if (dataTrak != null)
			data = new QTMediaCursor(dataTrak);
		// A missing or empty track is marked ended from the start.
		videoAtEnd = !valid(video, 0);
		audioAtEnd = !valid(audio, 0);
		dataAtEnd = !valid(data, 0);
		pickCurrent();
	}

	private static boolean valid(QTMediaCursor c, long sample)
	{
		return c != null && c.isValidSample(sample);
	}

	private static long toMillis(QTMediaCursor c, long timecode)
	{
		if (c == null)
			return 0;
		// Multiplies before dividing and truncates: timecode 1000 at timescale 90000 gives
		// 1,000,000 / 90000 = 11 ms.
		return (timecode * 1000L) / c.getTimescale();
	}

	private static long fromMillis(QTMediaCursor c, long millis)
	{
		if (c == null)
			return 0;
		// For example, 1500 ms at timescale 48000 gives 72,000.
		return (millis * c.getTimescale()) / 1000L;
	}

	// the order key of the next sample of a track: its time in ms, or its file location
	private long orderKey(QTMediaCursor c, long sample)
	{
		if (cursorType == TYPE_FILEORDER)
		{
			// File order moves the track's cursor as a side effect, which is why pickCurrent moves
			// the chosen cursor again at the end.
			c.moveToSample(sample);
			return c.getFileLoc();
		}
		// Time order compares milliseconds so that tracks with different timescales can be ordered
		// against each other.
		return toMillis(c, c.sampleToTimecode(sample));
	}

	private void pickCurrent()
	{
		pickCurrent(false);
	}

	// makes current the track whose next sample comes first, or with latest the one whose sample comes last
	private void pickCurrent(boolean latest)
	{
		// Video is tried first. In earliest mode, audio replaces it only when strictly earlier,
		// but data also wins a tie. So with all three next samples at 1000 ms data becomes
		// current, and with only video and audio tied video does; in latest mode both comparisons
		// are strict.
		currentType = 0;
		long best = 0;
		if (!videoAtEnd)
		{
			best = orderKey(video, videoSample);
			currentType = 9;
		}
		if (!audioAtEnd)
		{
			long k = orderKey(audio, audioSample);
			if (currentType == 0 || (latest ? k > best : k < best))
			{
				best = k;
				currentType = 8;
			}
		}
		if (!dataAtEnd)
		{
			long k = orderKey(data, dataSample);
			// best is not updated here, since data is the last candidate.
			if (currentType == 0 || (latest ? k > best : k <= best))
				currentType = 18;
		}
		QTMediaCursor c = currentCursor();
		if (c != null)
			c.moveToSample(getSample());
	}

	private QTMediaCursor currentCursor()
	{
		switch(currentType)
		{
		case 9: return video;
		case 8: return audio;
		case 18: return data;
		}
		return null;
	}

	public int getCurrentType()
	{
		return currentType;
	}

	public long getSample()
	{
		switch(currentType)
		{
		case 9: return videoSample;
		case 8: return audioSample;
		case 18: return dataSample;
		}
		// -1 when no track is current.
		return -1;
	}

	public boolean isAtEnd()
	{
		return videoAtEnd && audioAtEnd && dataAtEnd;
	}

	public boolean isAtDataEnd()
	{
		return dataAtEnd;
	}

	public void moveNextSample()
	{
		// Only the current track advances; the others keep their index, and the next current track
		// is re-chosen from all three.
		step(1);
		pickCurrent(false);
	}

	/**
	 * Steps back one sample of the current track (reverse play); the track whose sample then starts latest becomes current.
	 */
	public void movePrevSample()
	{
		step(-1);
		pickCurrent(true);
	}

	private void step(int delta)
	{
		// With currentType 0 nothing moves.
		switch(currentType)
		{
		case 9:
			videoSample += delta;
			videoAtEnd = !valid(video, videoSample);
			break;
		case 8:
			audioSample += delta;
			audioAtEnd = !valid(audio, audioSample);
			break;
		case 18:
			dataSample += delta;
			dataAtEnd = !valid(data, dataSample);
			break;
		}
	}

	public long getTimeMillis()
	{
		QTMediaCursor c = currentCursor();
		if (c == null)
			return 0;
		return toMillis(c, c.sampleToTimecode(getSample()));
	}

	/**
	 * Decode time of the current sample in the given timescale.
	 */
	public long getTimeScaled(long timescale)
	{
		QTMediaCursor c = currentCursor();
		if (c == null)
			return 0;
		// Converts from the track's own timescale: timecode 3000 at timescale 600 into timescale
		// 10,000,000 is 3000 × 10,000,000 / 600 = 50,000,000.
		return (c.sampleToTimecode(getSample()) * timescale) / c.getTimescale();
	}

	/**
	 * Composition offset of the current sample in milliseconds.
	 */
	public int getCTTSMillis()
	{
		QTMediaCursor c = currentCursor();
		if (c == null)
			return 0;
		// Truncated to whole milliseconds, then narrowed to int.
		return (int)toMillis(c, c.getCTTS(getSample()));
	}

	public long getFileLoc()
	{
		QTMediaCursor c = currentCursor();
		return c == null ? -1 : c.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor c = currentCursor();
		return c == null ? 0 : c.getSize();
	}

	public long getSampleDesc()
	{
		QTMediaCursor c = currentCursor();
		return c == null ? 0 : c.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		// False whenever audio or data is current, even if the video sample is a key frame.
		return currentType == 9 && video.isKeyFrame(videoSample);
	}

	public boolean containsVideo()
	{
		return video != null && video.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return audio != null && audio.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return data != null && data.getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return video == null ? 0 : video.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return audio == null ? 0 : audio.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return data == null ? 0 : data.getSampleCount();
	}

	public long getAudioTimescale()
	{
		return audio == null ? 0 : audio.getTimescale();
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	/**
	 * Seeking one track re-chooses the current track, which may then be a different track from the
	 * one just set.
	 */
	public void setVideoSample(long sample)
	{
		videoSample = sample;
		videoAtEnd = !valid(video, sample);
		pickCurrent();
	}

	public void setAudioSample(long sample)
	{
		audioSample = sample;
		audioAtEnd = !valid(audio, sample);
		pickCurrent();
	}

	public void setDataSample(long sample)
	{
		dataSample = sample;
		dataAtEnd = !valid(data, sample);
		pickCurrent();
	}

	public void setDataAtEnd()
	{
		// Forces data to end whatever its sample index; resetDataAtEnd recomputes the flag from
		// the index.
		dataAtEnd = true;
		pickCurrent();
	}

	public void resetVideoAtEnd()
	{
		videoAtEnd = !valid(video, videoSample);
		pickCurrent();
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = !valid(audio, audioSample);
		pickCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = !valid(data, dataSample);
		pickCurrent();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return valid(audio, sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return valid(data, sample);
	}

	public long videoSampleToTimecode(long sample)
	{
		return video == null ? 0 : video.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audio == null ? 0 : audio.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return data == null ? 0 : data.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return video == null ? -1 : video.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return audio == null ? -1 : audio.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return data == null ? -1 : data.timecodeToSample(timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return toMillis(video, timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return toMillis(audio, timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return toMillis(data, timecode);
	}

	public long videoTimeMillisToTimecode(long millis)
	{
		return fromMillis(video, millis);
	}

	public long audioTimeMillisToTimecode(long millis)
	{
		return fromMillis(audio, millis);
	}

	public long dataTimeMillisToTimecode(long millis)
	{
		return fromMillis(data, millis);
	}

	/**
	 * The key frame for a video sample: mode 1 at or before it, 2 at or after it, 3 the nearer one. -1 without video.
	 */
	public long videoFindKeySample(long sample, int mode)
	{
		return video == null ? -1 : video.findKeySample(sample, mode);
	}

	public int getVideoKeyFrameCount()
	{
		return video == null ? 0 : video.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return video == null ? -1 : video.getKeyFrameSample(index);
	}

	public long videoGetTotalTrackSize()
	{
		return video == null ? 0 : video.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return audio == null ? 0 : audio.getTotalTrackSize();
	}

	public H264CursorPosition getCurrentPosition()
	{
		// The snapshot holds indexes and flags only. The current track is not stored but re-chosen
		// by setCurrentPosition, and cursorType is left unchanged.
		H264CursorPosition pos = new H264CursorPosition();
		pos.audioSample = audioSample;
		pos.videoSample = videoSample;
		pos.dataSample = dataSample;
		pos.audioAtEnd = audioAtEnd;
		pos.videoAtEnd = videoAtEnd;
		pos.dataAtEnd = dataAtEnd;
		return pos;
	}

	public void setCurrentPosition(H264CursorPosition pos)
	{
		// A null position leaves the cursor as it is.
		if (pos == null)
			return;
		audioSample = pos.audioSample;
		videoSample = pos.videoSample;
		dataSample = pos.dataSample;
		audioAtEnd = pos.audioAtEnd;
		videoAtEnd = pos.videoAtEnd;
		dataAtEnd = pos.dataAtEnd;
		pickCurrent();
	}

	public void close()
	{
		// Ends every track but keeps the sample indexes, so a reset method can revive a track
		// afterwards.
		videoAtEnd = true;
		audioAtEnd = true;
		dataAtEnd = true;
		currentType = 0;
	}
}
