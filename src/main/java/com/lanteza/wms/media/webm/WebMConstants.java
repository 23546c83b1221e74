/*
 * Fixed numbers for reading and writing EBML/Matroska streams: header values, track type codes,
 * crop slot indexes, size tables and element IDs, plus a lookup that turns an element ID into a
 * name. Every field is static and final and is set once during class initialization, so the class
 * keeps no per-call state. idToName pairs ALLIDS with ALLNAMES by position, so the two arrays must
 * keep the same order whenever an entry is added, removed or moved. The arrays are final
 * references, but their elements can still be written, and any store into them would change them
 * for every caller.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WebMConstants
{
	public final static String DOCTYPE_WEBM = "";
	/**
	 * Doctype version and read version are both 2; the read version must never be higher than the
	 * version, and equal values meet that rule.
	 */
	public final static int DOCTYPE_VERSION = 2;
	public final static int DOCTYPE_READVERSION = 2;
	
	/**
	 * This is 2^56 − 1, the all-ones value of the 56 data bits in an eight-byte EBML size, and the
	 * same number as LENGTH_DESCRIPTOR[8]; a group size above it cannot be written in that field.
	 */
	public final static long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL;
	
	/**
	 * One billion, the number of nanoseconds in one second; dividing a nanosecond count by it
	 * gives seconds, e.g. 2500000000 / NANOSECONDS is 2 in long arithmetic, with the remainder
	 * dropped.
	 */
	public final static long NANOSECONDS = 1000000000;

	/**
	 * Track type codes are not contiguous (0x00 to 0x03, then 0x10 to 0x12, then 0x20), so they
	 * cannot serve as array indexes without a mapping.
	 */
	public final static int TRACKTYPE_UNKNOWN = 0x00;
	public final static int TRACKTYPE_VIDEO = 0x01;
	public final static int TRACKTYPE_AUDIO = 0x02;
	public final static int TRACKTYPE_COMPLEX = 0x03;
	public final static int TRACKTYPE_LOGO = 0x10;
	public final static int TRACKTYPE_SUBTITLE = 0x11;
	public final static int TRACKTYPE_BUTTONS = 0x12;
	public final static int TRACKTYPE_CONTROL = 0x20;

	public final static String CODECID_VIDEO_VP8 = "";
	public final static String CODECID_AUDIO_VORBIS = "";
	
	public final static String TRACKNAME_VIDEO = "";
	public final static String TRACKNAME_AUDIO = "";

	/**
	 * Slot indexes 0 to 3, with TOTAL equal to their count so it can size an array addressed by
	 * them; renumbering one slot without the others can make two sides share an index.
	 */
	public final static int PIXELCROP_BOTTOM = 0;
	public final static int PIXELCROP_TOP = 1;
	public final static int PIXELCROP_LEFT = 2;
	public final static int PIXELCROP_RIGHT = 3;
	public final static int PIXELCROP_TOTAL = 4;
	
	/**
	 * Entry n, for n from 1 to 8, is 2^(7n) − 1, the all-ones value of the 7n data bits in an
	 * n-byte EBML variable-length integer; for n = 2 that is 0x3FFF, 14 bits, and for n = 8 it is
	 * 0x00FFFFFFFFFFFFFF, 56 bits. Entry 0 is 0xFF and does not follow that formula.
	 */
	public final static long LENGTH_DESCRIPTOR[] = 
	{ 0xFF, 0x7F, 0x3FFF, 0x1FFFFF, 0x0FFFFFFFL, 0x07FFFFFFFFL, 0x03FFFFFFFFFFL, 0x01FFFFFFFFFFFFL, 0x00FFFFFFFFFFFFFFL };

	/**
	 * Each entry is exactly the LENGTH_DESCRIPTOR entry at the same index shifted right by one, so
	 * it keeps one bit fewer: for index 2, 0x3FFF >> 1 gives 0x1FFF (13 bits), and for index 0,
	 * 0xFF >> 1 gives 0x7F. Both tables must keep the same length and order for this pairing to
	 * hold.
	 */
	public final static long VALUE_MASK[] = 
	{ 0x7F, 0x3F, 0x1FFF, 0x0FFFFF, 0x07FFFFFFL, 0x03FFFFFFFFL, 0x01FFFFFFFFFFL, 0x00FFFFFFFFFFFFL, 0x007FFFFFFFFFFFFFL };
	
	/**
	 * Version number 1 for the EBML header; it is a value written into a field, not an element ID.
	 */
	public final static long EBML_VERSION = 0x01L;
	
	// EBML IDS
	public final static long EBML_ID_HEADER = 0x1A45DFA3L;
	/**
	 * EBML IDs keep their leading length-marker bits, so the hex width is also the encoded width:
	 * 0x1A45DFA3 takes four bytes, 0x4286 two and 0xEC one.
	 */
	public final static long EBML_ID_EBMLVERSION = 0x4286L;
	public final static long EBML_ID_EBMLREADVERSION = 0x42F7L;
	public final static long EBML_ID_EBMLMAXIDLENGTH = 0x42F2L;
	public final static long EBML_ID_EBMLMAXSIZELENGTH = 0x42F3L;
	public final static long EBML_ID_DOCTYPE = 0x4282L;
	public final static long EBML_ID_DOCTYPEVERSION = 0x4287L;
	public final static long EBML_ID_DOCTYPEREADVERSION = 0x4285L;
	/**
	 * Void and CRC-32 are EBML global elements with one-byte IDs, allowed as a child of any master
	 * element, so they can turn up under any parent.
	 */
	public final static long EBML_ID_VOID = 0xECL;
	public final static long EBML_ID_CRC32 = 0xBFL;
	
	// MATROSKA IDS
	public final static long MATROSKA_ID_SEGMENT = 0x18538067L;
	/**
	 * Top-level Segment children; every one of these IDs is four bytes wide.
	 */
	public final static long MATROSKA_ID_INFO = 0x1549A966L;
	public final static long MATROSKA_ID_TRACKS = 0x1654AE6BL;
	public final static long MATROSKA_ID_CUES = 0x1C53BB6BL;
	public final static long MATROSKA_ID_TAGS = 0x1254C367L;
	public final static long MATROSKA_ID_SEEKHEAD = 0x114D9B74L;
	public final static long MATROSKA_ID_ATTACHMENTS = 0x1941A469L;
	public final static long MATROSKA_ID_CLUSTER = 0x1F43B675L;
	public final static long MATROSKA_ID_CHAPTERS = 0x1043A770L;
	
	// MATROSKA IDS - INFO
	public final static long MATROSKA_ID_TIMECODESCALE = 0x2AD7B1L;
	/**
	 * Segment info children; TimecodeScale just above is three bytes wide, and these are two
	 * bytes.
	 */
	public final static long MATROSKA_ID_DURATION = 0x4489L;
	public final static long MATROSKA_ID_TITLE = 0x7BA9L;
	public final static long MATROSKA_ID_WRITINGAPP = 0x5741L;
	public final static long MATROSKA_ID_MUXINGAPP = 0x4D80L;
	public final static long MATROSKA_ID_DATEUTC = 0x4461L;
	public final static long MATROSKA_ID_SEGMENTUID = 0x73A4L;

	// MATROSKA IDS - TRACKS
	public final static long MATROSKA_ID_TRACKENTRY = 0xAEL;
	/**
	 * Track entry children range from one byte (0xD7) to three (0x258688), so code that writes an
	 * ID has to size it from its value rather than assume one width.
	 */
	public final static long MATROSKA_ID_TRACKNUMBER = 0xD7L;
	public final static long MATROSKA_ID_TRACKUID = 0x73C5L;
	public final static long MATROSKA_ID_TRACKTYPE = 0x83L;
	public final static long MATROSKA_ID_TRACKAUDIO = 0xE1L;
	public final static long MATROSKA_ID_TRACKVIDEO = 0xE0L;
	public final static long MATROSKA_ID_CODECID = 0x86L;
	public final static long MATROSKA_ID_CODECPRIVATE = 0x63A2L;
	public final static long MATROSKA_ID_CODECNAME = 0x258688L;
	public final static long MATROSKA_ID_CODECINFOURL = 0x3B4040L;
	public final static long MATROSKA_ID_CODECDOWNLOADURL = 0x26B240L;
	public final static long MATROSKA_ID_CODECDECODEALL = 0xAAL;
	public final static long MATROSKA_ID_TRACKNAME = 0x536EL;
	public final static long MATROSKA_ID_TRACKLANGUAGE = 0x22B59CL;
	public final static long MATROSKA_ID_TRACKFLAGENABLED = 0xB9L;
	public final static long MATROSKA_ID_TRACKFLAGDEFAULT = 0x88L;
	public final static long MATROSKA_ID_TRACKFLAGFORCED = 0x55AAL;
	public final static long MATROSKA_ID_TRACKFLAGLACING = 0x9CL;
	public final static long MATROSKA_ID_TRACKMINCACHE = 0x6DE7L;
	public final static long MATROSKA_ID_TRACKMAXCACHE = 0x6DF8L;
	public final static long MATROSKA_ID_TRACKDEFAULTDURATION = 0x23E383L;
	
	public final static long MATROSKA_ID_TRACKCONTENTENCODINGS = 0x6D80L;
	public final static long MATROSKA_ID_TRACKCONTENTENCODING = 0x6240L;
	public final static long MATROSKA_ID_TRACKTIMECODESCALE = 0x23314FL;
	public final static long MATROSKA_ID_TRACKMAXBLKADDID = 0x55EEL;
	
	/**
	 * The literal has no L suffix, so it is an int widened to long; 0x2383E3 fits in an int, so
	 * the value is unchanged.
	 */
	public final static long MATROSKA_ID_VIDEOFRAMERATE = 0x2383E3;

	/**
	 * Video children are two-byte IDs, apart from the one-byte pixel width, pixel height and
	 * interlace flag and the three-byte colour space.
	 */
	public final static long MATROSKA_ID_VIDEODISPLAYWIDTH = 0x54B0L;
	public final static long MATROSKA_ID_VIDEODISPLAYHEIGHT = 0x54BAL;
	public final static long MATROSKA_ID_VIDEOPIXELWIDTH = 0xB0L;
	public final static long MATROSKA_ID_VIDEOPIXELHEIGHT = 0xBAL;
	public final static long MATROSKA_ID_VIDEOPIXELCROPB = 0x54AAL;
	public final static long MATROSKA_ID_VIDEOPIXELCROPT = 0x54BBL;
	public final static long MATROSKA_ID_VIDEOPIXELCROPL = 0x54CCL;
	public final static long MATROSKA_ID_VIDEOPIXELCROPR = 0x54DDL;
	public final static long MATROSKA_ID_VIDEODISPLAYUNIT = 0x54B2L;
	public final static long MATROSKA_ID_VIDEOFLAGINTERLACED = 0x9AL;
	public final static long MATROSKA_ID_VIDEOSTEREOMODE = 0x53B9L;
	public final static long MATROSKA_ID_VIDEOASPECTRATIO = 0x54B3L;
	public final static long MATROSKA_ID_VIDEOCOLORSPACE = 0x2EB524L;
	
	// MATROSKA IDS - AUDIO
	public final static long MATROSKA_ID_AUDIOSAMPLINGFREQ = 0xB5L;
	/**
	 * Sampling frequency and channel count use one-byte IDs, while output sampling frequency and
	 * bit depth use two-byte IDs.
	 */
	public final static long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 0x78B5L;
	public final static long MATROSKA_ID_AUDIOBITDEPTH = 0x6264L;
	public final static long MATROSKA_ID_AUDIOCHANNELS = 0x9FL;

	// MATROSKA IDS - CONTENTENCODING
	public final static long MATROSKA_ID_ENCODINGORDER = 0x5031L;
	/**
	 * ContentEncoding children; every ID here is two bytes and starts with 0x50 or 0x42.
	 */
	public final static long MATROSKA_ID_ENCODINGSCOPE = 0x5032L;
	public final static long MATROSKA_ID_ENCODINGTYPE = 0x5033L;
	public final static long MATROSKA_ID_ENCODINGCOMPRESSION = 0x5034L;
	public final static long MATROSKA_ID_ENCODINGCOMPALGO = 0x4254L;
	public final static long MATROSKA_ID_ENCODINGCOMPSETTINGS = 0x4255L;

	// MATROSKA IDS - CUES
	public final static long MATROSKA_ID_POINTENTRY = 0xBBL;
	/**
	 * Cue point children; only the block number ID is two bytes wide, the rest one byte.
	 */
	public final static long MATROSKA_ID_CUETIME = 0xB3L;
	public final static long MATROSKA_ID_CUETRACKPOSITION = 0xB7L;
	public final static long MATROSKA_ID_CUETRACK = 0xF7L;
	public final static long MATROSKA_ID_CUECLUSTERPOSITION = 0xF1L;
	public final static long MATROSKA_ID_CUEBLOCKNUMBER = 0x5378L;
	
	
	// MATROSKA IDS - TAGS
	public final static long MATROSKA_ID_TAG = 0x7373L;
	/**
	 * TAGTARGETS_TRACKUID (0x63C5) and TAGTARGETS_CHAPTERUID (0x63C4) differ from TRACKUID
	 * (0x73C5) and CHAPTERUID (0x73C4) in one nibble, so these pairs are easy to swap by mistake.
	 */
	public final static long MATROSKA_ID_SIMPLETAG = 0x67C8L;
	public final static long MATROSKA_ID_TAGNAME = 0x45A3L;
	public final static long MATROSKA_ID_TAGSTRING = 0x4487L;
	public final static long MATROSKA_ID_TAGLANG = 0x447AL;
	public final static long MATROSKA_ID_TAGDEFAULT = 0x44B4L;
	public final static long MATROSKA_ID_TAGTARGETS = 0x63C0L;
	public final static long MATROSKA_ID_TAGTARGETS_TYPE = 0x63CAL;
	public final static long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 0x68CAL;
	public final static long MATROSKA_ID_TAGTARGETS_TRACKUID = 0x63C5L;
	public final static long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 0x63C4L;
	public final static long MATROSKA_ID_TAGTARGETS_ATTACHUID = 0x63C6L;

	// MATROSKA IDS - SEEKHEAD
	public final static long MATROSKA_ID_SEEKENTRY = 0x4DBBL;
	/**
	 * Seek entry children: the ID of the element being pointed to and its position.
	 */
	public final static long MATROSKA_ID_SEEKID = 0x53ABL;
	public final static long MATROSKA_ID_SEEKPOSITION = 0x53ACL;

	// MATROSKA IDS - CLUSTERS
	public final static long MATROSKA_ID_CLUSTERTIMECODE = 0xE7L;
	/**
	 * Cluster children, each a one-byte ID.
	 */
	public final static long MATROSKA_ID_CLUSTERPOSITION = 0xA7L;
	public final static long MATROSKA_ID_CLUSTERPREVSIZE = 0xABL;

	// MATROSKA IDS - BLOCKS
	public final static long MATROSKA_ID_BLOCKGROUP = 0xA0L;
	/**
	 * Block IDs are one byte each and sit in the 0x9B to 0xFB range.
	 */
	public final static long MATROSKA_ID_SIMPLEBLOCK = 0xA3L;
	public final static long MATROSKA_ID_BLOCK = 0xA1L;
	public final static long MATROSKA_ID_BLOCKDURATION = 0x9BL;
	public final static long MATROSKA_ID_BLOCKREFERENCE = 0xFBL;
	

	// MATROSKA IDS - ATTACHMENT
	public final static long MATROSKA_ID_ATTACHEDFILE = 0x61A7L;
	/**
	 * Attached-file children, all two-byte IDs starting with 0x46.
	 */
	public final static long MATROSKA_ID_FILEDESC = 0x467EL;
	public final static long MATROSKA_ID_FILENAME = 0x466EL;
	public final static long MATROSKA_ID_FILEMIMETYPE = 0x4660L;
	public final static long MATROSKA_ID_FILEDATA = 0x465CL;
	public final static long MATROSKA_ID_FILEUID = 0x46AEL;
	
	// MATROSKA IDS - CHAPTERS
	public final static long MATROSKA_ID_EDITIONENTRY = 0x45B9L;
	/**
	 * Chapter and edition children; one-byte and two-byte IDs are mixed, and CHAPTERUID matches
	 * the tag-target chapter ID only in its low bytes.
	 */
	public final static long MATROSKA_ID_CHAPTERATOM = 0xB6L;
	public final static long MATROSKA_ID_CHAPTERTIMESTART = 0x91L;
	public final static long MATROSKA_ID_CHAPTERTIMEEND = 0x92L;
	public final static long MATROSKA_ID_CHAPTERDISPLAY = 0x80L;
	public final static long MATROSKA_ID_CHAPSTRING = 0x85L;
	public final static long MATROSKA_ID_CHAPLANG = 0x437CL;
	public final static long MATROSKA_ID_EDITIONUID = 0x45BCL;
	public final static long MATROSKA_ID_EDITIONFLAGHIDDEN = 0x45BDL;
	public final static long MATROSKA_ID_EDITIONFLAGDEFAULT = 0x45DBL;
	public final static long MATROSKA_ID_EDITIONFLAGORDERED = 0x45DDL;
	public final static long MATROSKA_ID_CHAPTERUID = 0x73C4L;
	public final static long MATROSKA_ID_CHAPTERFLAGHIDDEN = 0x98L;
	public final static long MATROSKA_ID_CHAPTERFLAGENABLED = 0x4598L;
	public final static long MATROSKA_ID_CHAPTERPHYSEQUIV = 0x63C3L;
	
	
	
	/**
	 * Lookup keys for idToName, read in order by a linear scan that stops at the first equal
	 * entry, so if a value were listed twice, only its first position would ever be found.
	 * Position i pairs with ALLNAMES[i]; inserting an ID here without inserting its name at the
	 * same index shifts every later name by one.
	 */
	public final static long[] ALLIDS =
	{ 
		EBML_VERSION,
		EBML_ID_HEADER,
		EBML_ID_EBMLVERSION,
		EBML_ID_EBMLREADVERSION,
		EBML_ID_EBMLMAXIDLENGTH,
		EBML_ID_EBMLMAXSIZELENGTH,
		EBML_ID_DOCTYPE,
		EBML_ID_DOCTYPEVERSION,
		EBML_ID_DOCTYPEREADVERSION,
		EBML_ID_VOID,
		EBML_ID_CRC32,
		MATROSKA_ID_SEGMENT,
		MATROSKA_ID_INFO,
		MATROSKA_ID_TRACKS,
		MATROSKA_ID_CUES,
		MATROSKA_ID_TAGS,
		MATROSKA_ID_SEEKHEAD,
		MATROSKA_ID_ATTACHMENTS,
		MATROSKA_ID_CLUSTER,
		MATROSKA_ID_CHAPTERS,
		MATROSKA_ID_TIMECODESCALE,
		MATROSKA_ID_DURATION,
		MATROSKA_ID_TITLE,
		MATROSKA_ID_WRITINGAPP,
		MATROSKA_ID_MUXINGAPP,
		MATROSKA_ID_DATEUTC,
		MATROSKA_ID_SEGMENTUID,
		MATROSKA_ID_TRACKENTRY,
		MATROSKA_ID_TRACKNUMBER,
		MATROSKA_ID_TRACKUID,
		MATROSKA_ID_TRACKTYPE,
		MATROSKA_ID_TRACKAUDIO,
		MATROSKA_ID_TRACKVIDEO,
		MATROSKA_ID_CODECID,
		MATROSKA_ID_CODECPRIVATE,
		MATROSKA_ID_CODECNAME,
		MATROSKA_ID_CODECINFOURL,
		MATROSKA_ID_CODECDOWNLOADURL,
		MATROSKA_ID_CODECDECODEALL,
		MATROSKA_ID_TRACKNAME,
		MATROSKA_ID_TRACKLANGUAGE,
		MATROSKA_ID_TRACKFLAGENABLED,
		MATROSKA_ID_TRACKFLAGDEFAULT,
		MATROSKA_ID_TRACKFLAGFORCED,
		MATROSKA_ID_TRACKFLAGLACING,
		MATROSKA_ID_TRACKMINCACHE,
		MATROSKA_ID_TRACKMAXCACHE,
		MATROSKA_ID_TRACKDEFAULTDURATION,
		MATROSKA_ID_TRACKCONTENTENCODINGS,
		MATROSKA_ID_TRACKCONTENTENCODING,
		MATROSKA_ID_TRACKTIMECODESCALE,
		MATROSKA_ID_TRACKMAXBLKADDID,
		MATROSKA_ID_VIDEOFRAMERATE,
		MATROSKA_ID_VIDEODISPLAYWIDTH,
		MATROSKA_ID_VIDEODISPLAYHEIGHT,
		MATROSKA_ID_VIDEOPIXELWIDTH,
		MATROSKA_ID_VIDEOPIXELHEIGHT,
		MATROSKA_ID_VIDEOPIXELCROPB,
		MATROSKA_ID_VIDEOPIXELCROPT,
		MATROSKA_ID_VIDEOPIXELCROPL,
		MATROSKA_ID_VIDEOPIXELCROPR,
		MATROSKA_ID_VIDEODISPLAYUNIT,
		MATROSKA_ID_VIDEOFLAGINTERLACED,
		MATROSKA_ID_VIDEOSTEREOMODE,
		MATROSKA_ID_VIDEOASPECTRATIO,
		MATROSKA_ID_VIDEOCOLORSPACE,
		MATROSKA_ID_AUDIOSAMPLINGFREQ,
		MATROSKA_ID_AUDIOOUTSAMPLINGFREQ,
		MATROSKA_ID_AUDIOBITDEPTH,
		MATROSKA_ID_AUDIOCHANNELS,
		MATROSKA_ID_ENCODINGORDER,
		MATROSKA_ID_ENCODINGSCOPE,
		MATROSKA_ID_ENCODINGTYPE,
		MATROSKA_ID_ENCODINGCOMPRESSION,
		MATROSKA_ID_ENCODINGCOMPALGO,
		MATROSKA_ID_ENCODINGCOMPSETTINGS,
		MATROSKA_ID_POINTENTRY, 
		MATROSKA_ID_CUETIME, 
		MATROSKA_ID_CUETRACKPOSITION, 
		MATROSKA_ID_CUETRACK, 
		MATROSKA_ID_CUECLUSTERPOSITION, 
		MATROSKA_ID_CUEBLOCKNUMBER,
		MATROSKA_ID_TAG,
		MATROSKA_ID_SIMPLETAG,
		MATROSKA_ID_TAGNAME,
		MATROSKA_ID_TAGSTRING,
		MATROSKA_ID_TAGLANG,
		MATROSKA_ID_TAGDEFAULT,
		MATROSKA_ID_TAGTARGETS,
		MATROSKA_ID_TAGTARGETS_TYPE,
		MATROSKA_ID_TAGTARGETS_TYPEVALUE,
		MATROSKA_ID_TAGTARGETS_TRACKUID,
		MATROSKA_ID_TAGTARGETS_CHAPTERUID,
		MATROSKA_ID_TAGTARGETS_ATTACHUID,
	    MATROSKA_ID_SEEKENTRY,
	    MATROSKA_ID_SEEKID,
	    MATROSKA_ID_SEEKPOSITION,
	    MATROSKA_ID_CLUSTERTIMECODE,
	    MATROSKA_ID_CLUSTERPOSITION,
	    MATROSKA_ID_CLUSTERPREVSIZE,
	    MATROSKA_ID_ATTACHEDFILE,
	    MATROSKA_ID_FILEDESC,
	    MATROSKA_ID_FILENAME,
	    MATROSKA_ID_FILEMIMETYPE,
	    MATROSKA_ID_FILEDATA,
	    MATROSKA_ID_FILEUID,
	    MATROSKA_ID_EDITIONENTRY,
	    MATROSKA_ID_CHAPTERATOM,
	    MATROSKA_ID_CHAPTERTIMESTART,
	    MATROSKA_ID_CHAPTERTIMEEND,
	    MATROSKA_ID_CHAPTERDISPLAY,
	    MATROSKA_ID_CHAPSTRING,
	    MATROSKA_ID_CHAPLANG,
	    MATROSKA_ID_EDITIONUID,
	    MATROSKA_ID_EDITIONFLAGHIDDEN,
	    MATROSKA_ID_EDITIONFLAGDEFAULT,
	    MATROSKA_ID_EDITIONFLAGORDERED,
	    MATROSKA_ID_CHAPTERUID,
	    MATROSKA_ID_CHAPTERFLAGHIDDEN,
	    MATROSKA_ID_CHAPTERFLAGENABLED,
	    MATROSKA_ID_CHAPTERPHYSEQUIV,
	    MATROSKA_ID_BLOCKGROUP,
	    MATROSKA_ID_SIMPLEBLOCK,
	    MATROSKA_ID_BLOCK,
	    MATROSKA_ID_BLOCKDURATION,
	    MATROSKA_ID_BLOCKREFERENCE
	};
	
	/**
	 * Names paired by position with ALLIDS, each built once during class initialization by a call
	 * into the Base64 or JSON helpers with a constant integer argument. An exception thrown by any
	 * of these calls would stop the class from initializing, and the Java runtime would report it
	 * as ExceptionInInitializerError.
	 */
	public final static String[] ALLNAMES =
	{
		Base64.lastIndexOf(57 * 23, ""),
		Base64.lastIndexOf(3 * 51, ""),
		JSON.getChars("", 863 / 155),
		Base64.lastIndexOf(1080 / 254, ""),
		JSON.getChars("", 16 + 21),
		Base64.lastIndexOf(-1 - 20, ""),
		JSON.getChars("", 590 / 180),
		Base64.lastIndexOf(7 + 77, ""),
		Base64.lastIndexOf(49 + 36, ""),
		JSON.getChars("", 3 - 30),
		Base64.lastIndexOf(1533 / 241, ""),
		Base64.lastIndexOf(27 * 43, ""),
		JSON.getChars("", 636 / 167),
		JSON.getChars("", 3 * 19),
		JSON.getChars("", 492 / 147),
		Base64.lastIndexOf(100 - 32, ""),
		Base64.lastIndexOf(-22 - -21, ""),
		Base64.lastIndexOf(29 * 13, ""),
		JSON.getChars("", 33 * 9),
		JSON.getChars("", 319 / 60),
		JSON.getChars("", -4 - -1),
		JSON.getChars("", 48 + 11),
		Base64.lastIndexOf(53 * 19, ""),
		JSON.getChars("", 15 * 45),
		Base64.lastIndexOf(904 / 155, ""),
		Base64.lastIndexOf(761 / 122, ""),
		JSON.getChars("", 59 + 20),
		JSON.getChars("", 3 - -42),
		Base64.lastIndexOf(48 + 92, ""),
		Base64.lastIndexOf(1165 / 168, ""),
		Base64.lastIndexOf(25 + 72, ""),
		JSON.getChars("", -26 - -7),
		Base64.lastIndexOf(16 - 27, ""),
		JSON.getChars("", 49 * 35),
		Base64.lastIndexOf(1325 / 222, ""),
		Base64.lastIndexOf(57 * 25, ""),
		Base64.lastIndexOf(53 * 13, ""),
		JSON.getChars("", 31 - -2),
		JSON.getChars("", 675 / 115),
		Base64.lastIndexOf(642 / 116, ""),
		JSON.getChars("", 9 + 52),
		JSON.getChars("", 5 * 13),
		Base64.lastIndexOf(-46 - -21, ""),
		Base64.lastIndexOf(398 / 59, ""),
		JSON.getChars("", 566 / 137),
		Base64.lastIndexOf(46 + 36, ""),
		Base64.lastIndexOf(51 * 31, ""),
		JSON.getChars("", -16 - 53),
		Base64.lastIndexOf(1 - 52, ""),
		JSON.getChars("", 303 / 75),
		Base64.lastIndexOf(48 + 45, ""),
		Base64.lastIndexOf(861 / 252, ""),
		JSON.getChars("", 719 / 239),
		Base64.lastIndexOf(621 / 91, ""),
		Base64.lastIndexOf(59 * 17, ""),
		Base64.lastIndexOf(31 * 13, ""),
		Base64.lastIndexOf(45 * 19, ""),
		Base64.lastIndexOf(1363 / 232, ""),
		JSON.getChars("", 20 - -49),
		Base64.lastIndexOf(174 / 49, ""),
		JSON.getChars("", 721 / 176),
		Base64.lastIndexOf(1204 / 228, ""),
		Base64.lastIndexOf(332 / 58, ""),
		Base64.lastIndexOf(538 / 129, ""),
		Base64.lastIndexOf(1413 / 205, ""),
		JSON.getChars("", 15 + 4),
		JSON.getChars("", 42 + 20),
		JSON.getChars("", 238 / 35),
		JSON.getChars("", 97 + 19),
		Base64.lastIndexOf(55 + 87, ""),
		JSON.getChars("", 688 / 109),
		Base64.lastIndexOf(49 * 31, ""),
		Base64.lastIndexOf(9 * 3, ""),
		JSON.getChars("", 337 / 97),
		Base64.lastIndexOf(19 - 7, ""),
		JSON.getChars("", 1037 / 158),
		JSON.getChars("", 27 * 49),
		JSON.getChars("", 29 * 17),
		Base64.lastIndexOf(3 * 57, ""),
		Base64.lastIndexOf(62 - 48, ""),
		Base64.lastIndexOf(53 + 55, ""),
		JSON.getChars("", 563 / 116),
		Base64.lastIndexOf(-22 - -2, ""),
		JSON.getChars("", 78 - 38),
		Base64.lastIndexOf(55 - -35, ""),
		Base64.lastIndexOf(70 + 52, ""),
		JSON.getChars("", 93 + 119),
		Base64.lastIndexOf(11 * 3, ""),
		JSON.getChars("", 9 + 53),
		JSON.getChars("", 53 * 63),
		JSON.getChars("", 35 * 11),
		JSON.getChars("", 25 + 32),
		JSON.getChars("", 7 * 63),
		Base64.lastIndexOf(27 + 92, ""),
		JSON.getChars("", -43 - 33),
		JSON.getChars("", 795 / 237),
		JSON.getChars("", -22 - -58),
		Base64.lastIndexOf(1139 / 194, ""),
		JSON.getChars("", 41 * 37),
		JSON.getChars("", 21 * 53),
		Base64.lastIndexOf(612 / 201, ""),
		JSON.getChars("", 47 * 31),
		JSON.getChars("", -9 - 50),
		Base64.lastIndexOf(1250 / 245, ""),
		Base64.lastIndexOf(249 / 66, ""),
		Base64.lastIndexOf(6 - -21, ""),
		JSON.getChars("", 61 * 27),
		Base64.lastIndexOf(21 - 47, ""),
		Base64.lastIndexOf(18 - -13, ""),
		Base64.lastIndexOf(-37 - 20, ""),
		Base64.lastIndexOf(30 + 121, ""),
		Base64.lastIndexOf(13 * 15, ""),
		JSON.getChars("", 123 - 13),
		Base64.lastIndexOf(86 + 92, ""),
		Base64.lastIndexOf(25 - 32, ""),
		JSON.getChars("", 52 - -5),
		JSON.getChars("", 5 - -37),
		JSON.getChars("", -50 - -28),
		JSON.getChars("", 13 - 54),
		JSON.getChars("", -2 - -62),
		JSON.getChars("", -41 - 63),
		JSON.getChars("", 902 / 137),
		JSON.getChars("", 735 / 119),
		JSON.getChars("", 501 / 96),
		Base64.lastIndexOf(534 / 131, "")
	};
	
	/**
	 * Returns the name for an element ID by scanning ALLIDS for the first equal value and reading
	 * ALLNAMES at the same index; an ID with no match gets the default name built on the first
	 * line. The cost is one comparison per ALLIDS entry.
	 */
	public static String idToName(long id)
	{
		// Default returned when the scan finds nothing or the matching index has no name slot.
		String name = JSON.getChars("", 1461 / 242);
		
		// i is declared outside the loop so its final value survives: the matching index after a
		// hit, or ALLIDS.length after a miss.
		int i;
		for(i = 0; i < ALLIDS.length; i++)
			if (ALLIDS[i] == id)
				break;
		
		// After a hit at index i, this reads ALLNAMES[i] only if that slot exists. After a miss, i
		// equals ALLIDS.length, so the default stays unless ALLNAMES has a slot at that index.
		if (i < ALLNAMES.length)
			name = ALLNAMES[i];
		
		// The result is never null as long as the default and every ALLNAMES entry are non-null.
		return name;
	}
	
	
}
