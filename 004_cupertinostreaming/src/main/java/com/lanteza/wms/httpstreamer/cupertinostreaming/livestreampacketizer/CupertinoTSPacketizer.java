/*
 * Turns codec configuration and media packets into the bytes of a chunk. getTSHeader writes PAT
 * and PMT and sets which PID carries the PCR. videoPacketToTS, audioPacketsToTS and
 * dataPacketsToTS each wrap one payload in a PES and cut it into 188 byte packets through pesToTS.
 * Continuity counters, the PCR PID, SPS/PPS, the NAL length size and the AAC config are instance
 * state kept across calls. So getTSHeader must run before the PES calls of a chunk, and
 * configuration must be seen before the frames that need it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * MPEG-2 transport stream muxer (ISO/IEC 13818-1) for the chunks: PAT and PMT, PES packets of H.264 video
 * (Annex B with access unit delimiters, SPS/PPS on key frames), AAC (ADTS) and MP3 audio and ID3 timed metadata,
 * 188 byte packets with continuity counters per PID and the PCR on the first PES packet of the PCR PID.
 * Packed audio (.aac, .mp3 chunks) is written without TS: the frames and an ID3 tag carrying the timestamp.
 * A sample encryptor (SAMPLE-AES) encrypts the H.264 slices and the AAC frames before they are packed.
 */
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	public static final int STREAMTYPE_MPEG1AUDIO = 0x03;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_H264_SAMPLEAES = 0xDB;
	public static final int STREAMTYPE_AAC_SAMPLEAES = 0xCF;

	// the PCR runs this much (90kHz units) ahead of the decode time of the PES it is sent with
	public static final int PCR_OFFSET = 9000;

	public static final String ID3PRIV_TIMESTAMP = "com.apple.streaming.transportStreamTimestamp";
	public static final String ID3PRIV_AUDIODESCRIPTION = "com.apple.streaming.audioDescription";

	/**
	 * Continuity counters, 4 bits each and wrapping from 15 to 0; they run on from chunk to chunk
	 * until resetCounters zeroes them.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccData = 0;

	/**
	 * Set by getTSHeader; pesToTS writes a PCR only into packets of this PID.
	 */
	private int pcrPID = PID_VIDEO;

	/**
	 * Parameter sets of the last fully parsed AVC config, written ahead of every key frame.
	 */
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Length in bytes of the big-endian prefix before each NAL unit in the FLV payload (1 to 4),
	 * read from the AVC config; 4 until a config is ingested.
	 */
	private int nalLengthSize = 4;

	/**
	 * AudioSpecificConfig used for ADTS headers and the SAMPLE-AES setup information; getTSHeader
	 * and AAC config packets in collectAudioFrames replace it.
	 */
	private byte[] aacConfig = null;

	private boolean forceH264BaselineProfile = false;
	/**
	 * -1 keeps the config's object type; any value above 0 overrides it in getADTSHeader.
	 */
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;
	/**
	 * When set, H.264 slices (NAL types 1 and 5) and AAC frames pass through it; a null result
	 * keeps the clear bytes.
	 */
	private ICupertinoEncryptor encryptor = null;

	/**
	 * PAT and PMT counters are zeroed too, so after a reset every PID starts again at 0.
	 */
	public void resetCounters()
	{
		ccPAT = 0;
		ccPMT = 0;
		ccVideo = 0;
		ccAudio = 0;
		ccData = 0;
	}

	/**
	 * PAT and PMT for the streams of the chunk: video when the codec is H.264 (7), audio when AAC (10) or MP3 (2),
	 * metadata when data events are on. The PCR goes with the video, else with the audio.
	 */
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo codecInfoVideo, int audioCodec, MediaCodecInfoAudio codecInfoAudio, boolean sampleEncrypted)
	{
		// Only a non-null AAC config replaces the kept one, so a header built without config info
		// keeps the previous config.
		if (codecInfoAudio != null && codecInfoAudio.getCodecConfig() != null && audioCodec == 10)
			aacConfig = codecInfoAudio.getCodecConfig();

		boolean hasVideo = videoCodec == 7;
		boolean hasAudio = audioCodec == 10 || audioCodec == 2;
		// With neither video nor audio the PCR stays on the video PID; audio-only AAC (video -1,
		// audio 10) puts it on 0x0101.
		pcrPID = hasVideo || !hasAudio ? PID_VIDEO : PID_AUDIO;

		// Two packets: PAT in the first 188 bytes, PMT in the second.
		byte[] out = new byte[TS_PACKETLEN * 2];

		// PAT: program 1 on the PMT PID
		byte[] pat = new byte[8];
		// Body after the section length: transport stream id 1, reserved bits with version 0 and
		// current, section 0 of last 0, then program 1 mapped to the PMT PID with 3 reserved bits
		// set.
		pat[0] = 0x00;
		pat[1] = 0x01;
		pat[2] = (byte) 0xC1;
		pat[3] = 0x00;
		pat[4] = 0x00;
		pat[5] = 0x01;
		pat[6] = (byte) (0xE0 | ((PID_PMT >> 8) & 0x1F));
		pat[7] = (byte) (PID_PMT & 0xFF);
		writeSection(out, 0, PID_PAT, ccPAT, 0x00, pat);
		ccPAT = (ccPAT + 1) & 0x0F;

		// PMT
		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		// Program number 1, version 0 current, section 0 of 0, the PCR PID, then
		// program_info_length 0 (0xF0 0x00).
		pmt.write(0x00);
		pmt.write(0x01);
		pmt.write(0xC1);
		pmt.write(0x00);
		pmt.write(0x00);
		pmt.write(0xE0 | ((pcrPID >> 8) & 0x1F));
		pmt.write(pcrPID & 0xFF);
		pmt.write(0xF0);
		pmt.write(0x00);
		if (hasVideo)
		{
			// Encrypted video gets a private data indicator descriptor (tag 0x0F, 4 bytes); clear
			// video has none.
			byte[] desc = sampleEncrypted ? new byte[] { 0x0F, 0x04, 'z', 'a', 'v', 'c' } : new byte[0];
			writeStream(pmt, sampleEncrypted ? STREAMTYPE_H264_SAMPLEAES : STREAMTYPE_H264, PID_VIDEO, desc);
		}
		if (hasAudio)
		{
			byte[] desc = new byte[0];
			int streamType = audioCodec == 10 ? STREAMTYPE_AAC : STREAMTYPE_MPEG1AUDIO;
			// Only AAC has an encrypted stream type; MP3 keeps 0x03 even with sample encryption
			// on.
			if (sampleEncrypted && audioCodec == 10)
			{
				streamType = STREAMTYPE_AAC_SAMPLEAES;
				byte[] setup = getAudioSetupInformation(aacConfig);
				// 6 bytes of private data indicator, 6 bytes of registration descriptor header
				// (tag 0x05) with its identifier, then the setup information; with no config the
				// setup is 8 bytes and desc is 20.
				desc = new byte[6 + 6 + setup.length];
				int pos = 0;
				desc[pos++] = 0x0F;
				desc[pos++] = 0x04;
				desc[pos++] = 'a';
				desc[pos++] = 'a';
				desc[pos++] = 'c';
				desc[pos++] = 'd';
				desc[pos++] = 0x05;
				desc[pos++] = (byte) (4 + setup.length);
				desc[pos++] = 'a';
				desc[pos++] = 'p';
				desc[pos++] = 'a';
				desc[pos++] = 'd';
				System.arraycopy(setup, 0, desc, pos, setup.length);
			}
			writeStream(pmt, streamType, PID_AUDIO, desc);
		}
		// The metadata stream is declared whenever data events are on, even if the chunk carries
		// no ID3 at all.
		if (enableDataEvents)
		{
			// metadata_descriptor: ID3 in PES (format identifier "ID3 ")
			byte[] desc = new byte[] { 0x26, 0x0D, (byte) 0xFF, (byte) 0xFF, 'I', 'D', '3', ' ', (byte) 0xFF, 'I', 'D', '3', ' ', 0x00, 0x0F };
			writeStream(pmt, STREAMTYPE_METADATA, PID_DATA, desc);
		}
		// Table id 0x02 is the PMT, as 0x00 above is the PAT.
		writeSection(out, TS_PACKETLEN, PID_PMT, ccPMT, 0x02, pmt.toByteArray());
		ccPMT = (ccPMT + 1) & 0x0F;

		return out;
	}

	/**
	 * Appends one PMT entry: stream type, PID with 3 reserved bits, a 12 bit descriptor length
	 * under 4 reserved bits, then the descriptors; the total must still fit the single PMT packet.
	 */
	private static void writeStream(ByteArrayOutputStream pmt, int streamType, int pid, byte[] desc)
	{
		pmt.write(streamType);
		pmt.write(0xE0 | ((pid >> 8) & 0x1F));
		pmt.write(pid & 0xFF);
		pmt.write(0xF0 | ((desc.length >> 8) & 0x0F));
		pmt.write(desc.length & 0xFF);
		pmt.write(desc, 0, desc.length);
	}

	/**
	 * One TS packet with a PSI section (table id, section length, body, CRC32), padded with 0xFF.
	 */
	private static void writeSection(byte[] out, int pos, int pid, int cc, int tableId, byte[] body)
	{
		// Prefilled with 0xFF so every byte after the CRC is stuffing.
		for (int i = 0; i < TS_PACKETLEN; i++)
			out[pos + i] = (byte) 0xFF;
		out[pos] = TS_SYNCBYTE;
		// 0x40 sets payload unit start; the zero at pos + 4 is the pointer field, so the section
		// begins right after it.
		out[pos + 1] = (byte) (0x40 | ((pid >> 8) & 0x1F));
		out[pos + 2] = (byte) (pid & 0xFF);
		out[pos + 3] = (byte) (0x10 | (cc & 0x0F));
		out[pos + 4] = 0x00;

		int start = pos + 5;
		// Section length counts the body plus the 4 CRC bytes, e.g. the 8 byte PAT body gives 12;
		// 0xB0 sets the syntax indicator and reserved bits.
		int sectionLength = body.length + 4;
		out[start] = (byte) tableId;
		out[start + 1] = (byte) (0xB0 | ((sectionLength >> 8) & 0x0F));
		out[start + 2] = (byte) (sectionLength & 0xFF);
		System.arraycopy(body, 0, out, start + 3, body.length);
		// The CRC covers table id, length and body, everything from start up to the CRC itself.
		long crc = TransportStreamUtils.crc32(out, start, 3 + body.length);
		int crcPos = start + 3 + body.length;
		out[crcPos] = (byte) ((crc >> 24) & 0xFF);
		out[crcPos + 1] = (byte) ((crc >> 16) & 0xFF);
		out[crcPos + 2] = (byte) ((crc >> 8) & 0xFF);
		out[crcPos + 3] = (byte) (crc & 0xFF);
	}

	/**
	 * Takes SPS, PPS and the NAL unit length size from an AVC sequence header packet (AVCDecoderConfigurationRecord after 5 FLV bytes).
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Skips the FLV video tag byte, the packet type and the 3 byte composition time.
		int pos = 5;
		try
		{
			// The record needs its 6 fixed bytes: version, profile, compatibility, level, the
			// length size byte and the SPS count.
			if (size < pos + 6)
				return;
			// The low 2 bits plus 1: 0x03 gives 4, 0x01 gives 2.
			nalLengthSize = (data[pos + 4] & 0x03) + 1;
			int numSPS = data[pos + 5] & 0x1F;
			pos += 6;
			List<byte[]> newSPS = new ArrayList<byte[]>();
			for (int i = 0; i < numSPS; i++)
			{
				int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				// A length past the end returns with the old lists still in place.
				if (pos + len > size)
					return;
				byte[] sps = new byte[len];
				System.arraycopy(data, pos, sps, 0, len);
				newSPS.add(sps);
				pos += len;
			}
			int numPPS = data[pos] & 0xFF;
			pos += 1;
			List<byte[]> newPPS = new ArrayList<byte[]>();
			for (int i = 0; i < numPPS; i++)
			{
				int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				if (pos + len > size)
					return;
				byte[] pps = new byte[len];
				System.arraycopy(data, pos, pps, 0, len);
				newPPS.add(pps);
				pos += len;
			}
			// Both lists are swapped only after a full parse, so a cut record never mixes the SPS
			// of one config with the PPS of another.
			spsList = newSPS;
			ppsList = newPPS;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// A count or length read past the array lands here, and the old lists stay in use.
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).warn("CupertinoTSPacketizer.videoCodecConfigIngest: short AVC configuration: " + size);
		}
	}

	/**
	 * One H.264 access unit (FLV AVC NALU packet) as a PES on the video PID; PTS = DTS + composition offset.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getSize() < 5)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only AVC (codec 7) NALU packets (packet type 1) go on; sequence headers and other types
		// return null.
		if ((data[0] & 0x0F) != 7 || data[1] != 1)
			return null;

		// The composition offset is a signed 24 bit ms value; with bit 23 set it is sign-extended,
		// e.g. 0xFFFFD8 becomes -40.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		// Every access unit opens with an access unit delimiter (NAL type 9), so any type 9 units
		// in the input are dropped below.
		writeNAL(es, new byte[] { 0x09, (byte) 0xF0 }, 0, 2);
		if (holder.isKey())
		{
			for (byte[] sps : spsList)
			{
				byte[] spsOut = sps;
				// Byte 1 of an SPS is profile_idc and 66 is Baseline; a copy is patched so the
				// kept SPS stays as ingested.
				if (forceH264BaselineProfile && sps.length > 2)
				{
					spsOut = sps.clone();
					spsOut[1] = 66;
				}
				writeNAL(es, spsOut, 0, spsOut.length);
			}
			for (byte[] pps : ppsList)
				writeNAL(es, pps, 0, pps.length);
		}

		int pos = 5;
		// Walks the length-prefixed NAL units; with 4 byte lengths, 00 00 01 2C announces a 300
		// byte unit. A zero or overlong length ends the walk and drops the rest.
		while (pos + nalLengthSize <= size)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos + nalLen > size)
				break;
			// On key frames in-band SPS and PPS are kept only while no config has been ingested;
			// on other frames they pass through.
			int nalType = data[pos] & 0x1F;
			// access unit delimiters and parameter sets are written above
			if (nalType != 9 && !(holder.isKey() && (nalType == 7 || nalType == 8) && !spsList.isEmpty()))
			{
				byte[] encBytes = null;
				// Only slice units are encrypted; other units such as SEI are copied in clear.
				if (encryptor != null && (nalType == 1 || nalType == 5))
					encBytes = encryptor.encryptVideoNALUnit(data, pos, nalLen);
				if (encBytes != null)
					writeNAL(es, encBytes, 0, encBytes.length);
				else
					writeNAL(es, data, pos, nalLen);
			}
			pos += nalLen;
		}

		long dts = holder.getTimecode90();
		// The offset is in ms, so it is scaled by 90: dts 900000 with cts 40 gives pts 903600.
		long pts = dts + (cts * 90L);
		// Video passes boundedLength false, so its PES length field is always 0; key frames set
		// the random access flag.
		return pesToTS(PID_VIDEO, STREAMID_VIDEO, es.toByteArray(), pts, dts, holder.isKey(), false);
	}

	/**
	 * Annex B form: a 4 byte start code 00 00 00 01, then the unit bytes copied unchanged.
	 */
	private static void writeNAL(ByteArrayOutputStream es, byte[] data, int offset, int len)
	{
		es.write(0);
		es.write(0);
		es.write(0);
		es.write(1);
		es.write(data, offset, len);
	}

	/**
	 * A group of audio packets as one PES on the audio PID: AAC frames with ADTS headers, MP3 frames as they are.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudioFrames(holders, true);
		if (frames == null)
			return null;
		// PTS equals DTS, so no DTS is written; it is the 90kHz time of the first packet that
		// produced bytes.
		return pesToTS(PID_AUDIO, STREAMID_AUDIO, frames.bytes, frames.timecode90, frames.timecode90, false, true);
	}

	/**
	 * Packed AAC: the ADTS frames of the group.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudioFrames(holders, true);
		return frames == null ? null : frames.bytes;
	}

	/**
	 * Packed MP3: the MP3 frames of the group.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudioFrames(holders, false);
		return frames == null ? null : frames.bytes;
	}

	/**
	 * Result of collectAudioFrames: the frames joined in order and the time of the first one
	 * written, -1 while none has been.
	 */
	class AudioFrames
	{
		byte[] bytes = null;
		long timecode90 = -1;
	}

	private AudioFrames collectAudioFrames(List<CupertinoPacketHolder> holders, boolean adts)
	{
		if (holders == null)
			return null;

		AudioFrames frames = new AudioFrames();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			// The upper 4 bits of the FLV audio tag byte are the codec: 10 AAC, 2 MP3, and any
			// other is skipped.
			int codec = (data[0] >> 4) & 0x0F;

			if (codec == 10)
			{
				// A sequence header (AAC packet type 0) only updates the config and writes
				// nothing.
				if (data[1] == 0 || holder.isCodecConfig())
				{
					// size - 2 skips the tag byte and the AAC packet type.
					aacConfig = new byte[size - 2];
					System.arraycopy(data, 2, aacConfig, 0, aacConfig.length);
					continue;
				}
				if (aacConfig == null && holder.getCodecInfo() instanceof MediaCodecInfoAudio)
					aacConfig = ((MediaCodecInfoAudio) holder.getCodecInfo()).getCodecConfig();
				// Frames before any config are dropped, since no ADTS header can be built for
				// them.
				if (aacConfig == null)
					continue;

				byte[] frame = data;
				int frameOffset = 2;
				int frameLen = size - 2;
				if (encryptor != null)
				{
					byte[] encBytes = encryptor.encryptAudioFrame(data, 2, size - 2, 7);
					// A null result keeps the clear frame at offset 2.
					if (encBytes != null)
					{
						frame = encBytes;
						frameOffset = 0;
						frameLen = encBytes.length;
					}
				}
				if (adts)
				{
					// The ADTS frame length includes the 7 byte header, e.g. a 371 byte frame is
					// announced as 378.
					byte[] header = getADTSHeader(aacConfig, frameLen + 7, forceAACProfile);
					out.write(header, 0, header.length);
				}
				out.write(frame, frameOffset, frameLen);
			}
			else if (codec == 2)
			{
				// MP3 drops only the one tag byte; the frame keeps its own header.
				out.write(data, 1, size - 1);
			}
			else
				continue;

			// Only a packet that wrote bytes sets the time, so skipped config or unknown packets
			// never do.
			if (frames.timecode90 < 0)
				frames.timecode90 = holder.getTimecode90();
		}

		// A group with only config or unusable packets returns null, so no block is added.
		if (out.size() == 0)
			return null;
		frames.bytes = out.toByteArray();
		return frames;
	}

	/**
	 * The 7 byte ADTS header of an AAC frame of frameLen bytes (header included), from the AudioSpecificConfig.
	 * HE-AAC (object type 5 or 29) is written with its core object type; forceProfile (an object type) replaces it.
	 */
	public static byte[] getADTSHeader(byte[] config, int frameLen, int forceProfile)
	{
		// Defaults when the config is missing or shorter than 2 bytes: object type 2 (LC), rate
		// index 4, 2 channels.
		int objectType = 2;
		int rateIndex = 4;
		int channels = 2;
		if (config != null && config.length >= 2)
		{
			objectType = (config[0] >> 3) & 0x1F;
			// The rate index straddles two bytes; config 0x12 0x10 gives object type 2, rate index
			// 4 and channels 2.
			rateIndex = ((config[0] & 0x07) << 1) | ((config[1] >> 7) & 0x01);
			channels = (config[1] >> 3) & 0x0F;
			// Rate index and channels stay those read above; only the object type is read again.
			if ((objectType == 5 || objectType == 29) && config.length >= 4)
			{
				// explicit SBR: extension sampling frequency index (4 bits), then the core object type (5 bits)
				int bits = ((config[1] & 0x07) << 16) | ((config[2] & 0xFF) << 8) | (config[3] & 0xFF);
				objectType = (bits >> 10) & 0x1F;
			}
		}
		if (forceProfile > 0)
			objectType = forceProfile;
		// ADTS stores object types 1 to 4 as a 2 bit value minus one; anything else, a forced
		// value included, falls back to 2.
		if (objectType < 1 || objectType > 4)
			objectType = 2;

		byte[] header = new byte[7];
		header[0] = (byte) 0xFF;
		header[1] = (byte) 0xF1;
		// 0xF1 before this is sync, MPEG-4, layer 0, no CRC; the 3 channel bits are split, the top
		// one here and the low two in the next byte.
		header[2] = (byte) ((((objectType - 1) & 0x03) << 6) | ((rateIndex & 0x0F) << 2) | ((channels >> 2) & 0x01));
		// The frame length takes 13 bits over bytes 3 to 5, so lengths above 8191 lose their high
		// bits; the rest of bytes 5 and 6 set buffer fullness 0x7FF and one raw data block.
		header[3] = (byte) (((channels & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		header[4] = (byte) ((frameLen >> 3) & 0xFF);
		header[5] = (byte) (((frameLen & 0x07) << 5) | 0x1F);
		header[6] = (byte) 0xFC;
		return header;
	}

	/**
	 * ID3 timed metadata as a PES (private stream 1) on the data PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames frames, long timecode90)
	{
		if (frames == null || frames.isEmpty())
			return null;
		byte[] tag = frames.serialize(true, false, 0);
		if (tag == null)
			return null;
		// The given time is the PTS, and the data PES uses a bounded length.
		return pesToTS(PID_DATA, STREAMID_PRIVATE1, tag, timecode90, timecode90, false, true);
	}

	/**
	 * ID3 tag between the frames of a packed AAC chunk.
	 */
	public byte[] dataPacketsToAAC(ID3Frames frames)
	{
		if (frames == null || frames.isEmpty())
			return null;
		// The same tag bytes as the TS form, without PES or TS wrapping.
		return frames.serialize(true, false, 0);
	}

	/**
	 * ID3 tag between the frames of a packed MP3 chunk.
	 */
	public byte[] dataPacketsToMP3(ID3Frames frames)
	{
		// Packed MP3 carries ID3 exactly as packed AAC does.
		return dataPacketsToAAC(frames);
	}

	/**
	 * The ID3 tag that starts a packed audio chunk: a PRIV frame with the 33 bit timestamp (90kHz) of the first frame,
	 * and for SAMPLE-AES encrypted AAC a PRIV frame with the audio setup information.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio codecInfoAudio, boolean sampleEncrypted)
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();

		byte[] ts = new byte[8];
		// The time is cut to 33 bits and written as 8 bytes big-endian, e.g. 900000 gives 00 00 00
		// 00 00 0D BB A0.
		long pts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 0; i < 8; i++)
			ts[i] = (byte) ((pts >> (8 * (7 - i))) & 0xFF);
		writePrivFrame(frames, ID3PRIV_TIMESTAMP, ts);

		if (sampleEncrypted && audioCodec == 10)
			writePrivFrame(frames, ID3PRIV_AUDIODESCRIPTION, getAudioSetupInformation(codecInfoAudio == null ? null : codecInfoAudio.getCodecConfig()));

		byte[] body = frames.toByteArray();
		// ID3v2.4 header: 'ID3', version 4.0, no flags, then the body size as a sync-safe integer
		// that excludes these 10 bytes.
		byte[] tag = new byte[10 + body.length];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = 0x04;
		tag[4] = 0x00;
		tag[5] = 0x00;
		writeSyncSafe(tag, 6, body.length);
		System.arraycopy(body, 0, tag, 10, body.length);
		return tag;
	}

	/**
	 * PRIV frame: 10 byte header with the ID and sync-safe size, flags left 0, then the owner
	 * text, a 0 terminator and the data; the size counts owner, terminator and data.
	 */
	private static void writePrivFrame(ByteArrayOutputStream out, String owner, byte[] data)
	{
		byte[] ownerBytes = owner.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		int size = ownerBytes.length + 1 + data.length;
		byte[] header = new byte[10];
		header[0] = 'P';
		header[1] = 'R';
		header[2] = 'I';
		header[3] = 'V';
		writeSyncSafe(header, 4, size);
		out.write(header, 0, header.length);
		out.write(ownerBytes, 0, ownerBytes.length);
		out.write(0);
		out.write(data, 0, data.length);
	}

	/**
	 * Seven bits per byte with the top bit always 0, so the value must be below 2^28; 300 becomes
	 * 00 00 02 2C.
	 */
	private static void writeSyncSafe(byte[] buf, int pos, int value)
	{
		buf[pos] = (byte) ((value >> 21) & 0x7F);
		buf[pos + 1] = (byte) ((value >> 14) & 0x7F);
		buf[pos + 2] = (byte) ((value >> 7) & 0x7F);
		buf[pos + 3] = (byte) (value & 0x7F);
	}

	/**
	 * Audio setup information of SAMPLE-AES AAC: "zaac", priming (2 bytes), version, the AudioSpecificConfig with its length.
	 */
	private static byte[] getAudioSetupInformation(byte[] config)
	{
		// A null config gives an 8 byte block with length 0; the config length is kept in a single
		// byte.
		int configLen = config == null ? 0 : config.length;
		byte[] setup = new byte[8 + configLen];
		setup[0] = 'z';
		setup[1] = 'a';
		setup[2] = 'a';
		setup[3] = 'c';
		setup[4] = 0;
		setup[5] = 0;
		setup[6] = 1;
		setup[7] = (byte) configLen;
		if (configLen > 0)
			System.arraycopy(config, 0, setup, 8, configLen);
		return setup;
	}

	/**
	 * Cuts a PES (header with PTS, and DTS when it differs) into TS packets of the PID. The first packet carries the
	 * PCR when the PID is the PCR PID, the random access flag on key frames; the last is filled with adaptation field stuffing.
	 */
	private byte[] pesToTS(int pid, int streamId, byte[] payload, long pts, long dts, boolean randomAccess, boolean boundedLength)
	{
		// DTS is written only when it differs from PTS, taking 10 header data bytes instead of 5.
		boolean writeDTS = pts != dts;
		int headerDataLen = writeDTS ? 10 : 5;
		// The PES length counts bytes after the length field: 3 flag and length bytes, the
		// timestamps and the payload, e.g. 8 + 1000 = 1008 for a 1000 byte audio payload.
		int pesLen = 3 + headerDataLen + payload.length;

		byte[] pes = new byte[6 + pesLen];
		pes[0] = 0x00;
		pes[1] = 0x00;
		pes[2] = 0x01;
		pes[3] = (byte) streamId;
		// video PES may be longer than the 16 bit length: 0 means unbounded
		int lenField = (boundedLength && pesLen <= 0xFFFF) ? pesLen : 0;
		pes[4] = (byte) ((lenField >> 8) & 0xFF);
		pes[5] = (byte) (lenField & 0xFF);
		// 0x80 holds the '10' marker bits with no scrambling; the next byte, 0x80 or 0xC0, flags
		// PTS alone or PTS and DTS.
		pes[6] = (byte) 0x80;
		pes[7] = (byte) (writeDTS ? 0xC0 : 0x80);
		pes[8] = (byte) headerDataLen;
		// Prefix 0011 is the PTS when a DTS follows, 0010 the PTS alone, and 0001 the DTS.
		writeTimestamp(pes, 9, writeDTS ? 0x03 : 0x02, pts);
		if (writeDTS)
			writeTimestamp(pes, 14, 0x01, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);

		boolean writePCR = pid == pcrPID;
		// Clamped so the first frames of a stream never get a negative PCR.
		long pcr = Math.max(0, dts - PCR_OFFSET);

		ByteArrayOutputStream out = new ByteArrayOutputStream(((pes.length / 180) + 2) * TS_PACKETLEN);
		int pos = 0;
		boolean first = true;
		// One reused packet buffer; header, adaptation field and payload rewrite all 188 bytes on
		// each pass before it is copied out.
		byte[] packet = new byte[TS_PACKETLEN];
		while (pos < pes.length)
		{
			// Called once for each packet written, and every packet here carries payload, so the
			// counter advances once per packet.
			int cc = nextCounter(pid);
			packet[0] = TS_SYNCBYTE;
			packet[1] = (byte) ((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			packet[2] = (byte) (pid & 0xFF);

			int adaptLen = 0;
			byte[] adapt = null;
			if (first && (writePCR || randomAccess))
			{
				// 2 bytes (length, flags) for random access alone, 8 when a 6 byte PCR is added.
				adapt = new byte[writePCR ? 8 : 2];
				adapt[0] = (byte) (adapt.length - 1);
				adapt[1] = (byte) ((randomAccess ? 0x40 : 0x00) | (writePCR ? 0x10 : 0x00));
				if (writePCR)
				{
					// The 33 bit PCR base spreads over 5 bytes with bit 0 at the top of adapt[6],
					// followed by 6 reserved bits and a 9 bit extension of 0.
					adapt[2] = (byte) ((pcr >> 25) & 0xFF);
					adapt[3] = (byte) ((pcr >> 17) & 0xFF);
					adapt[4] = (byte) ((pcr >> 9) & 0xFF);
					adapt[5] = (byte) ((pcr >> 1) & 0xFF);
					adapt[6] = (byte) (((pcr & 0x01) << 7) | 0x7E);
					adapt[7] = 0x00;
				}
				adaptLen = adapt.length;
			}

			int room = TS_PACKETLEN - 4 - adaptLen;
			int left = pes.length - pos;
			int stuffing = 0;
			// On a short last packet the payload is kept whole and the gap goes into a longer
			// adaptation field; 100 bytes left with no PCR gives room 184, stuffing 84 and an 84
			// byte field.
			if (left < room)
			{
				stuffing = room - left;
				if (adapt == null)
				{
					// an adaptation field only for stuffing: one byte is just the length, two or more add the flags byte
					adaptLen = stuffing;
				}
				else
					adaptLen += stuffing;
				room = left;
			}

			int p = 4;
			if (adaptLen > 0)
			{
				// 0x30: an adaptation field followed by payload.
				packet[3] = (byte) (0x30 | cc);
				if (adapt != null)
				{
					System.arraycopy(adapt, 0, packet, p, adapt.length);
					// The length byte is rewritten to include the stuffing that follows the flags
					// and the PCR.
					packet[p] = (byte) (adaptLen - 1);
					p += adapt.length;
					for (int i = 0; i < adaptLen - adapt.length; i++)
						packet[p++] = (byte) 0xFF;
				}
				else
				{
					packet[p++] = (byte) (adaptLen - 1);
					if (adaptLen > 1)
					{
						packet[p++] = 0x00;
						for (int i = 0; i < adaptLen - 2; i++)
							packet[p++] = (byte) 0xFF;
					}
				}
			}
			else
				packet[3] = (byte) (0x10 | cc);

			// On the last packet room equals left, so the copy never reads past the PES.
			System.arraycopy(pes, pos, packet, p, room);
			pos += room;
			out.write(packet, 0, TS_PACKETLEN);
			first = false;
		}
		return out.toByteArray();
	}

	/**
	 * A 33 bit value as 5 bytes of 3, 15 and 15 bits, each followed by a marker bit 1, with the
	 * prefix in the top nibble; a PTS of 0 alone gives 21 00 01 00 01.
	 */
	private static void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		ts &= 0x1FFFFFFFFL;
		buf[pos] = (byte) ((prefix << 4) | (int) (((ts >> 30) & 0x07) << 1) | 0x01);
		buf[pos + 1] = (byte) ((ts >> 22) & 0xFF);
		buf[pos + 2] = (byte) ((((ts >> 15) & 0x7F) << 1) | 0x01);
		buf[pos + 3] = (byte) ((ts >> 7) & 0xFF);
		buf[pos + 4] = (byte) (((ts & 0x7F) << 1) | 0x01);
	}

	/**
	 * Returns the current counter of the PID and advances it mod 16; any other PID gets 0 and no
	 * counter advances.
	 */
	private int nextCounter(int pid)
	{
		int cc = 0;
		switch (pid)
		{
		case PID_VIDEO:
			cc = ccVideo;
			ccVideo = (ccVideo + 1) & 0x0F;
			break;
		case PID_AUDIO:
			cc = ccAudio;
			ccAudio = (ccAudio + 1) & 0x0F;
			break;
		case PID_DATA:
			cc = ccData;
			ccData = (ccData + 1) & 0x0F;
			break;
		}
		return cc;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}
}
