/*
 * Static decoders that turn an atom's raw payload into data holders or debug strings. Each reads
 * fields with BufferUtils at a position it advances only past the fields that are present. The
 * field order in each method must therefore match the layout written. A null atom or a null
 * payload becomes an empty array; only parseUUIDDvrHeader returns null for a null atom. Standard
 * atoms start with a version byte and three flag bytes, and uuid atoms carry the same four bytes
 * after the GUID.
 */
package com.lanteza.wms.parsers.atom;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Reads the payload of the fragment atoms (ISO/IEC 14496-12 mfhd, tfhd, trun, sdtp) and of the uuid atoms that
 * MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter write. A uuid atom's data starts with its 16 byte GUID.
 */
public class AtomDetailParser
{
	public static final int GUIDSIZE = 16;

	private static byte[] data(IAtom atom)
	{
		byte[] data = atom == null ? null : atom.getData();
		return data == null ? new byte[0] : data;
	}

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// Skips the version and flags; the sequence number is the 4 bytes at offset 4.
		return new MfhdData(BufferUtils.byteArrayToInt(data, 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int version = data[0] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		// Optional fields follow from offset 8 in flag order. An absent field stays -1 and takes
		// no bytes. Example: flags 0x28 put the default duration at 8 and the default flags at 12.
		int pos = 8;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
		{
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int version = data[0] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		// Example: flags 0x301 with count 2 put the data offset at 8, then two 8-byte records
		// (duration, size) at 12 and 20.
		int pos = 8;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for(int i=0;i<count;i++)
		{
			// Per-sample fields absent from flags stay 0, not -1 as the header fields do.
			int duration = 0;
			int size = 0;
			int sampleFlags = 0;
			int ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = data(atom);
		// One flag byte per sample follows the version and flags. A payload of 4 bytes or fewer
		// gives none.
		byte[] flags = new byte[Math.max(0, data.length-4)];
		System.arraycopy(data, 4, flags, 0, flags.length);
		return new SdtpData(data[0] & 0xFF, flags);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE+4;
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		long duration = BufferUtils.byteArrayToLong(data, pos+8, 8);
		// The constructor takes duration first and start time second, the reverse of the order
		// read.
		return new UUIDDurationData(duration, startTime);
	}

	/**
	 * The read ahead list: count, then start time and duration of each entry.
	 */
	public static String parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int version = data[pos] & 0xFF;
		pos += 4;
		// The count is a single byte right after the version and flags, so entries start at
		// GUIDSIZE+5 and take 16 bytes each. With count 2 they sit at 21 and 37.
		int count = data[pos++] & 0xFF;
		StringBuffer sb = new StringBuffer("uuid - read ahead version:"+version+" count:"+count);
		for(int i=0;i<count;i++)
		{
			sb.append(" [start:"+BufferUtils.byteArrayToLong(data, pos, 8)+" duration:"+BufferUtils.byteArrayToLong(data, pos+8, 8)+"]");
			pos += 16;
		}
		return sb.toString();
	}

	/**
	 * The codec info atom: AV codec type (2 bytes), AV codec id (4), size (2) and the serialized MediaCodecInfo.
	 */
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE+4;
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		int codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int size = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		IMediaCodecInfo codecInfo = null;
		if (size > 0 && pos+size <= data.length)
		{
			// Type 8 selects the audio codec info; every other type is treated as video. Without a
			// positive size that fits in the data, codecInfo stays null.
			if (type == 8)
				codecInfo = new MediaCodecInfoAudio();
			else
				codecInfo = new MediaCodecInfoVideo();
			codecInfo.deserialize(data, pos, size);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	/**
	 * The DVR chunk header: sequence (the chunk start), UTC time, packet timecode, packet timecode at 90kHz,
	 * chunk duration, bit rate, then the encryption info (version 3).
	 */
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		// Unlike the other parsers, a null atom gives null here.
		if (atom == null)
			return null;
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int version = data[pos] & 0xFF;
		pos += 4;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		// With the fixed fields before it, duration sits at 52, the bit rate at 56 and the
		// encryption size at 60.
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional. It is read only when its 4-byte size is present and
		// the declared bytes fit; otherwise encrypts stays null.
		if (pos+4 <= data.length)
		{
			int encSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (encSize > 0 && pos+encSize <= data.length)
			{
				byte[] encBytes = new byte[encSize];
				System.arraycopy(data, pos, encBytes, 0, encSize);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	/**
	 * The onMetaData atom: length (4 bytes) and the packet bytes.
	 */
	public static String parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int version = data[pos] & 0xFF;
		pos += 4;
		// Only the declared length is reported; the packet bytes are not read.
		int len = BufferUtils.byteArrayToInt(data, pos, 4);
		return "uuid - metadata version:"+version+" length:"+len;
	}

	/**
	 * The sample encryption uuid atom: flags (1 key id present, 2 sub samples), algorithm, IV size and key id when present, sample count.
	 */
	public static String parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = data(atom);
		int pos = GUIDSIZE;
		int version = data[pos] & 0xFF;
		int flags = BufferUtils.byteArrayToInt(data, pos+1, 3);
		pos += 4;
		StringBuffer sb = new StringBuffer("uuid - playready version:"+version+" flags:"+flags);
		if ((flags & 0x01) != 0)
		{
			sb.append(" algorithm:"+BufferUtils.byteArrayToLong(data, pos, 3)+" ivSize:"+(data[pos+3] & 0xFF));
			// Skips the 3-byte algorithm, the 1-byte IV size and the 16-byte key id. Without flag
			// 1, the sample count is read right after the flags.
			pos += 4+16;
		}
		sb.append(" samples:"+BufferUtils.byteArrayToLong(data, pos, 4));
		return sb.toString();
	}
}
