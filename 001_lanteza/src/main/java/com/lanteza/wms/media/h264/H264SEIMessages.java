/*
 * Parses the SEI NAL units of an FLV AVC packet into a list of type and payload pairs, and can
 * write the list back as one SEI NAL unit. extractSEIMessages walks the length-prefixed NAL units
 * after the FLV header, unescapes each SEI unit's body and splits it into messages.
 * injectSEIMessages rebuilds the packet, copying other units as they are and putting the rebuilt
 * SEI unit where the first SEI unit was. The modified flag tells a caller whether writing back is
 * needed.
 */
package com.lanteza.wms.media.h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

/**
 * The SEI messages (ISO/IEC 14496-10 7.3.2.3) of one FLV H.264 video packet. A listener may change the list; the packet
 * then gets the changed messages back in place of its SEI NAL units.
 */
public class H264SEIMessages
{
	public static class H264SEIMessage
	{
		public int payloadType = 0;
		public byte[] payload = null;

		public H264SEIMessage(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}
	}

	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	/**
	 * Set by addMessage, not by parsing, so a freshly extracted list reads as unchanged; cleared
	 * by injectSEIMessages.
	 */
	private boolean modified = false;

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
		modified = true;
	}

	public boolean isModified()
	{
		return modified;
	}

	/**
	 * The SEI messages of the NAL units (lengths of nalLen bytes) after the 5 byte FLV video header; null when the packet has no SEI NAL unit.
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		H264SEIMessages sei = null;
		// Skips the 5 byte FLV video header: codec byte, packet type and 3 byte composition time.
		int pos = 5;
		while(pos+nalLen <= size)
		{
			int l = BufferUtils.byteArrayToInt(data, pos, nalLen);
			pos += nalLen;
			// A zero, negative or overlong length stops the walk; messages parsed so far are kept.
			if (l <= 0 || pos+l > size)
				break;
			// The low 5 bits of the NAL header byte are nal_unit_type; the header byte itself is
			// left out of the unescaped body.
			if ((data[pos] & 0x1F) == H264Utils.NALTYPE_SEI)
			{
				if (sei == null)
					sei = new H264SEIMessages();
				sei.parseSEI(H264Utils.unescapeRBSP(data, pos+1, l-1));
			}
			pos += l;
		}
		return sei;
	}

	private void parseSEI(byte[] rbsp)
	{
		int pos = 0;
		// stop at rbsp_trailing_bits (0x80)
		while(pos < rbsp.length && !(pos == rbsp.length-1 && rbsp[pos] == (byte)0x80))
		{
			int type = 0;
			// Type and size use 0xFF continuation bytes: FF FF 05 gives 255+255+5 = 515.
			while(pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				type += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			type += rbsp[pos++] & 0xFF;
			int size = 0;
			while(pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
			{
				size += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			size += rbsp[pos++] & 0xFF;
			// A payload running past the end stops parsing; messages before it stay.
			if (pos+size > rbsp.length)
				break;
			byte[] payload = new byte[size];
			System.arraycopy(rbsp, pos, payload, 0, size);
			messages.add(new H264SEIMessage(type, payload));
			pos += size;
		}
	}

	/**
	 * Replaces the SEI NAL units of the packet by one SEI NAL unit with the messages of this object (none when empty).
	 */
	public void injectSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream(size+64);
		// The FLV header is copied unchanged; Math.min covers packets shorter than 5 bytes.
		out.write(data, 0, Math.min(5, size));
		boolean injected = false;
		int pos = 5;
		while(pos+nalLen <= size)
		{
			int l = BufferUtils.byteArrayToInt(data, pos, nalLen);
			// Unlike the extract loop, pos still points at the length field here, so the unit ends
			// at pos+nalLen+l.
			if (l <= 0 || pos+nalLen+l > size)
				break;
			boolean isSEI = (data[pos+nalLen] & 0x1F) == H264Utils.NALTYPE_SEI;
			if (isSEI)
			{
				// Only the first SEI unit is replaced and later ones are dropped; with an empty
				// list every SEI unit is dropped.
				if (!injected && messages.size() > 0)
				{
					byte[] nal = toNAL();
					H264Utils.writeLen(out, nal.length, nalLen);
					out.write(nal, 0, nal.length);
				}
				injected = true;
			}
			else
				out.write(data, pos, nalLen+l);
			pos += nalLen+l;
		}
		// Trailing bytes the walk could not parse are copied unchanged.
		if (pos < size)
			out.write(data, pos, size-pos);
		// The rebuilt bytes go into a new array from toByteArray, which is handed to
		// setDataBuffer.
		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}

	private byte[] toNAL()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for(H264SEIMessage message : messages)
		{
			int len = message.payload == null ? 0 : message.payload.length;
			writeValue(rbsp, message.payloadType);
			writeValue(rbsp, len);
			if (len > 0)
				rbsp.write(message.payload, 0, len);
		}
		// The rbsp_trailing_bits byte that parseSEI stops at.
		rbsp.write(0x80);
		byte[] body = rbsp.toByteArray();
		// Emulation prevention covers the body only; the NAL header byte is put in front
		// afterwards.
		byte[] escaped = H264Utils.nalEscape(body, 0, body.length);
		byte[] nal = new byte[escaped.length+1];
		nal[0] = H264Utils.NALTYPE_SEI;
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	// a payload type or size: 0xFF for each 255, then the rest
	private static void writeValue(ByteArrayOutputStream out, int v)
	{
		// 300 writes FF then 45; 255 writes FF then 00.
		for(;v>=255;v-=255)
			out.write(0xFF);
		out.write(v);
	}
}
