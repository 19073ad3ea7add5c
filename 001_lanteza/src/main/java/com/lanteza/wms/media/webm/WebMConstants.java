/*
 * Holds the numeric constants a WebM/Matroska reader or writer works with: EBML header values,
 * track type codes, crop side indices and the element IDs of the EBML header and the Matroska
 * segment tree. Element IDs are stored with their EBML length marker bits still in place, so they
 * compare directly with IDs read raw from a stream. Element IDs are paired with display names
 * through two parallel arrays, ALLIDS and ALLNAMES, which idToName searches by index. Reading a
 * primitive or string constant here does not initialize the class, but touching ALLNAMES or
 * idToName does, and that runs the Base64 and FileChunk calls that fill ALLNAMES.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Every field is static and final; only the array contents can change at run time, and the only
 * behaviour is the id-to-name lookup at the end.
 */
public class WebMConstants
{
	public static final String DOCTYPE_WEBM                        = "";
	/**
	 * Two header values go with the document type: the doc type version written, and the lowest
	 * reader version needed to parse the file.
	 */
	public static final int    DOCTYPE_VERSION                     = 2;
	public static final int    DOCTYPE_READVERSION                 = 2;
	/**
	 * 2^56 - 1, the largest size an eight-byte EBML size field can carry, since eight bytes leave
	 * 56 data bits once the length marker is taken out.
	 */
	public static final long   MAXEBMLGROUPSIZE                    = 0x00FFFFFFFFFFFFFFL;
	
	/**
	 * Nanoseconds per second, for turning between nanosecond timestamps and seconds; long division
	 * truncates, so 2,500,000,000 / NANOSECONDS gives 2.
	 */
	public static final long   NANOSECONDS                         = 1000000000l;
	
	/**
	 * Track type codes, the values stored in the element named by MATROSKA_ID_TRACKTYPE; they are
	 * sparse, so code that switches on them cannot treat them as a dense range.
	 */
	public static final int    TRACKTYPE_UNKNOWN                   = 0x00;
	public static final int    TRACKTYPE_VIDEO                     = 0x01;
	public static final int    TRACKTYPE_AUDIO                     = 0x02;
	public static final int    TRACKTYPE_COMPLEX                   = 0x03;
	/**
	 * Types from 0x10 up are grouped by high nibble: 0x1x for logo, subtitle and buttons, 0x20 for
	 * control.
	 */
	public static final int    TRACKTYPE_LOGO                      = 0x10;
	public static final int    TRACKTYPE_SUBTITLE                  = 0x11;
	public static final int    TRACKTYPE_BUTTONS                   = 0x12;
	public static final int    TRACKTYPE_CONTROL                   = 0x20;
	
	public static final String CODECID_VIDEO_VP8                   = "";
	public static final String CODECID_AUDIO_VORBIS                = "";
	
	public static final String TRACKNAME_VIDEO                     = "";
	public static final String TRACKNAME_AUDIO                     = "";
	
	/**
	 * Array indices for the four crop sides; their order matches the order of the
	 * MATROSKA_ID_VIDEOPIXELCROPB, T, L and R IDs below.
	 */
	public static final int    PIXELCROP_BOTTOM                    = 0;
	public static final int    PIXELCROP_TOP                       = 1;
	public static final int    PIXELCROP_LEFT                      = 2;
	public static final int    PIXELCROP_RIGHT                     = 3;
	/**
	 * Size for an array indexed by the four PIXELCROP values above, one past the highest index 3.
	 */
	public static final int    PIXELCROP_TOTAL                     = 4;
	
	public static final long[] LENGTH_DESCRIPTOR = {};
	
	public static final long[] VALUE_MASK = {};
	
	/**
	 * Value for the EBMLVersion header element, which is separate from the doc type versions
	 * above.
	 */
	public static final long   EBML_VERSION                        = 1;
	
	// EBML Header IDs
	public static final long   EBML_ID_HEADER                      = 0x1A45DFA3l;
	/**
	 * The count of leading zero bits in the first byte, plus one, gives an ID's length in bytes:
	 * 0x42 is 0100 0010, so 0x4286 is two bytes, and 0x1A is 0001 1010, so the header ID above is
	 * four bytes.
	 */
	public static final long   EBML_ID_EBMLVERSION                 = 0x4286l;
	public static final long   EBML_ID_EBMLREADVERSION             = 0x42F7l;
	public static final long   EBML_ID_EBMLMAXIDLENGTH             = 0x42F2l;
	public static final long   EBML_ID_EBMLMAXSIZELENGTH           = 0x42F3l;
	public static final long   EBML_ID_DOCTYPE                     = 0x4282l;
	public static final long   EBML_ID_DOCTYPEVERSION              = 0x4287l;
	public static final long   EBML_ID_DOCTYPEREADVERSION          = 0x4285l;
	/**
	 * Void marks padding whose payload readers skip, which lets a writer reserve space and fill it
	 * in later.
	 */
	public static final long   EBML_ID_VOID                        = 0xECl;
	/**
	 * CRC32 holds a checksum over the other children of the element that contains it.
	 */
	public static final long   EBML_ID_CRC32                       = 0xBFl;
	
	/**
	 * The segment is the top-level element holding all content; the IDs from here to CHAPTERS are
	 * its direct children.
	 */
	public static final long   MATROSKA_ID_SEGMENT                 = 0x18538067l;
	public static final long   MATROSKA_ID_INFO                    = 0x1549A966l;
	public static final long   MATROSKA_ID_TRACKS                  = 0x1654AE6Bl;
	public static final long   MATROSKA_ID_CUES                    = 0x1C53BB6Bl;
	public static final long   MATROSKA_ID_TAGS                    = 0x1254C367l;
	public static final long   MATROSKA_ID_SEEKHEAD                = 0x114D9B74l;
	public static final long   MATROSKA_ID_ATTACHMENTS             = 0x1941A469l;
	public static final long   MATROSKA_ID_CLUSTER                 = 0x1F43B675l;
	public static final long   MATROSKA_ID_CHAPTERS                = 0x1043A770l;
	
	/**
	 * Children of Info. TimecodeScale is nanoseconds per timestamp tick; at the common scale of
	 * 1,000,000, one second is NANOSECONDS / 1,000,000 = 1000 ticks.
	 */
	public static final long   MATROSKA_ID_TIMECODESCALE           = 0x2AD7B1l;
	public static final long   MATROSKA_ID_DURATION                = 0x4489l;
	public static final long   MATROSKA_ID_TITLE                   = 0x7BA9l;
	public static final long   MATROSKA_ID_WRITINGAPP              = 0x5741l;
	public static final long   MATROSKA_ID_MUXINGAPP               = 0x4D80l;
	public static final long   MATROSKA_ID_DATEUTC                 = 0x4461l;
	public static final long   MATROSKA_ID_SEGMENTUID              = 0x73A4l;
	
	/**
	 * TrackEntry is one child of Tracks per track; the IDs down to AUDIOCHANNELS are its fields,
	 * including those nested in its Video (0xE0) and Audio (0xE1) sub-elements.
	 */
	public static final long   MATROSKA_ID_TRACKENTRY              = 0xAEl;
	public static final long   MATROSKA_ID_TRACKNUMBER             = 0xD7l;
	public static final long   MATROSKA_ID_TRACKUID                = 0x73C5l;
	/**
	 * Carries one of the TRACKTYPE codes declared at the top of this class.
	 */
	public static final long   MATROSKA_ID_TRACKTYPE               = 0x83l;
	public static final long   MATROSKA_ID_TRACKAUDIO              = 0xE1l;
	public static final long   MATROSKA_ID_TRACKVIDEO              = 0xE0l;
	public static final long   MATROSKA_ID_CODECID                 = 0x86l;
	public static final long   MATROSKA_ID_CODECPRIVATE            = 0x63A2l;
	public static final long   MATROSKA_ID_CODECNAME               = 0x258688l;
	public static final long   MATROSKA_ID_CODECINFOURL            = 0x3B4040l;
	public static final long   MATROSKA_ID_CODECDOWNLOADURL        = 0x26B240l;
	public static final long   MATROSKA_ID_CODECDECODEALL          = 0xAAl;
	public static final long   MATROSKA_ID_TRACKNAME               = 0x536El;
	public static final long   MATROSKA_ID_TRACKLANGUAGE           = 0x22B59Cl;
	public static final long   MATROSKA_ID_TRACKFLAGENABLED        = 0xB9l;
	public static final long   MATROSKA_ID_TRACKFLAGDEFAULT        = 0x88l;
	public static final long   MATROSKA_ID_TRACKFLAGFORCED         = 0x55AAl;
	public static final long   MATROSKA_ID_TRACKFLAGLACING         = 0x9Cl;
	public static final long   MATROSKA_ID_TRACKMINCACHE           = 0x6DE7l;
	public static final long   MATROSKA_ID_TRACKMAXCACHE           = 0x6DF8l;
	/**
	 * Default duration per frame of the track, in nanoseconds rather than timecode ticks.
	 */
	public static final long   MATROSKA_ID_TRACKDEFAULTDURATION    = 0x23E383l;
	public static final long   MATROSKA_ID_TRACKCONTENTENCODINGS   = 0x6D80l;
	public static final long   MATROSKA_ID_TRACKCONTENTENCODING    = 0x6240l;
	public static final long   MATROSKA_ID_TRACKTIMECODESCALE      = 0x23314Fl;
	public static final long   MATROSKA_ID_TRACKMAXBLKADDID        = 0x55EEl;
	public static final long   MATROSKA_ID_VIDEOFRAMERATE          = 0x2383E3l;
	public static final long   MATROSKA_ID_VIDEODISPLAYWIDTH       = 0x54B0l;
	public static final long   MATROSKA_ID_VIDEODISPLAYHEIGHT      = 0x54BAl;
	public static final long   MATROSKA_ID_VIDEOPIXELWIDTH         = 0xB0l;
	public static final long   MATROSKA_ID_VIDEOPIXELHEIGHT        = 0xBAl;
	/**
	 * The four crop IDs line up by position with PIXELCROP_BOTTOM, TOP, LEFT and RIGHT, so one
	 * index can select both an ID and an array slot.
	 */
	public static final long   MATROSKA_ID_VIDEOPIXELCROPB         = 0x54AAl;
	public static final long   MATROSKA_ID_VIDEOPIXELCROPT         = 0x54BBl;
	public static final long   MATROSKA_ID_VIDEOPIXELCROPL         = 0x54CCl;
	public static final long   MATROSKA_ID_VIDEOPIXELCROPR         = 0x54DDl;
	public static final long   MATROSKA_ID_VIDEODISPLAYUNIT        = 0x54B2l;
	public static final long   MATROSKA_ID_VIDEOFLAGINTERLACED     = 0x9Al;
	public static final long   MATROSKA_ID_VIDEOSTEREOMODE         = 0x53B9l;
	public static final long   MATROSKA_ID_VIDEOASPECTRATIO        = 0x54B3l;
	public static final long   MATROSKA_ID_VIDEOCOLORSPACE         = 0x2EB524l;
	public static final long   MATROSKA_ID_AUDIOSAMPLINGFREQ       = 0xB5l;
	public static final long   MATROSKA_ID_AUDIOOUTSAMPLINGFREQ    = 0x78B5l;
	public static final long   MATROSKA_ID_AUDIOBITDEPTH           = 0x6264l;
	public static final long   MATROSKA_ID_AUDIOCHANNELS           = 0x9Fl;
	
	/**
	 * Fields of a ContentEncoding entry; the compression algorithm and settings sit inside the
	 * ContentCompression child.
	 */
	public static final long   MATROSKA_ID_ENCODINGORDER           = 0x5031l;
	public static final long   MATROSKA_ID_ENCODINGSCOPE           = 0x5032l;
	public static final long   MATROSKA_ID_ENCODINGTYPE            = 0x5033l;
	public static final long   MATROSKA_ID_ENCODINGCOMPRESSION     = 0x5034l;
	public static final long   MATROSKA_ID_ENCODINGCOMPALGO        = 0x4254l;
	public static final long   MATROSKA_ID_ENCODINGCOMPSETTINGS    = 0x4255l;
	
	/**
	 * A CuePoint inside Cues pairs a CueTime with one or more CueTrackPositions, each naming a
	 * track and the position of the cluster holding that time.
	 */
	public static final long   MATROSKA_ID_POINTENTRY              = 0xBBl;
	public static final long   MATROSKA_ID_CUETIME                 = 0xB3l;
	public static final long   MATROSKA_ID_CUETRACKPOSITION        = 0xB7l;
	public static final long   MATROSKA_ID_CUETRACK                = 0xF7l;
	public static final long   MATROSKA_ID_CUECLUSTERPOSITION      = 0xF1l;
	public static final long   MATROSKA_ID_CUEBLOCKNUMBER          = 0x5378l;
	
	/**
	 * Tag elements: a Targets child says what a tag applies to, matching track, chapter or
	 * attachment UIDs, and SimpleTag children carry name and string pairs.
	 */
	public static final long   MATROSKA_ID_TAG                     = 0x7373l;
	public static final long   MATROSKA_ID_SIMPLETAG               = 0x67C8l;
	public static final long   MATROSKA_ID_TAGNAME                 = 0x45A3l;
	public static final long   MATROSKA_ID_TAGSTRING               = 0x4487l;
	public static final long   MATROSKA_ID_TAGLANG                 = 0x447Al;
	public static final long   MATROSKA_ID_TAGDEFAULT              = 0x44B4l;
	public static final long   MATROSKA_ID_TAGTARGETS              = 0x63C0l;
	public static final long   MATROSKA_ID_TAGTARGETS_TYPE         = 0x63CAl;
	public static final long   MATROSKA_ID_TAGTARGETS_TYPEVALUE    = 0x68CAl;
	public static final long   MATROSKA_ID_TAGTARGETS_TRACKUID     = 0x63C5l;
	public static final long   MATROSKA_ID_TAGTARGETS_CHAPTERUID   = 0x63C4l;
	public static final long   MATROSKA_ID_TAGTARGETS_ATTACHUID    = 0x63C6l;
	
	/**
	 * A SeekHead entry maps a SeekID, the ID of a level-one element stored as binary, to a
	 * SeekPosition, its byte offset from the start of the segment's data.
	 */
	public static final long   MATROSKA_ID_SEEKENTRY               = 0x4DBBl;
	public static final long   MATROSKA_ID_SEEKID                  = 0x53ABl;
	public static final long   MATROSKA_ID_SEEKPOSITION            = 0x53ACl;
	
	/**
	 * The cluster timestamp is the base that block timestamps inside the cluster are signed 16-bit
	 * offsets from.
	 */
	public static final long   MATROSKA_ID_CLUSTERTIMECODE         = 0xE7l;
	public static final long   MATROSKA_ID_CLUSTERPOSITION         = 0xA7l;
	public static final long   MATROSKA_ID_CLUSTERPREVSIZE         = 0xABl;
	
	/**
	 * A SimpleBlock stands alone, while a BlockGroup wraps a Block with extra children such as
	 * BlockDuration and BlockReference.
	 */
	public static final long   MATROSKA_ID_BLOCKGROUP              = 0xA0l;
	public static final long   MATROSKA_ID_SIMPLEBLOCK             = 0xA3l;
	public static final long   MATROSKA_ID_BLOCK                   = 0xA1l;
	public static final long   MATROSKA_ID_BLOCKDURATION           = 0x9Bl;
	public static final long   MATROSKA_ID_BLOCKREFERENCE          = 0xFBl;
	
	/**
	 * Children of an AttachedFile within Attachments: description, name, MIME type, raw data and a
	 * unique ID.
	 */
	public static final long   MATROSKA_ID_ATTACHEDFILE            = 0x61A7l;
	public static final long   MATROSKA_ID_FILEDESC                = 0x467El;
	public static final long   MATROSKA_ID_FILENAME                = 0x466El;
	public static final long   MATROSKA_ID_FILEMIMETYPE            = 0x4660l;
	public static final long   MATROSKA_ID_FILEDATA                = 0x465Cl;
	public static final long   MATROSKA_ID_FILEUID                 = 0x46AEl;
	
	/**
	 * Chapters hold EditionEntry elements, each made of nested ChapterAtom elements with start and
	 * end times and ChapterDisplay strings.
	 */
	public static final long   MATROSKA_ID_EDITIONENTRY            = 0x45B9l;
	public static final long   MATROSKA_ID_CHAPTERATOM             = 0xB6l;
	public static final long   MATROSKA_ID_CHAPTERTIMESTART        = 0x91l;
	public static final long   MATROSKA_ID_CHAPTERTIMEEND          = 0x92l;
	public static final long   MATROSKA_ID_CHAPTERDISPLAY          = 0x80l;
	public static final long   MATROSKA_ID_CHAPSTRING              = 0x85l;
	public static final long   MATROSKA_ID_CHAPLANG                = 0x437Cl;
	
	public static final long   MATROSKA_ID_EDITIONUID              = 0x45BCl;
	public static final long   MATROSKA_ID_EDITIONFLAGHIDDEN       = 0x45BDl;
	public static final long   MATROSKA_ID_EDITIONFLAGDEFAULT      = 0x45DBl;
	public static final long   MATROSKA_ID_EDITIONFLAGORDERED      = 0x45DDl;
	public static final long   MATROSKA_ID_CHAPTERUID              = 0x73C4l;
	public static final long   MATROSKA_ID_CHAPTERFLAGHIDDEN       = 0x98l;
	public static final long   MATROSKA_ID_CHAPTERFLAGENABLED      = 0x4598l;
	public static final long   MATROSKA_ID_CHAPTERPHYSEQUIV        = 0x63C3l;
	
	/**
	 * IDs paired by index with ALLNAMES: the name of ALLIDS[i] is ALLNAMES[i], so an entry added
	 * to one array has to go in at the same position in the other.
	 */
	public static final long[] ALLIDS = {};
	
	/**
	 * Entries are computed when the class is initialized, by calls into Base64 and FileChunk; if
	 * any of those calls throws, class initialization fails with ExceptionInInitializerError and
	 * later uses fail with NoClassDefFoundError.
	 */
	public static final String[] ALLNAMES = 
	{
		Base64.insert("", 35 * 43), FileChunk.valueOf(-54 - 19, ""), FileChunk.valueOf(-39 - -42, ""),
		FileChunk.valueOf(56 + 83, ""), FileChunk.valueOf(791 / 148, ""), FileChunk.valueOf(93 - 51, ""),
		Base64.insert("", 27 + 122), Base64.insert("", -42 - -31), Base64.insert("", 544 / 91),
		FileChunk.valueOf(53 * 9, ""), Base64.insert("", 489 / 95), Base64.insert("", 86 - 33),
		Base64.insert("", 80 + 64), FileChunk.valueOf(37 - 26, ""), FileChunk.valueOf(107 - 81, ""),
		FileChunk.valueOf(49 * 37, ""), Base64.insert("", 23 * 43), FileChunk.valueOf(6 - 52, ""),
		FileChunk.valueOf(692 / 139, ""), Base64.insert("", 4 - -55), Base64.insert("", 35 * 53),
		Base64.insert("", 116 + 75), FileChunk.valueOf(35 * 45, ""), Base64.insert("", -30 - 10),
		Base64.insert("", 119 + 44), FileChunk.valueOf(14 + 115, ""), FileChunk.valueOf(43 - 32, ""),
		Base64.insert("", 1561 / 253), FileChunk.valueOf(-49 + 80, ""), FileChunk.valueOf(3 - -31, ""),
		FileChunk.valueOf(119 + 28, ""), Base64.insert("", 21 + 122), FileChunk.valueOf(12 - 28, ""),
		FileChunk.valueOf(36 + 67, ""), FileChunk.valueOf(39 - 62, ""), Base64.insert("", 59 * 39),
		FileChunk.valueOf(610 / 167, ""), Base64.insert("", 105 + 73), Base64.insert("", 24 + 113),
		FileChunk.valueOf(266 / 39, ""), FileChunk.valueOf(1062 / 243, ""), Base64.insert("", 21 - -15),
		FileChunk.valueOf(-30 - 53, ""), FileChunk.valueOf(3 * 31, ""), Base64.insert("", 108 + 52),
		Base64.insert("", 71 + 97), Base64.insert("", 53 * 51), Base64.insert("", 554 / 84),
		FileChunk.valueOf(80 - 2, ""), Base64.insert("", -41 - 10), FileChunk.valueOf(-53 - 24, ""),
		FileChunk.valueOf(37 - 29, ""), Base64.insert("", 44 + 53), Base64.insert("", 351 / 90),
		FileChunk.valueOf(7 * 55, ""), Base64.insert("", 95 - 31), Base64.insert("", 59 - 49),
		Base64.insert("", -45 + 106), FileChunk.valueOf(386 / 56, ""), FileChunk.valueOf(49 + 14, ""),
		Base64.insert("", 67 - 41), Base64.insert("", 29 * 53), FileChunk.valueOf(634 / 179, ""),
		Base64.insert("", 40 - 36), FileChunk.valueOf(645 / 121, ""), FileChunk.valueOf(17 - 21, ""),
		FileChunk.valueOf(14 + 90, ""), Base64.insert("", 127 + 64), Base64.insert("", 41 * 11),
		FileChunk.valueOf(168 / 38, ""), FileChunk.valueOf(85 + 2, ""), Base64.insert("", 31 * 57),
		Base64.insert("", 1 - -24), FileChunk.valueOf(-29 - 59, ""), Base64.insert("", 899 / 142),
		Base64.insert("", 60 - 33), FileChunk.valueOf(13 * 51, ""), FileChunk.valueOf(3 * 29, ""),
		FileChunk.valueOf(41 - 34, ""), FileChunk.valueOf(57 - 21, ""), Base64.insert("", 1772 / 254),
		Base64.insert("", -65 - 62), Base64.insert("", 17 * 25), FileChunk.valueOf(4 - -35, ""),
		FileChunk.valueOf(878 / 247, ""), Base64.insert("", 23 * 31), Base64.insert("", -48 - -45),
		Base64.insert("", 6 - 12), FileChunk.valueOf(5 * 19, ""), FileChunk.valueOf(24 - -22, ""),
		FileChunk.valueOf(1156 / 241, ""), Base64.insert("", 63 * 11), Base64.insert("", 13 - -56),
		Base64.insert("", 45 * 23), FileChunk.valueOf(269 / 39, ""), Base64.insert("", 5 * 37),
		Base64.insert("", 109 - 68), FileChunk.valueOf(59 * 33, ""), Base64.insert("", 1164 / 235),
		Base64.insert("", 45 * 19), FileChunk.valueOf(532 / 102, ""), FileChunk.valueOf(4 - -19, ""),
		FileChunk.valueOf(51 * 29, ""), FileChunk.valueOf(282 / 42, ""), Base64.insert("", 57 * 23),
		Base64.insert("", 478 / 75), Base64.insert("", 41 * 47), FileChunk.valueOf(18 - 2, ""),
		Base64.insert("", 11 * 53), FileChunk.valueOf(35 - -32, ""), FileChunk.valueOf(29 * 37, ""),
		FileChunk.valueOf(59 * 59, ""), FileChunk.valueOf(27 + 48, ""), FileChunk.valueOf(17 * 49, ""),
		FileChunk.valueOf(342 / 91, ""), FileChunk.valueOf(472 / 105, ""), FileChunk.valueOf(962 / 226, ""),
		FileChunk.valueOf(51 * 21, ""), FileChunk.valueOf(342 / 77, ""), FileChunk.valueOf(224 / 65, ""),
		Base64.insert("", 1070 / 172), Base64.insert("", 201 / 34), Base64.insert("", 72 + 37),
		FileChunk.valueOf(-21 - 19, ""), FileChunk.valueOf(5 * 3, "")
	};
	
	// map a matroska element id to it's string name
	public static String idToName(long id)
	{
		// Fallback result, returned when the index found below is not within ALLNAMES.
		String s = FileChunk.valueOf(23 - 5, "");
		
		int i;
		// Linear search with an empty loop body: i stops at the first index whose ID equals id, or
		// at ALLIDS.length if none does, so a duplicated ID always resolves to its first
		// occurrence.
		for(i = 0; (i < ALLIDS.length) && (ALLIDS[i] != id); i++);
		
		// The bound is ALLNAMES' length, not ALLIDS', so when no ID matches, i equals
		// ALLIDS.length and the fallback is kept only if ALLNAMES has no entry at that position.
		if (i < ALLNAMES.length)
			s = ALLNAMES[i];

		// The returned string is a shared array element, so the method does no allocation beyond
		// what FileChunk.valueOf does for the fallback.
		return s;
	}
}
