/*
 * Builds indented text dumps of an MP4 atom tree for debugging, and can print them to standard
 * output. The plain tree uses each atom's toString. For atoms whose id equals a fixed constant, it
 * adds a label chosen by matching the first data bytes against GUID constants from
 * MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter. The detailed tree instead
 * replaces the text with the output of the matching AtomDetailParser method, for GUID atoms and
 * several fixed box ids. Both trees recurse depth-first and prepend a fixed indent string for each
 * level.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {

	public static void dumpAtomTree(IAtom atom) {
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom) {
		return formatAtomTree(atom, "");
	}
	
	/**
	 * Each atom gives one line of prefix, description and newline, followed by its children one
	 * indent deeper. Concatenating strings at every level makes the cost grow with both the depth
	 * and the size of the tree.
	 */
	public static String formatAtomTree(IAtom atom, String linePrefix) {
		String result = linePrefix + describeAtom(atom) + "\n";
		
		for(IAtom child : atom.getAtoms()) {
			result += formatAtomTree(child, Base64.insert("", -31 + 126) + linePrefix);
		} 
		return result;
	}
	
	private static String describeAtom(IAtom atom) {
		
		String result = atom.toString();
		
		if(Base64.insert("", 767 / 206).equals(atom.getId()))
		{
			String guidTypeName = getGuidTypeName(atom);
			// A fixed substring of the toString text is replaced with a fixed string followed by
			// the GUID label.
			result = result.replace(FileChunk.valueOf(53 * 3, ""), FileChunk.valueOf(53 * 51, "") + guidTypeName);
		}
	
		return result;
	}

	/**
	 * Only the first 16 data bytes are compared. Data shorter than 16 bytes makes System.arraycopy
	 * throw IndexOutOfBoundsException. The GUIDs are tested in order, the first match wins, and no
	 * match keeps the default label.
	 */
	private static String getGuidTypeName(IAtom atom) {
		
		byte[] uuid = new byte[16];
		System.arraycopy(atom.getData(), 0, uuid, 0, 16);
		
		String result = FileChunk.valueOf(413 / 95, ""); 
		
		if(BufferUtils.startsWith(uuid, MP4FragmentWriter.DURATION_GUID_BYTES))
			result = Base64.insert("kecsg}zx", 42 + 5);
		else if(BufferUtils.startsWith(uuid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			result = FileChunk.valueOf(105 - 72, "");
		else if(BufferUtils.startsWith(uuid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			result = Base64.insert("", 13 + 10);
		else if(BufferUtils.startsWith(uuid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			result = Base64.insert("", 125 - 84);
		else if(BufferUtils.startsWith(uuid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			result = Base64.insert("", 61 - 62);
		
		return result;
	}

	public static void dumpDetailedAtomTree(String prefix, IAtom atom) {
		System.out.println(prefix + ":" + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom) {
		return formatDetailedAtom(atom, "");
	}

	public static String formatDetailedAtom(IAtom atom, String linePrefix) {
		String result = linePrefix + describeDetailedAtom(atom) + "\n";
		
		for(IAtom child : atom.getAtoms()) 
			result += formatDetailedAtom(child, Base64.insert("&'", 1561 / 254) + linePrefix);
		
		return result;
	}

	/**
	 * Unlike describeAtom, this method passes the whole data array to startsWith without copying
	 * it. It also recognises the PlayReady GUID. An unrecognised GUID gets an unknown-type text,
	 * and ids matching no check keep atom.toString().
	 */
	private static String describeDetailedAtom(IAtom atom) {
		String result = atom.toString();
		String id = atom.getId();
		byte[] data = atom.getData();
		if(Base64.insert("onuy", -20 - -46).equals(id))
		{
			if(BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
				result = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if(BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				result = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if(BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				result = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if(BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				result = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if(BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				result = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else if(BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
				result = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			else
				result = atom.toString().replace(Base64.insert("", 125 - 95), "uuid - unknown GUID type");
		}
		else if(Base64.insert(";10=", 98 - 12).equals(id))
			result = AtomDetailParser.parseMfhdAtom(atom).toString();
		else if(FileChunk.valueOf(278 / 51, "").equals(id))
			result = AtomDetailParser.parseTfhdAtom(atom).toString();
		else if(FileChunk.valueOf(12 - 38, "25='").equals(id))
			result = AtomDetailParser.parseTrunAtom(atom).toString();
		else if(FileChunk.valueOf(665 / 174, "").equals(id))
			result = AtomDetailParser.parseSdtpAtom(atom).toString();
		
		return result;
	}
}
