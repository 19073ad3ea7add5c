/*
 * Checks the MP4 fragment atoms written by MP4FragmentWriter against the parsers that read them,
 * and the two atom tree codecs against each other. Three packets go through writeAtomMFHD,
 * writeAtomTRUN and writeAtomSDTP, each starting at the offset the previous one returned.
 * AtomBytesToTree then splits the bytes into atoms, and AtomDetailParser decodes each one. The
 * other tests parse a hand-built tfhd payload and round-trip a flat two-atom tree.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

/**
 * A fragment written by MP4FragmentWriter read back through AtomBytesToTree and AtomDetailParser. The atom type names
 * of the writer are hidden strings (empty), so the writer leaves the four type bytes of each atom at 0: that is where
 * the job stops; sizes and payloads are written and read back.
 */
public class FragmentAtomsTest
{
	/**
	 * A minimal IMP4MediaPacket. Only timecode, CTTS, size and frame type hold values; the type
	 * and fragment-list setters do nothing, and the fragment list is always null.
	 */
	static class Sample implements IMP4MediaPacket
	{
		long timecode;
		long ctts;
		int size;
		int frameType;

		Sample(long timecode, long ctts, int size, int frameType)
		{
			this.timecode = timecode;
			this.ctts = ctts;
			this.size = size;
			this.frameType = frameType;
		}

		public long getTimecode() { return timecode; }
		public void setTimecode(long timecode) { this.timecode = timecode; }
		public int getSize() { return size; }
		public long getCTTS() { return ctts; }
		public void setCTTS(long ctts) { this.ctts = ctts; }
		public int getFrameType() { return frameType; }
		public void setFrameType(int frameType) { this.frameType = frameType; }
		public void setType(int type) { }
		public PacketFragmentList getFragmentList() { return null; }
		public void setFragmentList(PacketFragmentList fragmentList) { }
	}

	@Test
	public void fragmentHeadersAndRunReadBack()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
		packets.add(new Sample(0, 2, 500, 1));
		packets.add(new Sample(40, 0, 120, 2));
		packets.add(new Sample(80, 1, 130, 3));
		media.packets = packets;
		media.lastTimecode = 120;
		media.sequenceNumber = 7;

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		byte[] buf = new byte[1024];
		// Each writer returns the offset just past its atom, which is where the next one starts.
		// The final offset is the total length, used to trim buf.
		int offset = MP4FragmentWriter.writeAtomMFHD(buf, 0, context, media);
		offset = MP4FragmentWriter.writeAtomTRUN(buf, offset, context, media);
		offset = MP4FragmentWriter.writeAtomSDTP(buf, offset, context, media);
		byte[] bytes = new byte[offset];
		System.arraycopy(buf, 0, bytes, 0, offset);

		List<IAtom> atoms = new AtomBytesToTree().bytesToAtoms(bytes).getAtoms();
		assertEquals(3, atoms.size());

		assertEquals(7, AtomDetailParser.parseMfhdAtom(atoms.get(0)).sequence);

		TrunData trun = AtomDetailParser.parseTrunAtom(atoms.get(1));
		// The trun flags 0xB00 say each record carries a sample duration (0x100), a size (0x200)
		// and a composition time offset (0x800).
		assertEquals(0xB00, trun.flags);
		assertEquals(3, trun.records.size());
		// Timecodes come back scaled by 10000. The 40 ms between the first two packets reads as
		// 400000, and the third packet's CTTS of 1 reads as 10000.
		assertEquals(400000, trun.records.get(0).duration);
		assertEquals(120, trun.records.get(1).size);
		assertEquals(10000, trun.records.get(2).ctts);

		SdtpData sdtp = AtomDetailParser.parseSdtpAtom(atoms.get(2));
		// Frame type 1 gives one dependency byte, and types 2 and 3 share another.
		assertArrayEquals(new byte[]{0x24, 0x14, 0x14}, sdtp.data);
	}

	@Test
	public void tfhdOptionalFieldsFollowItsFlags()
	{
		Atom tfhd = new Atom("tfhd");
		// version 0, flags: base data offset (0x01) and default sample flags (0x20); track 2
		tfhd.setData(new byte[]{0, 0, 0, 0x21, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0x10, 0, 0x01, 0x01, 0, 0});
		TfhdData data = AtomDetailParser.parseTfhdAtom(tfhd);
		assertEquals(2, data.trackId);
		assertEquals(0x1000, data.baseDataOffset);
		assertEquals(0x01010000, data.defaultSampleFlags);
		// A field left out by the flags reads back as -1.
		assertEquals(-1, data.defaultSampleSize);
	}

	@Test
	public void treeWritesBackToTheSameBytes()
	{
		// Two sibling atoms: a 12-byte atom with a 4-byte payload, then an empty 8-byte atom. The
		// root's length is their sum, 20.
		byte[] bytes = {0, 0, 0, 12, 'a', 'b', 'c', 'd', 1, 2, 3, 4, 0, 0, 0, 8, 'e', 'f', 'g', 'h'};
		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		assertEquals(2, root.getAtoms().size());
		assertEquals(20, root.getAtomLength());
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(root));
	}
}
