/*
 * Parses MPEG-2 video carried in RTP packets by scanning for 00 00 01 start codes.
 * decodeConfigBytes reads the frame size, aspect and frame-rate codes and the profile and level
 * extension into an MPEG2CodecConfigInfo. extractCodecBytes copies a sequence header and the
 * extension that follows it out of a packet. The first formatPacket splits a packet into one
 * packet per picture with spaced timecodes, and the second tags a whole packet with the type of
 * its first picture.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	//aspect_ratio_information
	public static final int[][] ff_mpeg2_aspect = {};
    
	public static final double[] ff_mpeg1_aspect =
	{
		0.0,1.0,0.6735,0.7031,0.7615,0.8055,0.8437,0.8935,0.9157,0.9815,1.0255,1.0695,1.0950,1.1575,1.2015
	};

	//frame_rate_code
	public static final int[][] ff_frame_rate_tab = {};
	
	static long sentinelValue = -1;
	
	
	/**
	 * packetLen is the payload length counted from packetHeaderLen. Each sequence header found
	 * overwrites the fields set by an earlier one, so the last header read wins.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] packetBuffer, int packetHeaderLen, int packetLen)
	{
		MPEG2CodecConfigInfo codecInfo = new MPEG2CodecConfigInfo();
		
		for(int i=0;i<packetLen-5;i++)
		{
			// sequence header start code
			if (packetBuffer[packetHeaderLen+i+0] == 0 
					&&packetBuffer[packetHeaderLen+i+1] == 0
					&&packetBuffer[packetHeaderLen+i+2] == 1
					&&packetBuffer[packetHeaderLen+i+3] == (byte)0xB3)
			{
				// The element runs from just past the four start-code bytes to the end of the
				// payload; e.g. a start code at i=10 in a 100-byte payload gives 86 bytes.
				int elementLen = packetLen - (i+4);
				if (elementLen<=0)
					break;
					
				byte[] element = new byte[elementLen];
				System.arraycopy(packetBuffer, packetHeaderLen + i + 4, element, 0, element.length);
				BitReader elementBR = new BitReader(element);
	
				// Width takes 12 bits, height 12, then aspect and frame rate 4 each; e.g. bytes 2D
				// 01 E0 give width 0x2D0 = 720 and height 0x1E0 = 480.
				codecInfo.frameWidth = elementBR.getInt(12);
				codecInfo.frameHeight = elementBR.getInt(12);
				codecInfo.aspect_ratio_info = elementBR.getInt(4);
				if (codecInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					codecInfo.aspect_num=ff_mpeg2_aspect[codecInfo.aspect_ratio_info][0];
					codecInfo.aspect_den=ff_mpeg2_aspect[codecInfo.aspect_ratio_info][1];
				}
				codecInfo.frame_rate_index = elementBR.getInt(4);
	
				if (codecInfo.frame_rate_index<ff_frame_rate_tab.length
						&& ff_frame_rate_tab[codecInfo.frame_rate_index][1]>0)
				{
					codecInfo.frameRate = ((double)ff_frame_rate_tab[codecInfo.frame_rate_index][0])/((double)ff_frame_rate_tab[codecInfo.frame_rate_index][1]);
				}
				// This skips 29 bits of bit rate, marker and VBV buffer size, then the
				// constrained-parameters flag. Each quantiser-matrix flag that is set is followed
				// by 64 8-bit values.
				elementBR.skip(18+9+1+1);
				elementBR.skip(1);
				if (elementBR.getInt(1) > 0)
					elementBR.skip(64*8);
				if (elementBR.getInt(1) > 0)
					elementBR.skip(64*8);
				
				if (elementBR.remaining()<=0)
					break;
				
				// the extension start code is compared on its second 16 bits
				elementBR.getInt(16);
				// Only a sequence extension (0x1B5) supplies the profile, level, progressive flag
				// and the upper size bits.
				int sx = elementBR.getInt(16);
				if (sx == 0x1B5)
				{
					elementBR.skip(4);
					codecInfo.escx = elementBR.getInt(1);
					codecInfo.profile = elementBR.getInt(3);
					codecInfo.level = elementBR.getInt(4);
					codecInfo.progressive = elementBR.getInt(1)>0;
					
					// After the 2-bit chroma format, each 2-bit size extension becomes bits 12-13;
					// e.g. fw=1 with width 0x780 gives 0x1780 = 6016.
					elementBR.skip(2);
					int fw = elementBR.getInt(2);
					if (fw > 0)
						codecInfo.frameWidth = (fw<<12)|codecInfo.frameWidth;
					int fh = elementBR.getInt(2);
					if (fh > 0)
						codecInfo.frameHeight = (fh<<12)|codecInfo.frameHeight;
				}
			}
		}

		// The display width follows the aspect ratio from the height; e.g. height 480 at 16/9
		// gives 7680/9 = 853 by integer division.
		codecInfo.displayWidth = codecInfo.frameWidth;
		codecInfo.displayHeight = codecInfo.frameHeight;
		if (codecInfo.aspect_num > 0 && codecInfo.aspect_den > 0)
			codecInfo.displayWidth = codecInfo.displayHeight * codecInfo.aspect_num / codecInfo.aspect_den;
		
		return codecInfo;
	}
	
	/**
	 * Returns the packet's sequence header units and the extension that follows each, joined in
	 * packet order, or null when no sequence header is present. Each unit runs from its start code
	 * to the next start code, or to the end of the packet for the last unit.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		int packetLen = packet.getSize();
		byte[] packetBuffer = packet.toArray();
		if (packetBuffer == null)
			return null;
		
		boolean hasSequenceHeader = false;
		boolean hasSequenceHeaderMarker = false;
		int lastSequenceHeaderStart = -1;
		List<PacketFragment> headerFragList = new ArrayList<PacketFragment>();
		int codecBytesLen = 0;
		
		// A unit is judged only once the next start code is found, because that next code fixes
		// its length.
		for(int i=0;i<packetLen-5;i++)
		{
			// start codes 0xB0-0xBF, 0x00, 0x01 or 0xAF
			if (packetBuffer[i+0] == 0
					&& packetBuffer[i+1] == 0
					&& packetBuffer[i+2] == 1
					&& ((packetBuffer[i+3]&0xF0) == 0xB0
							|| packetBuffer[i+3] == 0
							|| packetBuffer[i+3] == 1
							|| packetBuffer[i+3] == (byte)0xAF
						)
					)
			{
				if (lastSequenceHeaderStart >= 0)
				{
					// sequence header or extension
					if (packetBuffer[lastSequenceHeaderStart+0] == 0
							&& packetBuffer[lastSequenceHeaderStart+1] == 0
							&& packetBuffer[lastSequenceHeaderStart+2] == 1
							&& ((packetBuffer[lastSequenceHeaderStart+3]) == (byte)0xB3
									|| (packetBuffer[lastSequenceHeaderStart+3]) == (byte)0xB5
								)
							)
					{
						if (packetBuffer[lastSequenceHeaderStart+3] == (byte)0xB3)
							hasSequenceHeader = true;

						// A sequence header is always kept. An extension is kept only when the
						// unit just before it was a sequence header, because the marker is cleared
						// after every other unit.
						if (packetBuffer[lastSequenceHeaderStart+3] == (byte)0xB3 || hasSequenceHeaderMarker)
						{
							headerFragList.add(new PacketFragment(packetBuffer, lastSequenceHeaderStart, i-lastSequenceHeaderStart));
							codecBytesLen += (i-lastSequenceHeaderStart);
						}
						
						hasSequenceHeaderMarker = false;
						if (packetBuffer[lastSequenceHeaderStart+3] == (byte)0xB3)
							hasSequenceHeaderMarker = true;
					}
					else
						hasSequenceHeaderMarker = false;
				}
					
				lastSequenceHeaderStart = i;				
			}
			
		}

		// The last unit has no start code after it, so it is measured to packetLen.
		if (lastSequenceHeaderStart >= 0)
		{
			if (packetBuffer[lastSequenceHeaderStart+0] == 0
					&& packetBuffer[lastSequenceHeaderStart+1] == 0
					&& packetBuffer[lastSequenceHeaderStart+2] == 1
					&& ((packetBuffer[lastSequenceHeaderStart+3]) == (byte)0xB3
							|| (packetBuffer[lastSequenceHeaderStart+3]) == (byte)0xB5
						)
					)
			{
				if (packetBuffer[lastSequenceHeaderStart+3] == (byte)0xB3)
					hasSequenceHeader = true;
				
				if (packetBuffer[lastSequenceHeaderStart+3] == (byte)0xB3 || hasSequenceHeaderMarker)
				{
					headerFragList.add(new PacketFragment(packetBuffer, lastSequenceHeaderStart, packetLen-lastSequenceHeaderStart));
					codecBytesLen += packetLen-lastSequenceHeaderStart;
				}
			}
		}
		
		byte[] codecBytes = null;
		
		if (hasSequenceHeader && headerFragList.size() >= 1)
		{
			// The kept units are copied in order into one array whose size is the running total of
			// their lengths.
			codecBytes = new byte[codecBytesLen];
			int offset = 0;
			for(int i=0;i<headerFragList.size();i++)
			{
				PacketFragment frag = headerFragList.get(i);
				System.arraycopy(frag.getBuffer(), frag.getOffset(), codecBytes, offset, frag.getLen());
				offset += frag.getLen();
			}
		}
		
		return codecBytes;
	}
	
	/**
	 * Prints the packet timing, each known start code with its byte offset, and a frame type taken
	 * from the picture headers. The map keys are start codes as 32-bit values, so each 4-byte read
	 * can be looked up directly.
	 */
	public static void debugPacket(RTPPacket packet)
	{
		int packetLen = packet.getSize();
		byte[] packetBuffer = packet.toArray();
		if (packetBuffer == null)
			return;
		
		Map<Long, String> typeMap = new HashMap<Long, String>();
		typeMap.put(new Long(0x1B7L), Base64.insert("", 37 * 61));
		typeMap.put(new Long(0x1B3L), Base64.insert("", 19 * 63));
		typeMap.put(new Long(0x1B8L), Base64.insert("", 9 * 5));
		typeMap.put(new Long(0x100L), FileChunk.valueOf(28 - 49, ""));
		typeMap.put(new Long(0x101L), Base64.insert("", 275 / 42));
		typeMap.put(new Long(0x1AFL), Base64.insert("", 73 + 51));
		typeMap.put(new Long(0x1B5L), FileChunk.valueOf(51 * 61, ""));
		typeMap.put(new Long(0x1B2L), FileChunk.valueOf(-17 - 35, ""));
		
		// FLV frame type: 1 key, 2 inter, 3 disposable inter
		int frameType = 2;
		
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.valueOf(1271 / 201, "")+packet.getTimecode()+FileChunk.valueOf(47 * 13, "")+packet.getTimeoffset()+FileChunk.valueOf(124 - 45, ""));
		for(int i=0; i<packetLen-3; i++)
		{
			long v = BufferUtils.byteArrayToLong(packetBuffer, i, 4);
			String type = typeMap.get(new Long(v));
			if (type != null)
			{
				buff.append(type+FileChunk.valueOf(75 - 47, "")+i+"\n");
			}
			if (packetBuffer[i+0] == 0 && packetBuffer[i+1] == 0 && packetBuffer[i+2] == 1)
			{
				// picture start code
				if (packetBuffer[i+3] == 0)
				{
					BitReader br = new BitReader(packetBuffer, i+4, packetBuffer.length-(i+4));
					// The 10-bit temporal reference is skipped to reach the 3-bit coding type.
					// Type 1 gives frame type 1, types 3 and 4 give frame type 3, and other types
					// leave it unchanged.
					br.skip(10);
					int picture_coding_type = br.getInt(3);
					if (picture_coding_type == 1)
						frameType = 1;
					else if (picture_coding_type == 3 || picture_coding_type == 4)
						frameType = 3; 
				}
			}
		}
		buff.append(Base64.insert("", 27 * 37));
		System.out.println(buff.toString().replace(FileChunk.valueOf(453 / 95, ""), FLVUtils.frameTypeToString(frameType)));		
	}
	
	/**
	 * Returns one packet per picture, each starting at the sequence header before the picture when
	 * there is one. With one picture the original packet is returned tagged, and with none the
	 * list is empty.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket packet, long startTimecode)
	{
		List<RTPPacket> packetList = new ArrayList<RTPPacket>();
		int packetLen = packet.getSize();
		byte[] packetBuffer = packet.toArray();
		if (packetBuffer == null)
			return packetList;
		
		int sequenceHeaderStart = -1;
		int pictureStart = 0;
		int pictureCount = 0;
		int framerateNum = 0;
		int framerateDen = 0;
		
		// FLV frame type: 1 key, 2 inter, 3 disposable inter
		int frameType = 2;
		
		// The scan steps three bytes at a time. A byte above 1 cannot be part of a 00 00 01
		// prefix, so otherwise a prefix is looked for starting 0, 1 or 2 bytes back.
		for(int i=0;i<packetLen-3;i+=3)
		{
			if ((packetBuffer[i]&0xff) > 1) // quick skip
				continue;

			boolean searchSC = false;

			for(int c=0;c<=2;c++)
			{
				if (i >= c)
				{
					if (packetBuffer[i-c+0] == 0
							&& packetBuffer[i-c+1] == 0
							&& packetBuffer[i-c+2] == 1)
					{
						searchSC = true;
						// Moving i back to the prefix start keeps the start-code tests aligned,
						// and the next step resumes three bytes later.
						i -= c;
						break;
					}
				}
			}
			
			if (!searchSC)
				continue;

			// sequence header start code
			if (packetBuffer[i+0] == 0
				&& packetBuffer[i+1] == 0
				&& packetBuffer[i+2] == 1
				&& packetBuffer[i+3] == (byte)0xB3)
			{
				if (packetLen-i >= 8)
				{
					// The low nibble of the eighth header byte is the frame-rate code, after 24
					// bits of size and 4 bits of aspect.
					int frmr = packetBuffer[i+7]&0x0f;
					if (frmr < ff_frame_rate_tab.length)
					{
						framerateNum = ff_frame_rate_tab[frmr][0];
						framerateDen = ff_frame_rate_tab[frmr][1];
					}
				}
				sequenceHeaderStart = i;
			}

			// picture start code
			if (packetBuffer[i+0] == 0
					&& packetBuffer[i+1] == 0
					&& packetBuffer[i+2] == 1
					&& (packetBuffer[i+3]) == 0)
			{
				int nextFrameType = 2;
				if (packetLen-i >= 6)
				{
					// Byte i+5 holds the last 2 bits of the temporal reference and then the coding
					// type, hence the shift by 3.
					int picture_coding_type = (packetBuffer[i+5]>>3)&0x07;
					if (picture_coding_type == 1)
						nextFrameType = 1;
					else if (picture_coding_type == 3 || picture_coding_type == 4)
						nextFrameType = 3;
				}

				pictureCount++;
				int frameStart = (sequenceHeaderStart >= 0 ? sequenceHeaderStart : i);
				// Each new picture closes the previous one. The emitted packet spans from the
				// previous start up to this frame start and carries the previous picture's type.
				if (pictureCount>1)
				{
					RTPPacket outPacket = packet.clone();
					outPacket.setFrameType(frameType);
					outPacket.clearFragments();
					outPacket.addFragment(new PacketFragment(packetBuffer, pictureStart, frameStart-pictureStart));
					packetList.add(outPacket);
				}
				
				sequenceHeaderStart = -1;
				frameType = nextFrameType;
				pictureStart = frameStart;
			}
		}

		if (pictureCount == 1)
		{
			packet.setFrameType(frameType);
			packet.clearFragments();
			packet.addFragment(new PacketFragment(packetBuffer, 0, packetLen));
			packetList.add(packet);
		}
		else if (pictureCount > 1)
		{
			RTPPacket outPacket = packet.clone();
			outPacket.setFrameType(frameType);
			outPacket.clearFragments();
			outPacket.addFragment(new PacketFragment(packetBuffer, pictureStart, packetLen-pictureStart));
			packetList.add(outPacket);
			
			// When no usable frame rate was found, 25 fps is assumed.
			if (framerateNum <= 0 || framerateDen <= 0)
			{
				framerateNum = 25;
				framerateDen = 1;
			}
			int endTrimCount = 0;
			
			// Frame 0 keeps its own timing. Frame i gets startTimecode + i*den*1000/num, e.g.
			// steps of 40 ms at 25/1.
			for(int i=packetList.size()-1;i>=1;i--)
			{
				RTPPacket frame = packetList.get(i);
				frameType = frame.getFrameType();
				long percTimecodeMillis = startTimecode + (i*framerateDen*1000/framerateNum);
				long percTimeOffsetMillis = percTimecodeMillis;
				// The walk runs backwards, so a reference frame's offset is moved past the run of
				// disposable frames after it. E.g. at 25 fps, frame 1 followed by disposable
				// frames 2 and 3 gets (1+3)*40 - 40 = 120 ms, and the disposable frames get 0.
				if (frameType == 3)
					endTrimCount++;
				else
				{
					percTimeOffsetMillis = startTimecode + ((i + (endTrimCount>0?endTrimCount+1:0))*framerateDen*1000/framerateNum);
					endTrimCount = 0;
				}
				frame.setTimecodeMillis(percTimecodeMillis);
				frame.setTimeoffset(percTimeOffsetMillis-percTimecodeMillis);
			}
		}

		return packetList;
	}
	
	/**
	 * Tags the whole packet with the frame type of its first picture header and returns true.
	 * Returns false only when the packet has no buffer.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecBytes)
	{
		int packetLen = packet.getSize();
		byte[] packetBuffer = packet.toArray();
		if (packetBuffer == null)
			return false;

		// default: inter frame
		int frameType = 2;

		for(int i=0; i<packetLen - 5; i++)
		{
			// picture start code
			if (packetBuffer[i+0] == 0 && packetBuffer[i+1] == 0 && packetBuffer[i+2] == 1 && packetBuffer[i+3] == 0)
			{
				if (packetLen-i >= 6)
				{
					int picture_coding_type = (packetBuffer[i+5]>>3)&0x07;
					if (picture_coding_type == 1)
						frameType = 1;
					else if (picture_coding_type == 3 || picture_coding_type == 4)
						frameType = 3; 
				}
				// Only the first picture header decides the type. The type stays 2 when no header
				// is found or when the picture is P.
				break;
			}
		}
		packet.setFrameType(frameType);
		packet.clearFragments();
		packet.addFragment(new PacketFragment(packetBuffer, 0, packetLen));
		return true;
	}

		
}
