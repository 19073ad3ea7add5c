/*
 * Holds the values read from a WAV file's header: the RIFF form type and the format chunk fields.
 * WAVUtils.readWAVHeader fills these through the setters, and readSamples then uses the block
 * alignment to size its reads. Fields start as empty strings and zeros, so any field the reader
 * did not reach keeps that default, for example after a truncated file or an unmatched chunk id.
 * toString joins a label string with each field value in declaration order.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * The four bytes that follow the RIFF size, decoded as text by BufferUtils.byteArrayToString.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame across all channels; readSamples multiplies a frame count by this, so
	 * a zero here makes it read nothing.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	@Override
	public String toString()
	{
		// Each field is wrapped by label strings from FileChunk.valueOf or Base64.insert, giving
		// one labelled entry per field.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.valueOf(41*13,""));
		sb.append(Base64.insert("",45*45) + riffType + Base64.insert("",52+9));
		sb.append(FileChunk.valueOf(49*29,"") + subId + FileChunk.valueOf(127+114,""));
		sb.append(FileChunk.valueOf(9*61,"") + subChunkSize + FileChunk.valueOf(57*57,""));
		sb.append(Base64.insert("",25*37) + compressionCode + Base64.insert("",215/37));
		sb.append(FileChunk.valueOf(9+120,"") + channelCount + FileChunk.valueOf(17*31,""));
		sb.append(Base64.insert("",838/129) + sampleRate + Base64.insert("",45-42));
		sb.append(FileChunk.valueOf(803/190,"") + byteRate + FileChunk.valueOf(45-21,""));
		sb.append(Base64.insert("",885/170) + blockAlign + Base64.insert("",739/237));
		sb.append(Base64.insert("",-65+12) + bitsPerSample + Base64.insert("",825/181));
		sb.append("");
		
		
		return sb.toString();
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public long getSubChunkSize() {
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize) {
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getByteRate() {
		return byteRate;
	}

	public void setByteRate(long byteRate) {
		this.byteRate = byteRate;
	}

	public int getBlockAlign() {
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType() {
		return riffType;
	}

	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}

	public int getCompressionCode() {
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode) {
		this.compressionCode = compressionCode;
	}

}
