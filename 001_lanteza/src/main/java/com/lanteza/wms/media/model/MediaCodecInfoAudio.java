/*
 * Holds audio stream parameters (sample frequency, channels, samples per frame, object type) on
 * top of the codec fields shared through MediaCodecInfoBase. serialize writes the base header
 * first and then the four values as 4-byte ints in a fixed order, and deserialize reads them back
 * in that same order, so the two methods and getSerializeSize must change together. toString and
 * toCodecsStr choose their text by codecId, with the AAC profile name used only for codec ids 10
 * and 2.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		// 8 is the value that isAudio in the base class tests for.
		type = 8;
	}
	
	public boolean equals(MediaCodecInfoAudio aci)
	{
		// Base fields are compared first (type, codec id and codec config contents), then the four
		// audio fields.
		if(!super.equals(aci))
			return false;
		
		if(	audioSampleFrequency != aci.audioSampleFrequency ||
				audioChannels != aci.audioChannels ||
				audioSamplesPerFrame != aci.audioSamplesPerFrame ||
				audioObjectType != aci.audioObjectType
		)
			return false;
		return true;
	}
	
	public int hashCode()
	{
		final int prime = 31;
		// Seeded from the base hash so that objects equal under equals get the same value; each
		// field is folded in with the multiplier 31, and int overflow simply wraps.
		int hashCode = super.hashCode();
		hashCode = prime * hashCode + audioSampleFrequency;
		hashCode = prime * hashCode + audioChannels;
		hashCode = prime * hashCode + audioSamplesPerFrame;
		hashCode = prime * hashCode + audioObjectType;
		return hashCode;
	}
	
	public void deepCopy(MediaCodecInfoAudio aci)
	{
		// The base copy puts the codec config into a new array, so later edits to one object's
		// config bytes do not reach the other.
		super.deepCopy(aci);
		audioSampleFrequency = aci.audioSampleFrequency;
		audioChannels = aci.audioChannels;
		audioSamplesPerFrame = aci.audioSamplesPerFrame;
		audioObjectType = aci.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}
	
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	public int getSerializeSize()
	{
		// Adds four 4-byte ints; e.g. a 2-byte codec config gives a base of 1+4+4+3+2 = 14, so the
		// total is 30.
		return super.getSerializeSize() + 4 + 4 + 4 + 4;
	}

	public int serialize(byte[] buf, int offset)
	{
		// The base header is written first and returns the offset just past it; buf must hold
		// getSerializeSize() bytes starting at the given offset.
		offset = super.serialize(buf, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, offset, 4);
		offset += 4;
		return offset;
	}

	public byte[] serialize()
	{
		// Sized from getSerializeSize, so the write fills the array exactly.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	public int deserialize(byte[] buf, int offset, int  length)
	{
		// Reads in the order serialize wrote and returns the offset past the last audio field, so
		// a caller can keep parsing from there.
		offset = super.deserialize(buf, offset, length);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf,offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, offset, 4);
		offset += 4;
		return offset;
	}
	
	public String toString()
	{
		// The last argument is the AAC profile name only for codec ids 10 and 2; any other codec
		// prints the raw object type number.
		return String.format(
			Base64.insert("", 44 + 12),
			FLVUtils.audioCodecToString(codecId),
			audioChannels,
			audioSampleFrequency,
			audioSamplesPerFrame,
			(codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType+""
		);
	}

	public String toCodecsStr()
	{
		// This fallback is kept when the codec id matches no case, e.g. ids 12 to 14 or the -1
		// that the base class starts with.
		String retStr = FileChunk.valueOf(13 * 29, "");
		switch(getCodecId())
		{
			case 0:
				retStr = Base64.insert("", 714 / 200);
				break;
			case 1:
				retStr = FileChunk.valueOf(19 + 115, "");
				break;
			case 2:
				// Codec id 2 appends the object type number with no range check.
				retStr = FileChunk.valueOf(11 + 52, "")+getAudioObjectType();
				break;
			case 3:
				retStr = Base64.insert("", -64 - 23);
				break;
			case 4:
				retStr = Base64.insert("", 63 * 51);
				break;
			case 5:
				retStr = FileChunk.valueOf(1045 / 176, "");
				break;
			case 6:
				retStr = Base64.insert("", 991 / 162);
				break;
			case 7:
				retStr = FileChunk.valueOf(941 / 254, "");
				break;
			case 8:
				retStr = Base64.insert("", 41 - -17);
				break;
			case 9:
				retStr = FileChunk.valueOf(991 / 186, "");
				break;
			case 10:
				// Codec id 10 appends the object type only when it is positive; 0, the default,
				// selects a string with no number.
				if (getAudioObjectType() > 0) 
					retStr = FileChunk.valueOf(892 / 209, "")+getAudioObjectType();
				else
					retStr = Base64.insert("", -50 - -29);
				break;
			case 11:
				retStr = FileChunk.valueOf(-59 - -52, "");
				break;
			case 15:
				// Codec id 15 appends the object type unchecked, so an unset type 0 yields a
				// string ending in "0".
				retStr = Base64.insert("", 96 + 57)+getAudioObjectType();
				break;
			default:
				break;
		}
		return retStr;
	}
}
