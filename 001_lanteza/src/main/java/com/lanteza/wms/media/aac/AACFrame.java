/*
 * Mutable record of decoded AAC header fields, with defaults for a single raw data block and no
 * CRC. getSampleCount derives the per-channel sample count from rdb, and toString prints each
 * field with the raw index in brackets after its decoded value.
 */
package com.lanteza.wms.media.aac;

/**
 * The fields of an ADTS header or an AudioSpecificConfig (ISO/IEC 13818-7, 14496-3).
 */
public class AACFrame
{
	/**
	 * Audio object type, printed by name through AACUtils.profileObjectTypeToString.
	 */
	private int profileObjectType = 0;
	/**
	 * sampling_frequency_index; the rate in Hz is kept separately in sampleRate, and the class
	 * does not derive one from the other.
	 */
	private int rateIndex = 0;
	private int sampleRate = 0;
	/**
	 * channel_configuration; channels holds the count set alongside it.
	 */
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	/**
	 * Defaults to true, so a frame reads as having no CRC unless a decoder says otherwise.
	 */
	private boolean errorBitsAbsent = true;
	private int rdb = 0;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	/**
	 * Frame length of the ADTS header: header and raw data blocks, in bytes.
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * protection_absent of the ADTS header: true when no CRC follows the header.
	 */
	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/**
	 * number_of_raw_data_blocks_in_frame: one less than the raw data blocks of the frame.
	 */
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	/**
	 * Samples per channel of the frame: 1024 per raw data block.
	 */
	public int getSampleCount()
	{
		// rdb 0 gives 1024 and rdb 3 gives 4096; rdb is not range checked.
		return (rdb+1)*1024;
	}

	public String toString()
	{
		return "{AACFrame: profile:"+AACUtils.profileObjectTypeToString(profileObjectType)+" sampleRate:"+sampleRate+" ("+rateIndex+") channels:"+channels+" ("+channelIndex+") size:"+size+" rdb:"+rdb+" errorBitsAbsent:"+errorBitsAbsent+"}";
	}
}
