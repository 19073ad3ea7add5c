/*
 * Computes byte sizes for, and serializes, ISO MP4 atoms into a caller-supplied byte array: the
 * moof/traf fragment atoms, the moov/trak sample-description tree of a DASH init file, and the
 * styp/sidx header of a DASH media segment. Each get*Size method mirrors the field layout of a
 * write* method, so a caller can size the buffer first and then write. Every writer takes an
 * offset, writes big fields forward and returns the offset just past its last byte, so calls chain
 * in output order. Single atoms reserve their 8-byte header with startAtom and fill it in with
 * stopAtom at the end; container atoms span calls by pushing their payload start on the
 * MP4FragmentWriterContext stack and popping it in the matching stop call. Writers catch every
 * exception, log it and return the offset reached so far, which can leave a partly written atom
 * behind.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and hold no per-call state; the only state carried between calls is the
 * start-offset stack inside the MP4FragmentWriterContext passed in, and sizing methods read only
 * MP4FragmentWriterMedia fields.
 */
public class MP4FragmentWriter
{	

    /**
     * Decoded once when the class initializes and copied verbatim right after the atom header by
     * writeAtomPlayReadyTrackUUID; getPlayReadySize counts 16 bytes for it, so the two agree only
     * for a 16-byte array.
     */
    public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.valueOf(1752/253,"")); 
    public static final String DURATION_GUID = "";
    /**
     * Decoded once at class initialization into a static array shared by all callers, so its
     * contents must not be modified.
     */
    public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.insert("",15*37)); // presentation start/duration times
    /**
     * Measured from the first payload byte after the 8-byte atom header; counted from the atom's
     * own first byte, the start time sits at 28 and the duration at 36 in the layout
     * writeAtomUUIDDuration produces.
     */
    public static final int DURATION_BUFFER_OFFSET_TO_START = 20; // 4 (version/flags)+16 (guid)
    public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28; // 4 (version/flags)+16 (guid)+8 (presStart)
    public static final String READ_AHEAD_GUID = "";
    /**
     * Copied right after the atom header by writeAtomUUIDReadAhead; the size formulas count 16
     * bytes for it.
     */
    public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.valueOf(53*43,"")); // read ahead list
    /**
     * 4-byte size field followed by the 4-byte type, the two fields stopAtom fills in.
     */
    public static final int ATOMHEADERSIZE = 8;
    /**
     * One version byte followed by three flag bytes, as each full-atom writer emits them.
     */
    public static final int VERSIONFLAGSSIZE = 4;
    /**
     * Used both as the GUID length in uuid atoms and, in getFragmentSize, as the total size of the
     * mfhd atom.
     */
    public static final int GUIDESIZE = 16;
    /**
     * Bit masks tested against media.trunFlags by getTRUNSize and writeAtomTRUNDASH: the
     * data-offset and first-flags bits each add one 4-byte field, while each of the four
     * per-sample bits adds a 4-byte field to every sample entry.
     */
    public static final int MP4_TRUN_DATA_OFFSET = 0x0001;
    public static final int MP4_TRUN_FIRST_FLAGS = 0x0004;
    public static final int MP4_TRUN_SAMPLE_DURATION = 0x0100;
    public static final int MP4_TRUN_SAMPLE_SIZE = 0x0200;
    public static final int MP4_TRUN_SAMPLE_FLAGS  = 0x0400;
    public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x0800;

    /**
     * Sums getSize over every packet in media.packets; an empty list gives 0, and the int sum is
     * not checked for overflow.
     */
    public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int mediaSize = 0;
		for (IMP4MediaPacket packet : media.packets)
    		mediaSize += packet.getSize();

		return mediaSize;
	}
	
    /**
     * Same as the two-argument form with the media payload included, so the result covers the
     * whole fragment including the mdat body.
     */
    public static int getFragmentSize(MP4FragmentWriterMedia media)
    {
    	return getFragmentSize(media, true);
    }
    
    
    /**
     * Adds up a moof in the fixed layout used with writeAtomTRUN (no tfdt atom, 12 bytes per trun
     * sample), then the mdat header and, when countMediaSize is true, the packet bytes. Example: 3
     * packets of 1000 bytes, no default sample flags, no uuid or PlayReady data gives
     * 8+16+8+16+52+15+8+3000 = 3123; with countMediaSize false it is 123.
     */
    public static int getFragmentSize(MP4FragmentWriterMedia media, boolean countMediaSize) // get fragment header size + media data size 
    {
    	int sz = 0;
    	int numPackets = media.packets.size();
    	int mediaSize = 0;
    	if (countMediaSize)
    	{
	    	for (IMP4MediaPacket packet : media.packets)
	    		mediaSize += packet.getSize();
    	}
    	
    	sz += ATOMHEADERSIZE; // moof
    	// GUIDESIZE is reused here because mfhd is exactly 16 bytes: 8 header, 4 version/flags and
    	// the 4-byte sequence number written by writeAtomMFHD.
    	sz += GUIDESIZE; // mfhd
    	sz += ATOMHEADERSIZE; // traf
    	// Header, version/flags and the 4-byte track ID, plus 4 more bytes when
    	// tfhdDefaultSampleFlags is non-negative, the same test writeAtomTFHD uses to decide
    	// whether to write the default-flags field.
    	sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (media.tfhdDefaultSampleFlags >= 0 ? VERSIONFLAGSSIZE : 0); // tfhd
    	// Matches writeAtomTRUN, which always writes duration, size and composition offset (4
    	// bytes each) per sample; for 3 samples this is 8+4+4+36 = 52.
    	sz += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + (12 * numPackets); // trun (sample duration, size and composition offset per sample)
    	// The 4 is version/flags; writeAtomSDTP then writes one flag byte per packet, so 3 packets
    	// give 15 bytes.
    	sz += ATOMHEADERSIZE + 4 + numPackets; // sdtp
    	// Both uuid atoms are counted only when writeUUID is set, and the read-ahead count comes
    	// from readAheadDurations.length, the same array length writeAtomUUIDReadAhead loops over.
    	if (media.writeUUID)
    	{
    		sz += GUIDESIZE + ATOMHEADERSIZE + VERSIONFLAGSSIZE + 16; // uuid for duration
    		sz += GUIDESIZE + ATOMHEADERSIZE + VERSIONFLAGSSIZE + 1 + (16 * media.readAheadDurations.length); // uuid for read ahead list
    	}
    	
    	// Adds nothing when playReadySampleData is null.
    	sz += getPlayReadySize(media.playReadySampleData);
    	// The mdat header is always counted; only its payload depends on countMediaSize.
    	sz += ATOMHEADERSIZE + mediaSize; // mdat
    	
		return sz;
    }

	/**
	 * Sizes a DASH init file: ftyp plus a moov holding mvhd, iods, an mvex with one trex per
	 * track, and one trak per track whose sample tables are empty. At least one argument must be
	 * non-null, because getFTYPSize dereferences the chosen first media directly.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		int atomSize = 0;
		MP4FragmentWriterMedia firstMedia = null;
		List<MP4FragmentWriterMedia> lstMedia = new ArrayList<MP4FragmentWriterMedia>();
		// Video is added before audio, so trex and trak entries are counted in video-then-audio
		// order and the file-level atoms come from the video media when both are present.
		if (videoMedia != null)
		{
			firstMedia = videoMedia;
			lstMedia.add(videoMedia);
		}
		if (audioMedia != null)
		{
			if (firstMedia == null)
				firstMedia = audioMedia;
			lstMedia.add(audioMedia);
		}
		
		// ftyp, mvhd and iods are counted once from the first media only, while trex and trak are
		// counted per track.
		atomSize += getFTYPSize(firstMedia); // ftyp
		
		atomSize += 8; // moov start
		atomSize += getMVHDSize(firstMedia); // mvhd
		atomSize += getIODSSize(firstMedia); // iods
			
		atomSize += 8; // mvex start
		for (MP4FragmentWriterMedia media : lstMedia)
			atomSize += getTREXSize(media); // trex
		
		// Each trak nests tkhd, mdia, mdhd, hdlr, minf, the media header, dinf/dref and an stbl
		// whose four sample tables carry a zero entry count, each container adding its own 8-byte
		// header.
		for (MP4FragmentWriterMedia media : lstMedia)
		{
			atomSize += 8; // trak start
				atomSize += getTKHDSize(media); // tkhd
				atomSize += 8; // mdia start
					atomSize += getMDHDSize(media); // mdhd
					atomSize += getHDLRSize(media); // hdlr
					atomSize += 8; // minf start
						atomSize += getVMHDSMHDSize(media); // vmhd or smhd
						atomSize += 8; // dinf start
							atomSize += getDREFSize(media); // dref
						atomSize += 8; // stbl start
							atomSize += getSTSDSize(media); // stsd
							atomSize += getSTTSEmpty(media); // stts (empty)
							atomSize += getSTSCEmpty(media); // stsc (empty)
							atomSize += getSTSZEmpty(media); // stsz (empty)
							atomSize += getSTCOEmpty(media); // stco (empty)
		}
		
		return atomSize;
	}
	
	/**
	 * Sums the styp and the fixed 44-byte sidx that start a DASH media segment; getSTYPSize needs
	 * at least one non-null argument.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		int atomSize = 0;

		atomSize += getSTYPSize(audioMedia, videoMedia);
		atomSize += getSIDXSize(audioMedia, videoMedia);
		
		return atomSize;
	}

	/**
	 * Counts the moof for a segment that can carry both tracks: 8 moof header, 16 mfhd, then per
	 * present track a traf with tfhd, tfdt, a flag-dependent trun and optional uuid and PlayReady
	 * atoms, then only the 8-byte mdat header. Example: audio only, no default flags, trunFlags
	 * 0x0301 with 4 packets, no uuid or PlayReady data: 8+16+8+16+16+52+8 = 124.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia) // get moof header size + mdat header size 
	{
		int sz = 0;
    	sz += 8; // moof
    	sz += 16; // mfhd
    	
    	// Index 0 is audio and 1 is video, so a null track is simply skipped and the sum does not
    	// depend on how many tracks are present beyond their own sizes.
    	for(int i = 0; i < 2; i++)
    	{
    		MP4FragmentWriterMedia media = null;
    		switch (i)
    		{
    			case 0:
    				media = audioMedia;
    				break;
    			case 1:
    				media = videoMedia;
    				break;
    		}
    		if (media != null)
    		{
    	    	sz += 8; // traf
    	    	// Same 16 or 20 bytes as the tfhd line in getFragmentSize, chosen by the sign of
    	    	// tfhdDefaultSampleFlags.
    	    	sz += 8 + 4 + 4 + (media.tfhdDefaultSampleFlags >= 0 ? 4 : 0); // tfhd
    	    	sz += getTFDTSize(media); // tfdt
    	    	sz += getTRUNSize(media); // trun
    	    	if (media.writeUUID)
    	    	{
    	    		sz += 16 + 8 + 4 + 16; // uuid for duration
    	    		sz += 16 + 8 + 4 + 1 + (16 * media.readAheadDurations.length); // uuid for read ahead list
    	    	}
    	    	sz += getPlayReadySize(media.playReadySampleData);
    		}
    	}

    	sz += 8; // mdat atom header
    	
		return sz;
	}

	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize for one non-null media; the result
	 * excludes the mdat payload.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media) // get moof header size + mdat header size 
	{
		int sz = 0;
    	
    	sz += 8; // moof
    	sz += 16; // mfhd
    	sz += 8; // traf
    	sz += 8 + 4 + 4 + (media.tfhdDefaultSampleFlags >= 0 ? 4 : 0); // tfhd
    	sz += getTFDTSize(media); // tfdt
    	sz += getTRUNSize(media); // trun

    	if (media.writeUUID)
    	{
    		sz += 16 + 8 + 4 + 16; // uuid for duration
    		sz += 16 + 8 + 4 + 1 + (16 * media.readAheadDurations.length); // uuid for read ahead list
    	}
    	
    	sz += getPlayReadySize(media.playReadySampleData);
    	
    	sz += 8; // mdat atom header
    	
		return sz;
	}
    
    /**
     * Sizes the PlayReady uuid atom: 8 header, 4 version/flags, 16 GUID, 20 bytes of algorithm ID,
     * IV size and key ID when a key ID exists, 4 sample count, then getSize() bytes of sample
     * data. This equals what writeAtomPlayReadyTrackUUID writes when the key ID is 16 bytes and
     * getSize() equals the summed fragment lengths; for example, a key ID and 100 bytes of data
     * give 8+4+16+20+4+100 = 152.
     */
    public static int getPlayReadySize(PlayReadySampleData playreadySampleData)
    {
    	int sz = 0;
    	if (playreadySampleData != null)
    	{
    		int keyIDSize = 0;
    		if (playreadySampleData.getKeyId() != null)
    			keyIDSize = 20;
    			
    		sz += ATOMHEADERSIZE + 4 + 16 + keyIDSize + 4 + playreadySampleData.getSize(); // size of UUID
    	}
    	return sz;
    }
    
    // reserves room for the atom header; size and type are filled in by stopAtom
    public static int startAtom(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	// The 8 skipped bytes keep whatever the buffer held until stopAtom overwrites them, and
    	// neither buf nor writerCtx is touched here; an input offset of 100 returns 108.
    	offset += 8;
    	return offset;
    }
    
	/**
	 * Writes the header into the 8 bytes before startoffset: the size is 8 plus the bytes written
	 * since startoffset, followed by the first 4 bytes of the type string in the platform default
	 * charset, so the string must encode to at least 4 bytes. Example: startAtom at 100 returns
	 * 108, 12 payload bytes end at 120, and this call writes size 20 at 100 and the type at 104.
	 */
	public static void stopAtom(byte[] buf, int stopoffset, MP4FragmentWriterContext writerCtx, String atom, int startoffset)
    {
		int payLoadSize = (stopoffset-startoffset);
    	// Works out back to startoffset itself, so the header always lands 8 bytes before the
    	// payload start the caller passed.
    	int payloadStartPos = stopoffset-payLoadSize;
		int payloadSizePos = (payloadStartPos-ATOMHEADERSIZE);
	    BufferUtils.intToByteArray(ATOMHEADERSIZE+payLoadSize, buf, payloadSizePos, 4);
	    System.arraycopy(atom.getBytes(), 0, buf, payloadSizePos+4, 4);
    }
	
	// writes the header right before stopoffset with a payload size of skipSize
	public static void stopAtom(byte[] buf, int stopoffset, MP4FragmentWriterContext writerCtx, String atom, int startoffset, int skipSize)
    {
		// startoffset is ignored here; the size comes only from skipSize. This lets a header be
		// closed before its payload exists, for example a header reserved at 200 whose startAtom
		// returned 208 gets size 5008 for a 5000-byte payload.
		int payLoadSize = skipSize;
		int payloadSizePos = (stopoffset-ATOMHEADERSIZE);
	    BufferUtils.intToByteArray(ATOMHEADERSIZE+payLoadSize, buf, payloadSizePos, 4);
	    System.arraycopy(atom.getBytes(), 0, buf, payloadSizePos+4, 4);
    }
    
    
    /**
     * Opens a container that spans several writer calls: the payload start is pushed on writerCtx,
     * and the next stop call pops it. Starts and stops must nest in last-in-first-out order,
     * because a stop call closes whatever start was pushed last regardless of which method pushed
     * it.
     */
    public static int writeStartMOOF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    /**
     * Pops the start pushed by the most recent unmatched start call; the header type comes from
     * this call, not from the start call.
     */
    public static int writeStopMOOF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, Base64.insert("",822/118), writerCtx.popStartLoc());
    	return offset;
    }

    public static int writeStartMOOV(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    public static int writeStopMOOV(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, FileChunk.valueOf(15*39,""), writerCtx.popStartLoc());
    	return offset;
    }

    public static int writeStartTRAK(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    public static int writeStopTRAK(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, FileChunk.valueOf(1031/163,""), writerCtx.popStartLoc());
    	return offset;
    }
    
    /**
     * Pairs with either writeStopMDAT overload, depending on whether the media bytes are already
     * in the buffer when the atom is closed.
     */
    public static int writeStartMDAT(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    public static int writeStopMDIA(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, FileChunk.valueOf(840/142,""), writerCtx.popStartLoc());
    	return offset;
    }

    public static int writeStartMDIA(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    public static int writeStopMVEX(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, FileChunk.valueOf(-10-24,""), writerCtx.popStartLoc());
    	return offset;
    }

    public static int writeStartMVEX(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    public static int writeStopMINF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, FileChunk.valueOf(13*63,""), writerCtx.popStartLoc());
    	return offset;
    }

    public static int writeStartMINF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    public static int writeStopDINF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, Base64.insert("",27*45), writerCtx.popStartLoc());
    	return offset;
    }

    public static int writeStartSTBL(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    public static int writeStopSTBL(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, FileChunk.valueOf(84-70,""), writerCtx.popStartLoc());
    	return offset;
    }
    
    public static int writeStartDINF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }
    
    /**
     * Used when the media payload has already been copied in, so the size is derived from the
     * distance between the popped start and offset.
     */
    public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, FileChunk.valueOf(33-29,""), writerCtx.popStartLoc());
    	return offset;
    }
    
    /**
     * Used directly after writeStartMDAT, before the media is copied: offset is the position just
     * past the reserved header and mediaSize gives the payload length. The start location is still
     * popped so the stack stays balanced even though stopAtom ignores it.
     */
    public static int writeStopMDAT(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, int mediaSize)
    {
    	stopAtom(buf, offset, writerCtx, Base64.insert("",-6 - -25), writerCtx.popStartLoc(), mediaSize);
    	return offset;
    }
    
    public static int writeStartTRAF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	offset = startAtom(buf, offset, writerCtx);
    	writerCtx.pushStartLoc(offset);
    	return offset;
    }

    public static int writeStopTRAF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx)
    {
    	stopAtom(buf, offset, writerCtx, FileChunk.valueOf(15*11,""), writerCtx.popStartLoc());
    	return offset;
    }

	/**
	 * Uses the audio media's brands when present, otherwise the video media's, so both null
	 * throws. The 12 covers the 8-byte header and the 4-byte major brand version; brand strings
	 * add their default-charset byte lengths, e.g. a 4-byte major brand and two 4-byte compatible
	 * brands give 24.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		int atomSize = 12; // atom header + major brand version
		MP4FragmentWriterMedia media = audioMedia;
		if (media == null)
			media = videoMedia;
		
		atomSize += media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
			atomSize += media.compatibleBrands[i].getBytes().length;		
		return atomSize;
	}
	
	/**
	 * Writes major brand, 4-byte major brand version and each compatible brand in array order,
	 * picking the media the same way getSTYPSize does so the written size equals that estimate.
	 */
	public static int writeAtomSTYP(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
			MP4FragmentWriterMedia media = audioMedia;
			if (media == null)
				media = videoMedia;

		    // Brands are copied at their full encoded length without padding, so any brand not 4
		    // bytes long shifts every following field.
		    byte []tempBuf = media.majorBrand.getBytes();
		    System.arraycopy(tempBuf, 0, buf, offset, tempBuf.length);
		    offset += tempBuf.length;
		    
		    BufferUtils.intToByteArray(media.majorBrandVersion, buf, offset, 4);
		    offset += 4;	    
		    
			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
			    tempBuf = media.compatibleBrands[i].getBytes();
			    System.arraycopy(tempBuf, 0, buf, offset, tempBuf.length);
			    offset += tempBuf.length;
			}
			
			stopAtom(buf, offset, writerCtx, FileChunk.valueOf(25+11,""), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(1353/199,"")+e.toString());
		}
		
		return offset;
	}

	
	/**
	 * Same layout as getSTYPSize, but for the one given media, which must be non-null.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int atomSize = 12; // atom header + major brand version
		
		atomSize += media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
			atomSize += media.compatibleBrands[i].getBytes().length;
		
		return atomSize;
	}
	/**
	 * Writes the same field sequence as writeAtomSTYP from a single media; only the atom type
	 * differs.
	 */
	public static int writeAtomFTYP(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    byte []tempBuf = media.majorBrand.getBytes();
		    System.arraycopy(tempBuf, 0, buf, offset, tempBuf.length);
		    offset += tempBuf.length;
		    
		    BufferUtils.intToByteArray(media.majorBrandVersion, buf, offset, 4);
		    offset += 4;	    
		    
			for (int i = 0; i < media.compatibleBrands.length; i++)
			{
			    tempBuf = media.compatibleBrands[i].getBytes();
			    System.arraycopy(tempBuf, 0, buf, offset, tempBuf.length);
			    offset += tempBuf.length;
			}
			
			stopAtom(buf, offset, writerCtx, Base64.insert("",37*49), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(688/135,"")+e.toString());
		}
		
		return offset;
	}

	/**
	 * Constant because writeAtomSIDX always writes version 0 with exactly one reference: 8 header,
	 * 4 version/flags, 4 reference ID, 4 timescale, 4 earliest time, 4 first offset, 2 reserved, 2
	 * count, 4 size, 4 duration, 4 SAP field.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		return 44;
	}
	
	/**
	 * Reference ID, timescale, first offset and subsegment duration come from the audio media when
	 * present, otherwise the video media; the segment size and earliest time combine both tracks.
	 * Nothing after the reserved header is written when both arguments are null.
	 */
	public static int writeAtomSIDX(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia, int fragmentAndMediaSize)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
			MP4FragmentWriterMedia media = audioMedia;
			if (media == null)
				media = videoMedia;
			
			if (media != null)
			{
			    buf[offset] = 0; // version
			    offset += 1;

			    BufferUtils.intToByteArray(0, buf, offset, 3); // flags
				offset += 3;
				    
				BufferUtils.intToByteArray(media.sidxReferenceId, buf, offset, 4); // referenceID
			    offset += 4;	    
			    
			    BufferUtils.longToByteArray(media.timescale, buf, offset, 4); // timescale
			    offset += 4;	    
			    
				// Starts at Long.MAX_VALUE so the smaller startTimecode of the present tracks
				// wins; with audio at 9000 and video at 9003 the field gets 9000.
				long minCreateTime = Long.MAX_VALUE;
			    // The referenced size is the caller's fragment header size plus each present
			    // track's mediaSize, e.g. 124 + 50000 + 8000 = 58124.
			    int segmentSize = fragmentAndMediaSize;
				if (audioMedia != null)
				{
					segmentSize += audioMedia.mediaSize;
					if (audioMedia.startTimecode < minCreateTime)
						minCreateTime = audioMedia.startTimecode;
				}
				if (videoMedia != null)
				{
	    			segmentSize += videoMedia.mediaSize;
					if (videoMedia.startTimecode < minCreateTime)
						minCreateTime = videoMedia.startTimecode;
				}

				BufferUtils.longToByteArray(minCreateTime, buf, offset, 4); // earliest presentation time
			    offset += 4;	    

				BufferUtils.longToByteArray(media.sidxFirstOffset, buf, offset, 4); // first offset
			    offset += 4;	    
			    
			    BufferUtils.intToByteArray(0, buf, offset, 2); // reserved
			    offset += 2;	    

			    BufferUtils.intToByteArray(1, buf, offset, 2); // reference count
			    offset += 2;	    
			    
			    BufferUtils.intToByteArray(segmentSize, buf, offset, 4); // segment size
			    offset += 4;	    

			    BufferUtils.longToByteArray(media.duration, buf, offset, 4); // subsegment duration
			    offset += 4;	    

			    // Only the top bit of the last field is set, and only when a video track is
			    // present; audio-only segments write 0.
			    long sidxFlags = 0; // SAP type 0 or 1
				if (videoMedia != null)
					sidxFlags = 0x80000000L;
				
			    BufferUtils.longToByteArray(sidxFlags, buf, offset, 4); // SAP + start time
			    offset += 4;	    

			    stopAtom(buf, offset, writerCtx, FileChunk.valueOf(700/113,""), payloadstartoffset);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(77+25,"")+e.toString());
		}
		
		return offset;
	}

	/**
	 * Version 0, zero flags and the 4-byte sequenceNumber, 16 bytes in all as getFragmentSize
	 * expects.
	 */
	public static int writeAtomMFHD(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = 0; // version
		    offset += 1;

		    BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
			    
			BufferUtils.intToByteArray(media.sequenceNumber, buf, offset, 4); // seq num
		    offset += 4;	    
			
			stopAtom(buf, offset, writerCtx, Base64.insert("",46 - -4), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",35*57)+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Flag 0x20 and the extra 4-byte field are both driven by tfhdDefaultSampleFlags >= 0, so a
	 * negative value means the field is absent rather than being written.
	 */
	public static int writeAtomTFHD(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = 0; // version
		    offset += 1;

		    int flags = 0;
			if (media.tfhdDefaultSampleFlags >= 0)
				flags |= 0x20; // default sample flags present
			BufferUtils.intToByteArray(flags, buf, offset, 3); // flags
			offset += 3;
			    
			BufferUtils.intToByteArray(media.trackId, buf, offset, 4); // track ID
		    offset += 4;	    
			
		    if (media.tfhdDefaultSampleFlags >= 0)
		      {
		    	BufferUtils.longToByteArray(media.tfhdDefaultSampleFlags, buf, offset, 4); // write default sample flags
		    	offset += 4;
		      }

			
			stopAtom(buf, offset, writerCtx, Base64.insert("",49*53), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",73+26)+e.toString());
		}
		
		return offset;
	}

	/**
	 * Empty sample tables are used because sample data lives in the fragments; each is a version-0
	 * full atom with a zero entry count, 16 bytes in all.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; // header + version/flags + 4 count
	}
	/**
	 * Writes version 0, zero flags and a zero entry count, matching getSTTSEmpty;
	 * writeAtomSTSCEmpty and writeAtomSTCOEmpty write the same three fields under their own types.
	 */
	public static int writeAtomSTTSEmpty(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

		    BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
			    
			BufferUtils.intToByteArray(0, buf, offset, 4); // count
		    offset += 4;	    
			
			stopAtom(buf, offset, writerCtx, FileChunk.valueOf(77-60,""), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",409/81)+e.toString());
		}
		
		return offset;
	}
	
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; // header + version/flags + 4 count
	}
	public static int writeAtomSTSCEmpty(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

		    BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
			    
			BufferUtils.intToByteArray(0, buf, offset, 4); // count
		    offset += 4;	    
			
			stopAtom(buf, offset, writerCtx, Base64.insert("",29*3), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",106-25)+e.toString());
		}
		
		return offset;
	}

	/**
	 * One more 4-byte field than the other empty tables because stsz carries a default sample size
	 * before the count, 20 bytes in all.
	 */
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+8; // header + version/flags + 4 sample size + 4 count
	}
	/**
	 * Writes a zero default sample size and a zero count after version/flags.
	 */
	public static int writeAtomSTSZEmpty(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

		    BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
			    
			BufferUtils.intToByteArray(0, buf, offset, 4); // sample size
		    offset += 4;	    
			
		    BufferUtils.intToByteArray(0, buf, offset, 4); // count
		    offset += 4;	    
			
			stopAtom(buf, offset, writerCtx, Base64.insert("",355/55), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(29*43,"")+e.toString());
		}
		
		return offset;
	}

	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; // header + version/flags + 4 count
	}
	public static int writeAtomSTCOEmpty(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

		    BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
			    
			BufferUtils.intToByteArray(0, buf, offset, 4); // count
		    offset += 4;	    
			
			stopAtom(buf, offset, writerCtx, FileChunk.valueOf(43*7,""), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",-29+30)+e.toString());
		}
		
		return offset;
	}


	/**
	 * For this fixed descriptor length of 7, getDescriptorHeaderSize returns 2, so the atom is
	 * 8+4+2+5+2 = 21 bytes.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		// header + version/flags + descriptor id/flags (2) + 5 profile indications + descriptor header
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE + 2 + 5 + getDescriptorHeaderSize(16, 7);
	}
	
	/**
	 * Writes an initial object descriptor: a tag-16 descriptor header of length 7, a 2-byte
	 * ID/flags word, then five profile bytes. The audio and video profile bytes depend on whether
	 * each track is present, the other three are fixed.
	 */
	public static int writeAtomIODS(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

		    BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
			// The length 7 passed here is the 2-byte ID word plus the five profile bytes written
			// after it.
			offset = writeDescriptorHeader(buf, offset, 16, 7);

			BufferUtils.intToByteArray(0x004F, buf, offset, 2); // object descriptor id (1) + flags
		    offset += 2;	    

		    buf[offset] = (byte)255; // object descriptor profile indication 255 = no profile
		    offset += 1;
			
		    buf[offset] = (byte)255; // scene profile indication 255 = no profile
		    offset += 1;
			
		    buf[offset] = (byte)(audioMedia != null ? 254 : 255); // audio profile indication 255 = no profile
		    offset += 1;
		    
		    buf[offset] = (byte)(videoMedia != null ? 254 : 255); // video profile indication 255 = no profile
		    offset += 1;
		    	    
		    buf[offset] = (byte)255; // graphics profile indication 255 = no profile
		    offset += 1;
			
			stopAtom(buf, offset, writerCtx, Base64.insert("",1088/226), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",45-20)+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * 8 header, 4 version/flags and five 4-byte fields, 32 bytes.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+20; // track ID + default sample description index + default duration + default size + default flags
	}

	/**
	 * Writes one track-extends entry per track, giving the track ID and defaults of 1 for sample
	 * description index, duration and size.
	 */
	public static int writeAtomTREX(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
		    
			BufferUtils.intToByteArray(media.trackId, buf, offset, 4); // track id
		    offset += 4;  
		    
		    BufferUtils.intToByteArray(1, buf, offset, 4); // default sample description index
		    offset += 4;  

		    BufferUtils.intToByteArray(1, buf, offset, 4); // default sample duration
		    offset += 4;  

		    BufferUtils.intToByteArray(1, buf, offset, 4); // default sample size
		    offset += 4;  

		    // Track type 9 gets default sample flags 0; every other type gets 0x00010000.
		    BufferUtils.intToByteArray((media.trackType == 9) ? 0 : 0x00010000, buf, offset, 4); // default sample flags (0 for video)
		    offset += 4;  

			stopAtom(buf, offset, writerCtx, Base64.insert("",7*13), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(76+42,"")+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Starts from header, version/flags and sample count, then adds 4 bytes per optional field set
	 * in trunFlags. Example: flags 0x0301 and 4 packets give 16 + 4 + 16 + 16 = 52; flags 0 give
	 * 16 regardless of packet count.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int sz = ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
		int trunFlags = media.trunFlags;
		if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET) // data offset present
			sz +=4; 
		if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS) // first sample flags present
			sz +=4; 
		
		int numPackets = media.packets.size();
		if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION) // sample duration present
			sz += 4*numPackets; 
		if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE) // sample size present
			sz += 4*numPackets; 
		if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS) // sample flags present
			sz += 4*numPackets; 
		if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET) // sample time offset present
			sz += 4*numPackets;

		return sz;
	}

	
    /**
     * Version 0 uses 4-byte times and duration, any higher version 8-byte ones, so the atom is 108
     * bytes for version 0 and 120 otherwise; the 36 is the nine-entry matrix and the 24 the six
     * pre-defined words.
     */
    public static int getMVHDSize(MP4FragmentWriterMedia media)
    {
    	// header + version/flags + create/modify times + timescale + duration + rate + volume + reserved + matrix + pre defined + next track id
    	return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (media.mvhdVersion > 0 ? 16 : 8) + 4 + (media.mvhdVersion > 0 ? 8 : 4) + 4 + 2 + 2 + 4 + 4 + 36 + 24
    			+ 4;
  	}

    /**
     * Every field is read from the media passed as audioMedia, whatever its track type, and
     * nextTrackID is written last. Creation time is also written as modification time, at the
     * width chosen by mvhdVersion, so the output length matches getMVHDSize.
     */
    public static int writeAtomMVHD(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia audioMedia, int nextTrackID)
    {
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)audioMedia.mvhdVersion; // version
		    offset += 1;

			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
		    
			if (audioMedia.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(audioMedia.createTime, buf, offset, 8); // create time
				offset += 8;
			    BufferUtils.longToByteArray(audioMedia.createTime, buf, offset, 8); // modified time
			    offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(audioMedia.createTime, buf, offset, 4); // create time
				offset += 4;
			    BufferUtils.longToByteArray(audioMedia.createTime, buf, offset, 4); // modified time
			    offset += 4;
			}
			
		    BufferUtils.longToByteArray(audioMedia.timescale, buf, offset, 4); // timescale
		    offset += 4;

			if (audioMedia.mvhdVersion > 0)
			{
			    BufferUtils.longToByteArray(audioMedia.duration, buf, offset, 8); // duration
			    offset += 8;
			}
			else
			{
			    BufferUtils.longToByteArray(audioMedia.duration, buf, offset, 4); // duration
			    offset += 4;
			}

			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // nominal rate (1 = normal rate)
		    offset += 4;

			BufferUtils.longToByteArray(0x0100, buf, offset, 2); // volume = always nominal
		    offset += 2;

			BufferUtils.longToByteArray(0, buf, offset, 2); // reserved
		    offset += 2;

			BufferUtils.longToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // nominal m matrix (1 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // nominal m matrix (1 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0x40000000, buf, offset, 4); // nominal m matrix (1 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // pre defined
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // pre defined
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // pre defined
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // pre defined
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // pre defined
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // pre defined
		    offset += 4;
		    
		    BufferUtils.longToByteArray(nextTrackID, buf, offset, 4); // next track id
		    offset += 4;

			stopAtom(buf, offset, writerCtx, Base64.insert("",29*37), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",17-15)+e.toString());
		}
		
		return offset;
    }
    
    /**
     * Version 0 uses 4-byte times and duration, higher versions 8-byte ones, giving 92 or 104
     * bytes; the 36 is the matrix and the final two 4-byte fields are width and height.
     */
    public static int getTKHDSize(MP4FragmentWriterMedia media)
    {
    	// header + version/flags + create/modify times + track id + reserved + duration + reserved + layer + volume/alternate group + matrix + width + height
    	return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (media.tkhdVersion > 0 ? 16 : 8) + 4 + 4 + (media.tkhdVersion > 0 ? 8 : 4) + 4 + 4 + 4 + 2 + 2 + 36
    			+ 4 + 4;
  	}

	public static int writeAtomTKHD(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		
		try
		{
			int payloadstartoffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)media.tkhdVersion; // version
		    offset += 1;

		    // Tracks of type 8 or 9 get flags 0x07; any other type gets only bit 0.
		    int tkhdflags = 1; // track enabled
		    
		    if (media.trackType == 9 || media.trackType == 8) // video or audio
		    	tkhdflags |= 0x06; // in movie + in preview
			BufferUtils.intToByteArray(tkhdflags, buf, offset, 3); // flags
			offset += 3;
		    
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buf, offset, 8); // create time
				offset += 8;
			    BufferUtils.longToByteArray(media.createTime, buf, offset, 8); // modified time
			    offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buf, offset, 4); // create time
				offset += 4;
			    BufferUtils.longToByteArray(media.createTime, buf, offset, 4); // modified time
			    offset += 4;
			}
			
		    BufferUtils.longToByteArray(media.trackId, buf, offset, 4); // track id
		    offset += 4;

		    BufferUtils.longToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

			if (media.tkhdVersion > 0)
			{
			    BufferUtils.longToByteArray(media.trackDuration, buf, offset, 8); // duration
			    offset += 8;
			}
			else
			{
			    BufferUtils.longToByteArray(media.trackDuration, buf, offset, 4); // duration
			    offset += 4;
			}

			BufferUtils.longToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

			// The value 256 is written for every track type, video included.
			BufferUtils.longToByteArray(256, buf, offset, 2); // volume
		    offset += 2;

			BufferUtils.longToByteArray(0, buf, offset, 2); // reserved
		    offset += 2;

			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // nominal m matrix (1 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0x00010000, buf, offset, 4); // nominal m matrix (1 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0, buf, offset, 4); // nominal m matrix (0 = normal)
		    offset += 4;

			BufferUtils.longToByteArray(0x40000000, buf, offset, 4); // nominal m matrix (1 = normal)
		    offset += 4;

			
			// Width and height go out as 16.16 fixed-point, so a 1280-pixel width is written as
			// 1280 << 16 = 0x05000000; non-video tracks get 0.
			if (media.trackType == 9) // video
			{
				BufferUtils.longToByteArray(media.trackWidth << 16, buf, offset, 4); // video width
			    offset += 4;
				BufferUtils.longToByteArray(media.trackHeight << 16, buf, offset, 4); // video height
			    offset += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, buf, offset, 4); // zero width for non-video tracks
			    offset += 4;
				BufferUtils.longToByteArray(0, buf, offset, 4); // zero height for non-video tracks
			    offset += 4;
			}
			stopAtom(buf, offset, writerCtx, Base64.insert("",71-37), payloadstartoffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(538/85,"")+e.toString());
		}
		
		return offset;
	}

    /**
     * Version 0 gives 32 bytes and higher versions 44; unlike mvhd this atom reads trackTimescale
     * and trackDuration.
     */
    public static int getMDHDSize(MP4FragmentWriterMedia media)
    {
    	// header + version/flags + create/modify times + timescale + duration + language + reserved
    	return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (media.mdhdVersion > 0 ? 16 : 8) + 4 + (media.mdhdVersion > 0 ? 8 : 4) + 2 + 2;
  	}
    
	/**
	 * Field widths follow mdhdVersion the same way getMDHDSize does, and the language word is a
	 * fixed constant for every track.
	 */
	public static int writeAtomMDHD(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)media.mdhdVersion; // version
		    offset += 1;

			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
		    
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime, buf, offset, 8); // create time
				offset += 8;
			    BufferUtils.longToByteArray(media.createTime, buf, offset, 8); // modified time
			    offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime, buf, offset, 4); // create time
				offset += 4;
			    BufferUtils.longToByteArray(media.createTime, buf, offset, 4); // modified time
			    offset += 4;
			}
			
		    BufferUtils.longToByteArray(media.trackTimescale, buf, offset, 4); // timescale
		    offset += 4;

			if (media.mdhdVersion > 0)
			{
			    BufferUtils.longToByteArray(media.trackDuration, buf, offset, 8); // duration
			    offset += 8;
			}
			else
			{
			    BufferUtils.longToByteArray(media.trackDuration, buf, offset, 4); // duration
			    offset += 4;
			}

			BufferUtils.longToByteArray(0x15c7, buf, offset, 2); // language
		    offset += 2;

			BufferUtils.longToByteArray(0, buf, offset, 2); // reserved
		    offset += 2;

			stopAtom(buf, offset, writerCtx, Base64.insert("",7-17), payloadStartOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(722/223,"")+e.toString());
		}
		
		return offset;
	}
    
    
    /**
     * The 32 fixed bytes are 8 header, 4 version/flags, 4 pre-defined, 4 handler type and 12
     * reserved, followed by componentName's default-charset bytes and a terminating zero.
     */
    public static int getHDLRSize(MP4FragmentWriterMedia media)
    {
    	return 32 + (media.componentName.getBytes().length+1); // fixed fields + name with 0 terminator
  	}
    
	public static int writeAtomHDLR(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
		    
			BufferUtils.intToByteArray(0, buf, offset, 4); // pre defined
			offset += 4;

		    // The handler type string depends only on trackType, with 8 and 9 having their own
		    // strings and everything else sharing one; the size estimate assumes it is 4 bytes.
		    byte[] buf2 = null;
		    switch (media.trackType)
		    {
		    	case 8: // audio
		    		buf2 = Base64.insert("",7*25).getBytes();
		    		break;
		    	case 9: // video
		    		buf2 = FileChunk.valueOf(51*61,"").getBytes();
		    		break;
				default:
					buf2 = Base64.insert("",84-81).getBytes();
		    }
		    System.arraycopy(buf2, 0, buf, offset, buf2.length);
		    offset += buf2.length;
		    
		    BufferUtils.intToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

		    BufferUtils.intToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

		    BufferUtils.intToByteArray(0, buf, offset, 4); // reserved
		    offset += 4;

		    // The name has no length prefix; the trailing zero byte marks its end, which is why
		    // the size adds one.
		    buf2 = media.componentName.getBytes();
		    System.arraycopy(buf2, 0, buf, offset, buf2.length);
		    offset += buf2.length;
		    buf[offset] = (byte)0; // name 0 terminator
			offset += 1;

			stopAtom(buf, offset, writerCtx, FileChunk.valueOf(23+80,""), payloadStartOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(55*23,"")+e.toString());
		}
		
		return offset;
	}

    
    /**
     * The 12 is header plus version/flags; type 9 adds 8 bytes and type 8 adds 4, while other
     * types add nothing.
     */
    public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
    {
    	int sz = 12;
    	if (media.trackType == 9) // video
    	{
    		sz += 8; // graphics mode + color
    	}
    	else if (media.trackType == 8) // audio
    	{
    		sz += 4; // balance + reserved
    	}
    	return sz;
  	}
    
	/**
	 * Type 8 gets a 4-byte balance/reserved body under the sound header type; every other type
	 * takes the video branch with four 2-byte zeros. Both branches write flags 1.
	 */
	public static int writeAtomVMHDSMHD(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			BufferUtils.intToByteArray(1, buf, offset, 3); // flags
			offset += 3;
		    
			if (media.trackType == 8) // smhd
			{
				BufferUtils.intToByteArray(0, buf, offset, 2); // balance
				offset += 2;
			    BufferUtils.intToByteArray(0, buf, offset, 2); // reserved
			    offset += 2;
				
			    stopAtom(buf, offset, writerCtx, Base64.insert("",-29-36), payloadStartOffset);
			}
			else // vmhd
			{
				BufferUtils.intToByteArray(0, buf, offset, 2); // graphics mode
				offset += 2;
			    BufferUtils.intToByteArray(0, buf, offset, 2); // red
			    offset += 2;
			    BufferUtils.intToByteArray(0, buf, offset, 2); // green
			    offset += 2;
			    BufferUtils.intToByteArray(0, buf, offset, 2); // blue
			    offset += 2;
				
			    stopAtom(buf, offset, writerCtx, Base64.insert("",667/105), payloadStartOffset);			
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",1306/196)+e.toString());
		}
		
		return offset;
	}

	/**
	 * 8 header, 4 version/flags, 2 balance and 2 reserved.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
    {
    	return 16;
  	}
	
	public static int writeAtomSMHD(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
		    
				BufferUtils.intToByteArray(0, buf, offset, 2); // balance
				offset += 2;
			    BufferUtils.intToByteArray(0, buf, offset, 2); // reserved
			    offset += 2;
				
			    stopAtom(buf, offset, writerCtx, FileChunk.valueOf(1228/218,""), payloadStartOffset);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(-26-39,"")+e.toString());
		}
		
		return offset;
	}
	

	/**
	 * 8 header, 4 version/flags and 4 entry count, plus one 12-byte entry made of its own header
	 * and version/flags.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
    {
		return 28; // dref with one self contained entry
    }

	/**
	 * Nests the single entry by tracking its start in a local variable rather than on the
	 * writerCtx stack, so this call leaves the stack unchanged.
	 */
	public static int writeAtomDREF(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
		    
			BufferUtils.intToByteArray(1, buf, offset, 4); // one data reference
			offset += 4;
			
			int entryStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			BufferUtils.intToByteArray(1, buf, offset, 3); // flags (1 = self contained)
			offset += 3;
		    
			// Both atoms end at the same offset; the entry header is written with size 12 and the
			// outer header with size 28, each at its own position, so their order does not matter.
			stopAtom(buf, offset, writerCtx, Base64.insert("",21 - -45), entryStartOffset);
			
			stopAtom(buf, offset, writerCtx, FileChunk.valueOf(1118/204,""), payloadStartOffset);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",13+3)+e.toString());
		}
		
		return offset;
	}
	
	
	/**
	 * Returns the total descriptor size: payload plus one tag byte plus one length byte per 7-bit
	 * group of len. Example: len 200 needs two groups since 200 >> 7 is 1 and 200 >> 14 is 0,
	 * giving 200 + 2 + 1 = 203; len 0 to 127 gives len + 2.
	 */
	static int getDescriptorSize(int len)
	{
		int descrHeaderSize=1;
		while (len >> (7 * descrHeaderSize) > 0) // one more size byte per 7 bits of length
			descrHeaderSize++;

		return len + descrHeaderSize+1;
	}
	
	/**
	 * Returns the tag byte plus the length bytes, i.e. the descriptor size minus its payload: 2
	 * for lengths up to 127, 3 up to 16383. The tag argument does not affect the result.
	 */
	static int getDescriptorHeaderSize(int tag, int len)
	{
		int descrHeaderSize = 2;
	    try
	    { 
		    int size = getDescriptorSize(len)-len-2;
		    while (size > 0) // more than 1 size byte must be written
		    {
		    	descrHeaderSize += 1;
		    	size--;
		    }
	    } catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(-21-50,"")+e.toString());
	    }

		return descrHeaderSize;
	}
	
	/**
	 * Writes the tag byte, then the length in 7-bit groups with the high bit set on every byte but
	 * the last. Example: len 200 writes the tag, then 0x81 ((200 >> 7) | 0x80) and 0x48 (200 &
	 * 0x7F), which decode to 1*128 + 72 = 200.
	 */
	static int writeDescriptorHeader(byte[] buf, int offset, int tag, int len)
	{
	    try
	    {
		    // write tag
		    int size = getDescriptorSize(len)-len-2;
			buf[offset] = (byte)tag;
			offset++;
		    
			// write len
		    while (size > 0) // more than 1 size byte must be written
		    {
		    	buf[offset] = (byte)((len >> (7 * size)) | 0x80);
		    	offset++;
		    	size--;
		    }
		    buf[offset] = (byte)(len & 0x7F);  // write last or only size entry
			offset++;
	    } catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",426/90)+e.toString());
	    }

		return offset;
	}
	
    /**
     * The base 16 is header, version/flags and entry count; what follows depends on trackType and
     * trackCodec and must match the branch writeAtomSTSD takes for the same pair. Any other
     * combination writes zero entries and stays at 16.
     */
    public static int getSTSDSize(MP4FragmentWriterMedia media)
    {
    	int size = 16;
    	
    	// The 86 bytes cover the whole visual entry including its own header: reserved, data
    	// reference, version, revision, vendor, qualities, dimensions, resolutions, data size,
    	// frame count, a 32-byte name field, depth and color table ID. An avcC atom adds 8 plus
    	// its bytes.
    	if (media.trackType == 9 && media.trackCodec == 7)
    	{
    		// h264 video
    		size += 86;
    		if (media.trackAVCCBytes != null)
    			size += 8 + media.trackAVCCBytes.length;
    	}
    	else if (media.trackType == 8 && media.trackCodec == 10)
    	{
    		// aac audio

    		size += 36; // audio sample entry
           	size += 8 + 4; // esds atom header + version
           	
           	// Mirrors writeAtomSTSD's nested descriptor lengths. Example with a 2-byte AAC config:
           	// decoder-specific info is 4, the decoder config payload is 17 (size 19), the SL
           	// descriptor size is 3, so the ES payload is 3+19+3 = 25 and this sum is
           	// 2+3+2+13+4+2+1 = 27, making esds 12 + 27 = 39 bytes.
           	size += getDescriptorHeaderSize(3, 3 + getDescriptorSize(13 + (media.trackAACConfigBytes == null ? 0 : getDescriptorSize(media.trackAACConfigBytes.length))) + getDescriptorSize(1) ) // desc tag = MP4ESDescriptor 
        			+ 2 // track id
        			+ 1 // flags
        			+ getDescriptorHeaderSize(4, 13 + (media.trackAACConfigBytes == null ? 0 : getDescriptorSize(media.trackAACConfigBytes.length))) // desc tag = MP4DecoderConfigDescriptor 
        			+ 1 // object profile
        			+ 1 // stream type
        			+ 3 // buffer size db
        			+ 4 // max bitrate
        			+ 4 // avg bitrate
        			+ ((media.trackAACConfigBytes == null) ? 0 : getDescriptorHeaderSize(5, media.trackAACConfigBytes.length) + media.trackAACConfigBytes.length) // desc tag + data buffer 
           			+ getDescriptorHeaderSize(6, 1) // desc tag + data buffer
        			+ 1; // SL config 02
    	}
    	else if (media.trackType == 8 && media.trackCodec == 2)
    	{
    		// audio sample entry without decoder config
    		size += 36; 
    	}	
    		
    	return size;
    }
    
	/**
	 * Writes one sample entry for the two audio combinations and the video combination that
	 * getSTSDSize recognizes, or a zero entry count for anything else. Sample entries are closed
	 * with their own local start offsets, and the entry's type string is passed to stopAtom.
	 */
	public static int writeAtomSTSD(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
		    
	    	if (media.trackType == 9 && media.trackCodec == 7)
	    	{
	    		// h264 video
	    		
	    		BufferUtils.intToByteArray(1, buf, offset, 4); // one stsd entry
				offset += 4;
				
				String codecName = FileChunk.valueOf(200/44,"");
				int entryStartOffset = offset = startAtom(buf, offset, writerCtx);
		
	    		BufferUtils.intToByteArray(0, buf, offset, 4); // reserved
	    		offset += 4;
	    		BufferUtils.intToByteArray(0, buf, offset, 2); // reserved
	    		offset += 2;
	    		BufferUtils.intToByteArray(1, buf, offset, 2); // data reference
	    		offset += 2;
	    		
	    		BufferUtils.intToByteArray(0, buf, offset, 2); // version
	    		offset += 2;
	    		BufferUtils.intToByteArray(0, buf, offset, 2); // revision level
	    		offset += 2;
	    		BufferUtils.intToByteArray(0, buf, offset, 4); // vendor
	    		offset += 4;
	    	
	    		BufferUtils.intToByteArray(0, buf, offset, 4); // temporal quality
	    		offset += 4;
	    		BufferUtils.intToByteArray(0, buf, offset, 4); // spatial quality
	    		offset += 4;
	    		
	    		BufferUtils.intToByteArray(media.trackWidth, buf, offset, 2); // width
	    		offset += 2;
	    		BufferUtils.intToByteArray(media.trackHeight, buf, offset, 2); // height
	    		offset += 2;
	    		
	    		BufferUtils.intToByteArray(0x00480000, buf, offset, 4); // horiz resolution (72 x 65536)
	    		offset += 4;
	    		BufferUtils.intToByteArray(0x00480000, buf, offset, 4); // vert resolution (72 x 65536)
	    		offset += 4;
	
	    		BufferUtils.intToByteArray(0, buf, offset, 4); // data size
	    		offset += 4;
	    		BufferUtils.intToByteArray(1, buf, offset, 2); // frame count
	    		offset += 2;

	    		// The length byte holds only the low 8 bits of the name length. The name field
	    		// always advances 31 bytes; bytes after the name are not written here and keep the
	    		// buffer's prior contents, and a name over 31 bytes runs into the depth field
	    		// written next.
	    		byte[] codeNameBytes = media.componentName.getBytes();
	    		buf[offset] = (byte)(codeNameBytes.length & 255); // string len
	    		offset += 1;
	    		System.arraycopy(codeNameBytes, 0, buf, offset, codeNameBytes.length); // encoder name ( max 31 chars long)
	    		offset += 31;
	
	    		BufferUtils.intToByteArray(24, buf, offset, 2); // depth 
	    		offset += 2;
	    		BufferUtils.intToByteArray(65535, buf, offset, 2); // color table Id 
	    		offset += 2;
	    		
	    		// The avcC atom sits inside the entry and is closed first, so the entry size
	    		// computed next includes it.
	    		if (media.trackAVCCBytes != null)
	    		{
					int avccStartOffset = offset = startAtom(buf, offset, writerCtx);
					System.arraycopy(media.trackAVCCBytes, 0, buf, offset, media.trackAVCCBytes.length);
					offset += media.trackAVCCBytes.length;
	    		
					stopAtom(buf, offset, writerCtx, Base64.insert("",761/173), avccStartOffset);
	    		}	
	    		
	    		stopAtom(buf, offset, writerCtx, codecName, entryStartOffset);
		    
	      }
	    	else if (media.trackType == 8 && media.trackCodec == 10)
	    	{
	    		// aac audio
	    		
	    		BufferUtils.intToByteArray(1, buf, offset, 4); // one stsd entry
				offset += 4;
			    
        		String mp4aType = FileChunk.valueOf(19*33,"");
        		int entryStartOffset = offset = startAtom(buf, offset, writerCtx);
        		
       	     	BufferUtils.intToByteArray(0, buf, offset, 4); // priv aud data (reserved)
        		offset += 4;	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv aud data (reserved)
        		offset += 2;
       		
        		BufferUtils.intToByteArray(1, buf, offset, 2); // data reference index
        		offset += 2;	
        	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // version
        		offset += 2;	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv ver data (reserved)
        		offset += 2;
           	
        		BufferUtils.intToByteArray(0, buf, offset, 4); // priv aud data (reserved)
        		offset += 4;	

        		BufferUtils.intToByteArray(media.trackAudioChannelCount, buf, offset, 2); // priv aud channel count
        		offset += 2;	
        		BufferUtils.intToByteArray(16, buf, offset, 2); // priv aud sample size
        		offset += 2;	

        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv aud compress id (reserved)
        		offset += 2;	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv packet size (reserved)
        		offset += 2;	
        	
        		// The rate takes the upper two bytes of a 16.16 value and the next two bytes are
        		// zero, so rates above 65535 cannot be represented.
        		BufferUtils.intToByteArray(media.trackAudioSampleRate, buf, offset, 2); // priv sample rate
        		offset += 2;
             	
        		BufferUtils.intToByteArray(0, buf, offset, 2);
        		offset += 2;
        		
        		int esdsStartOffset = offset = startAtom(buf, offset, writerCtx);
        		BufferUtils.intToByteArray(0, buf, offset, 4); // esds version + flags
        		offset += 4;	

            	// Size of the optional decoder-specific-info descriptor, or 0 without config
            	// bytes; it feeds both enclosing descriptor lengths so each header states exactly
            	// the bytes that follow it.
            	int sizeOfSpecificInfo = (media.trackAACConfigBytes == null ) ? 0 : getDescriptorSize(media.trackAACConfigBytes.length);
            	// The ES payload is 3 bytes of ID and flags, the whole decoder config descriptor
            	// and the 3-byte SL descriptor.
            	offset = writeDescriptorHeader(buf, offset, 3, 3 + getDescriptorSize(13 + sizeOfSpecificInfo) + getDescriptorSize(1)); // desc tag = MP4ESDescriptor 
            	BufferUtils.intToByteArray(media.trackId, buf, offset, 2); // esdescr.id  
            	offset += 2;
            	
            	buf[offset] = (byte)0; offset++; // esdescr.flags / byte
            	
            	// The 13 counts the object byte, stream byte, 3-byte buffer size and two 4-byte
            	// bitrates written next.
            	offset = writeDescriptorHeader(buf, offset, 4, 13 + sizeOfSpecificInfo); // desc tag = MP4DecoderConfigDescriptor 
            	
            	buf[offset] = (byte)0x40; offset++; // object profile
            	buf[offset] = (byte)0x15; offset++; // stream type
            	BufferUtils.intToByteArray(0, buf, offset, 3); offset+=3; // buffer size db
            	BufferUtils.intToByteArray(0, buf, offset, 4); offset+=4; // max bitrate
            	BufferUtils.intToByteArray(0, buf, offset, 4); offset+=4; // avg bitrate
            	
            	if (media.trackAACConfigBytes != null )
            	{
            		offset = writeDescriptorHeader(buf, offset, 5, media.trackAACConfigBytes.length); // desc tag = decoder specific info
            		System.arraycopy(media.trackAACConfigBytes, 0, buf, offset, media.trackAACConfigBytes.length); offset += media.trackAACConfigBytes.length;
            	}
            	// The SL config descriptor always has a single payload byte, 0x02.
            	offset = writeDescriptorHeader(buf, offset, 6, 1); // desc tag = SL config descriptor
            	buf[offset] = (byte)0x02; offset++; 
            	
           	    // esds is closed before the entry that contains it, and both headers take their
           	    // size from the same end offset.
           	    stopAtom(buf, offset, writerCtx, FileChunk.valueOf(498/83,""), esdsStartOffset);		            	
            
            	stopAtom(buf, offset, writerCtx, mp4aType, entryStartOffset);
	    	}
	    	else if (media.trackType == 8 && media.trackCodec == 2)
	    	{
	    		// audio sample entry without decoder config
	    		
	    		BufferUtils.intToByteArray(1, buf, offset, 4); // one stsd entry
				offset += 4;
			    
        		String mp4aType = Base64.insert("",43-15);
        		int entryStartOffset = offset = startAtom(buf, offset, writerCtx);
        		
       	     	BufferUtils.intToByteArray(0, buf, offset, 4); // priv aud data (reserved)
        		offset += 4;	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv aud data (reserved)
        		offset += 2;
       		
        		BufferUtils.intToByteArray(1, buf, offset, 2); // data reference index
        		offset += 2;	
        	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // version
        		offset += 2;	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv ver data (reserved)
        		offset += 2;
           	
        		BufferUtils.intToByteArray(0, buf, offset, 4); // priv aud data (reserved)
        		offset += 4;	

        		BufferUtils.intToByteArray(media.trackAudioChannelCount, buf, offset, 2); // priv aud channel count
        		offset += 2;	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv aud sample size
        		offset += 2;	

        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv aud compress id (reserved)
        		offset += 2;	
        		BufferUtils.intToByteArray(0, buf, offset, 2); // priv packet size (reserved)
        		offset += 2;	
        	
        		BufferUtils.intToByteArray(media.trackAudioSampleRate, buf, offset, 2); // priv sample rate
        		offset += 2;
             	
        		BufferUtils.intToByteArray(0, buf, offset, 2);
        		offset += 2;
        		stopAtom(buf, offset, writerCtx, mp4aType, entryStartOffset);
	    	}
	    	else
	    	{
	    		// Unrecognized type and codec pairs still yield a valid empty stsd of 16 bytes.
	    		BufferUtils.intToByteArray(0, buf, offset, 4); // zero stsd entries
				offset += 4;
	    	}
		
			stopAtom(buf, offset, writerCtx, FileChunk.valueOf(89-73,""), payloadStartOffset);			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",923/154)+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Writes a trun whose optional fields follow media.trunFlags, with the same field order and
	 * sizes getTRUNSize counts. When the data-offset bit is set, the earliestPTS argument is what
	 * gets written into that field; first-sample and per-sample flags are written as 0.
	 */
	public static int writeAtomTRUNDASH(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media, long earliestPTS)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			int trunFlags = media.trunFlags;
			BufferUtils.intToByteArray(trunFlags, buf, offset, 3); // flags
			offset += 3;
		    
			int numPackets = media.packets.size();
			BufferUtils.intToByteArray(numPackets, buf, offset, 4); // sample count
			offset += 4;

			if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(earliestPTS, buf, offset, 4); // data offset field
				offset += 4;
			}
			
			if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				int firstFlags = 0;
				BufferUtils.intToByteArray(firstFlags, buf, offset, 4); // first sample flags
				offset += 4;
			}

			int offsetLen = 0;
			
			for(int i = 0; i < numPackets; i++)
			{
				long duration = 0;
				int size = 0;
				long cts = 0;
				int flags = 0;
				
				// Each duration is the next packet's timecode minus this one's, and the last
				// packet uses media.lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode
				// 120 give 40, 40, 40; an empty list writes a zero count and no entries.
				if (i < numPackets-1)
				{
					duration = media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode();						
				}
				else
				{
					duration = media.lastTimecode-media.packets.get(i).getTimecode();							
				}
				size = media.packets.get(i).getSize();
				cts = media.packets.get(i).getCTTS();
				offsetLen += duration;

				if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, buf, offset, 4); // sample duration
					offset += 4;
				}
				
				if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(size, buf, offset, 4); // sample size
					offset += 4;
				}
				
				if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(flags, buf, offset, 4); // sample flags
					offset += 4;
				}
				
				if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(cts, buf, offset, 4); // composite time offset
					offset += 4;
				}
			}

			stopAtom(buf, offset, writerCtx, Base64.insert("",-10-55), payloadStartOffset);			
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",24+67)+e.toString());
		}
		
		return offset;
	}

	
	/**
	 * Fixed-layout trun used with getFragmentSize: duration, size and composition offset for every
	 * packet, 12 bytes each, with timing multiplied by timescaleAdjust.
	 */
	public static int writeAtomTRUN(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			// 0x0B00 is MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE |
			// MP4_TRUN_SAMPLE_TIME_OFFSET, and no data offset or first-sample flags field is
			// written.
			int trunFlags = 0x0B00; // sample duration + sample size + sample composition offset 
			BufferUtils.intToByteArray(trunFlags, buf, offset, 3); // flags
			offset += 3;
		    
			int numPackets = media.packets.size();
			BufferUtils.intToByteArray(numPackets, buf, offset, 4); // sample count
			offset += 4;

			int offsetLen = 0;
			
			for(int i = 0; i < numPackets; i++)
			{
				long duration = 0;
				int size = 0;
				long cts = 0;
				
				if (i < numPackets-1)
				{
					// Timecode differences are scaled into the output timescale, e.g. timecodes 0
					// and 40 with timescaleAdjust 10 give a duration of 400; the last sample uses
					// lastTimecode the same way.
					duration = (media.packets.get(i+1).getTimecode()-media.packets.get(i).getTimecode())*media.timescaleAdjust;						
				}
				else
				{
					duration = (media.lastTimecode-media.packets.get(i).getTimecode())*media.timescaleAdjust;							
				}
				
				size = media.packets.get(i).getSize();
				cts = media.packets.get(i).getCTTS()*media.timescaleAdjust;
				offsetLen += duration;
				
				BufferUtils.longToByteArray(duration, buf, offset, 4); // sample duration
				offset += 4;
				BufferUtils.intToByteArray(size, buf, offset, 4); // sample size
				offset += 4;
				BufferUtils.longToByteArray(cts, buf, offset, 4); // composite time offset
				offset += 4;
			}

			stopAtom(buf, offset, writerCtx, Base64.insert("",-49-55), payloadStartOffset);			
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",-37-8)+e.toString());
		}
		
		return offset;
	}
	
	/**
	 * Writes version/flags followed by one byte per packet, in packet order, matching the 4 +
	 * numPackets body counted by getFragmentSize.
	 */
	public static int writeAtomSDTP(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			int sdtpFlags = 0; 
			BufferUtils.intToByteArray(sdtpFlags, buf, offset, 3); // flags
			offset += 3;
		    
			int numPackets = media.packets.size();
			
			for(int i = 0; i < numPackets; i++)
			{
				int packetFlags = 0;
				// Frame type 1 gets 0x24 and every other frame type 0x14.
				packetFlags = (media.packets.get(i).getFrameType() != 1) ? 0x14 : 0x24; // frame type 1 = key frame
				
				BufferUtils.longToByteArray(packetFlags, buf, offset, 1); // 1 byte per sample describing flags
				offset += 1;
			}

			stopAtom(buf, offset, writerCtx, Base64.insert("",713/182), payloadStartOffset);			
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(-24-8,"")+e.toString());
		}
		
		return offset;
	}
	
	
    /**
     * Always sized for version 0, matching writeAtomTFDT's 4-byte time field.
     */
    public static int getTFDTSize(MP4FragmentWriterMedia media)
    {
    	return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4; //always write 32-bit values
	}

	public static int writeAtomTFDT(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
	{
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			
		    buf[offset] = (byte)0; // version
		    offset += 1;

			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
			offset += 3;
		    
			// startTimecode goes into a 4-byte field, so only values that fit 32 bits are
			// represented.
			BufferUtils.longToByteArray(media.startTimecode, buf, offset, 4); 
			offset += 4;
			stopAtom(buf, offset, writerCtx, Base64.insert("",98+58), payloadStartOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",11*39)+e.toString());
		}
		
		return offset;
	}

	/**
	 * Writes the PlayReady uuid atom: GUID, version 0, flags, the key block when a key ID exists,
	 * a 4-byte sample count, then each fragment's bytes back to back. media.playReadySampleData
	 * must be non-null.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia media)
    {
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buf, offset, PLAYREADY_GUID_BYTES.length); // UUID
		    offset += PLAYREADY_GUID_BYTES.length;

		    buf[offset] = (byte)0; // version
		    offset += 1;		

		    byte[] keyId = media.playReadySampleData.getKeyId();
			// Bit 0 marks a key ID and bit 1 sub-samples, so a key ID with sub-samples gives flags
			// 3 and neither gives 0.
			int flags = (keyId == null ? 0 : 1) + (media.playReadySampleData.isSubSamples() ? 2 : 0 );
			BufferUtils.intToByteArray(flags, buf, offset, 3); // Key ID present + sub samples
	    	offset += 3;
	    		    	
	    	// The key block is a 3-byte algorithm ID, a 1-byte IV size and the key ID bytes at
	    	// their own length, which getPlayReadySize counts as 20 bytes.
	    	if (keyId != null)
	    	{
	    		int algorithmId = media.playReadySampleData.getAlgorithmId();
	    		int ivLen = media.playReadySampleData.getIvLen();
	    		BufferUtils.intToByteArray(algorithmId, buf, offset, 3); // Algorithm ID
	    		offset += 3;
	    		
	    		BufferUtils.intToByteArray(ivLen, buf, offset, 1); // IV size
				offset += 1;
				
				System.arraycopy(keyId, 0, buf, offset, keyId.length); // Key ID
	    		offset += keyId.length;
	    	}
	    	
	    	BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buf, offset, 4); // sample count
			offset += 4;
	    	
	    	// Fragments are copied in iteration order from each fragment's own buffer, offset and
	    	// length, with no separator between them.
	    	for (PacketFragment fragment : media.playReadySampleData.getFragments())
	    	{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, offset, fragment.getLen()); // sample data
	    		offset += fragment.getLen();
	    	}
				
			stopAtom(buf, offset, writerCtx, FileChunk.valueOf(45-26,""), payloadStartOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",5 - -25)+e.toString());
		}
		
		return offset;
    } 
	
	
    /**
     * Writes the duration uuid and then the read-ahead uuid, the pair the writeUUID size terms
     * count; the inner methods catch their own exceptions, so this handler only sees errors
     * outside them.
     */
    public static int writeAtomUUID(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia audioMedia)
    {
    	try
    	{
	    	offset = writeAtomUUIDDuration(buf, offset, writerCtx, audioMedia);
	    	offset = writeAtomUUIDReadAhead(buf, offset, writerCtx, audioMedia);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",6 - -38)+e.toString());
    	}
		
		return offset;
    }
	
	/**
	 * Writes version 1 with 8-byte presentation start time and duration from the media passed as
	 * audioMedia, 44 bytes with a 16-byte GUID.
	 */
	public static int writeAtomUUIDDuration(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia audioMedia)
    {
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			byte[] duration_guid_bytes = BufferUtils.decodeHexString(Base64.insert("",83-82));
			System.arraycopy(duration_guid_bytes, 0, buf, offset, duration_guid_bytes.length); // UUID
		    offset += duration_guid_bytes.length;

		    buf[offset] = (byte)1; // version
		    offset += 1;
		    
			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
	    	offset += 3;
	    	
	    	BufferUtils.longToByteArray(audioMedia.startTimecode, buf, offset, 8); // presentation start time
			offset += 8;
			BufferUtils.longToByteArray(audioMedia.duration, buf, offset, 8); // presentation duration
			offset += 8;
			stopAtom(buf, offset, writerCtx, Base64.insert("",484/139), payloadStartOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.insert("",426/78)+e.toString());
		}
		
		return offset;
    } 
	
	/**
	 * Writes version 1, a one-byte entry count, then an 8-byte start time and 8-byte duration per
	 * entry. The count comes from readAheadDurations, so readAheadStartTimes must have at least
	 * that many elements.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buf, int offset, MP4FragmentWriterContext writerCtx, MP4FragmentWriterMedia audioMedia)
    {
		try
		{
			int payloadStartOffset = offset = startAtom(buf, offset, writerCtx);
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buf, offset, READ_AHEAD_GUID_BYTES.length); // UUID
		    offset += READ_AHEAD_GUID_BYTES.length;

		    buf[offset] = (byte)1; // version
		    offset += 1;
		    
			BufferUtils.intToByteArray(0, buf, offset, 3); // flags
	    	offset += 3;
	    	
	    	int numReadAhead = audioMedia.readAheadDurations.length;
	    	// The count occupies a single byte, so the size formula's 16 bytes per entry describes
	    	// the output only for counts that fit in that byte.
	    	BufferUtils.intToByteArray(numReadAhead, buf, offset, 1); // number of read ahead segments
	    	offset += 1;
	    	for(int i = 0; i < numReadAhead; i++)
	    	{
	    	   	BufferUtils.longToByteArray(audioMedia.readAheadStartTimes[i], buf, offset, 8); // read ahead start time
				offset += 8;
				BufferUtils.longToByteArray(audioMedia.readAheadDurations[i], buf, offset, 8); // read ahead duration
				offset += 8;	    		
	    	}
			stopAtom(buf, offset, writerCtx, Base64.insert("",845/132), payloadStartOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.valueOf(17*15,"")+e.toString());
		}
		
		return offset;
    } 
	
}
