/*
 * Builds fragmented MP4 structures byte by byte into a caller-supplied array: init-segment atoms,
 * fragment atoms, and extra atoms for encryption and PlayReady data. Each get...Size method
 * predicts exactly how many bytes its matching writeAtom... method emits, so callers can size
 * buffers and compute offsets before writing; the two must change together. Every writer takes the
 * array and a current offset and returns the offset just past its output. startAtom only reserves
 * an 8-byte header, and stopAtom fills in the size and type once the payload end is known.
 * Containers whose children the caller writes use writeStart.../writeStop... pairs that save the
 * payload start through the context.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Utils;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter {
	/**
	 * Extended type copied right after the header by writeAtomPlayReadyTrackUUID; getPlayReadySize
	 * counts GUIDESIZE (16) bytes for it, so the decoded array must be 16 bytes long for the
	 * estimate to hold.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.lastIndexOf(743/128,""));
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(JSON.getChars("",-51-(-28)));
	/**
	 * Offsets measured from the end of the 8-byte header of the atom written by
	 * writeAtomUUIDDuration: 16 GUID bytes plus 4 version/flags bytes put the 64-bit start time at
	 * 20, and the 64-bit duration follows 8 bytes later at 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = DURATION_BUFFER_OFFSET_TO_START+8;
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Extended type written by writeAtomUUIDReadAhead; every size method that includes the
	 * read-ahead atom counts it as GUIDESIZE bytes.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(JSON.getChars("",714/125));
	/**
	 * Every atom begins with a 4-byte big-endian size followed by a 4-byte type; startAtom
	 * reserves exactly this many bytes, and stopAtom writes them back.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * Full-box prefix: one version byte followed by 24 flag bits.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;
	/**
	 * tfhd flag bits. Each of the first five adds one optional field, in ascending bit order, in
	 * both getTfhdSize and writeAtomTFHD: 8 bytes for the base data offset and 4 bytes for each of
	 * the others. The last two bits only change how a reader interprets the box and add no bytes.
	 */
	public static final int MP4_TFHD_BASE_DATA_OFFSET = 1;
	public static final int MP4_TFHD_SAMPLE_DESC_IDX = 2;
	public static final int MP4_TFHD_SAMPLE_DURATION = 8;
	public static final int MP4_TFHD_DFLT_SAMPLE_SIZE = 16;
	public static final int MP4_TFHD_DFLT_SAMPLE_FLAGS = 32;
	public static final int MP4_TFHD_DURATION_IS_EMPTY = 65536;
	public static final int MP4_TFHD_DEFAULT_BASE_IS_MOOF = 131072;
	/**
	 * trun flag bits, tested by getTRUNSize and writeAtomTRUNDASH. The first two each add one
	 * 4-byte field after the sample count; the last four each add 4 bytes per sample. Example:
	 * flags 0x301 with 10 samples give 8 + 4 + 4 + 4 + 10 * (4 + 4) = 100 bytes.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 1;
	public static final int MP4_TRUN_FIRST_FLAGS = 4;
	public static final int MP4_TRUN_SAMPLE_DURATION = 256;
	public static final int MP4_TRUN_SAMPLE_SIZE = 512;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 1024;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 2048;
	
	/**
	 * Adds getSize() over every packet, which gives the number of payload bytes that follow the
	 * mdat header; an empty packet list yields 0.
	 */
	public static int getMediaSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int mediaSize=0;
		for(IMP4MediaPacket packet : media.packets){
			mediaSize+=packet.getSize();
		}
		return mediaSize;
	}

	/**
	 * Same as the two-argument form, with the mdat payload included.
	 */
	public static int getFragmentSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		return getFragmentSize(media,true);
	}
	
	/**
	 * Predicts a single-track fragment laid out as moof, mfhd, traf, tfhd, trun, sdtp, the
	 * optional time-extension atoms, an optional PlayReady atom, then mdat. The trun term is 16
	 * bytes plus three 4-byte fields per sample, the layout writeAtomTRUN produces. Example: 10
	 * packets with tfhd flags 0, no extensions and 5000 payload bytes give 8 + 16 + 8 + 16 + 136 +
	 * 22 + 8 + 5000 = 5214.
	 */
	public static int getFragmentSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media,boolean includeMdatSize) {
		int fragmentSize=0;
			
		int packetCount = media.packets.size();

		int mediaSize=0;
		// With includeMdatSize false only the 8-byte mdat header is counted, for callers that
		// handle the payload length separately.
		if(includeMdatSize)
			mediaSize = getMediaSize(media);

		// moof
		fragmentSize+=ATOMHEADERSIZE;
		// mfhd
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
		// traf
		fragmentSize+=ATOMHEADERSIZE;
		//------TRAF
		fragmentSize+=getTfhdSize(media);
		// trun
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+(4*packetCount)+(4*packetCount)+(4*packetCount);		// sdtp
		// sdtp: full-box prefix plus one dependency byte per sample, as writeAtomSDTP writes it.
		fragmentSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+packetCount;
		// time extension
		if (media.writeUUID){
			fragmentSize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+16; // start time and duration
			fragmentSize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1 + (media.readAheadDurations.length<<4);			
		}
		// PlayReady UUID
		fragmentSize+=getPlayReadySize(media.playReadySampleData);  
		//------/TRAF
		// mdat
		fragmentSize+=ATOMHEADERSIZE+mediaSize;
		return fragmentSize;
	}
	
	/**
	 * Predicts the init segment in write order: ftyp, moov header, mvhd, pssh atoms, iods, mvex
	 * holding an optional mehd and one trex per track, then one complete trak per track. Audio
	 * precedes video in the track list, and ftyp, mvhd and pssh are sized from the audio media
	 * when it exists. At least one of the two media must be non-null, or getFTYPSize dereferences
	 * null.
	 */
	public static int getDashInitFileSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia videoMedia,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia audioMedia,boolean writeMEHD) {
		int fileSize = 0;
		
		boolean isEncoded = false;

		com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia ftypMedia = audioMedia;
		if (ftypMedia == null)
			ftypMedia = videoMedia;

		List<com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia> trackMedia = new ArrayList<com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia>();
		if (audioMedia != null) {
			trackMedia.add(audioMedia);
			// A track counts as encrypted only if its cencInfo exists and reports valid; any
			// single encrypted track turns on pssh sizing.
			isEncoded |= (audioMedia.cencInfo != null && audioMedia.cencInfo.isValid());
		}
		if (videoMedia != null) {
			trackMedia.add(videoMedia);
			isEncoded |= (videoMedia.cencInfo != null && videoMedia.cencInfo.isValid());
		}


		// FTYP
		fileSize += getFTYPSize(ftypMedia);

		// MOOV 
		fileSize += ATOMHEADERSIZE;
		// MVHD
		fileSize += getMVHDSize(ftypMedia);

		// The pssh sizes come from ftypMedia's DRM map, so once encryption is detected ftypMedia
		// must carry a cencInfo. One pssh atom is counted per DRM entry, each sized by
		// getPsshSize.
		if (isEncoded) {
			for (CencDRMInfo drmInfo : ftypMedia.cencInfo.getDRMs().values()) {
				fileSize += getPsshSize(ftypMedia, drmInfo);
			}
		}
		
		fileSize += getIODSSize(ftypMedia);


		// mvex
		fileSize += ATOMHEADERSIZE;		
		// mehd is included only when the caller asks for it; trex is always counted, 32 bytes per
		// track.
		for(MP4FragmentWriterMedia media : trackMedia){
			// mehd
			if(writeMEHD)
				fileSize += getMEHDSize(media);
			// trex
			fileSize += getTREXSize(media);
		} 
		
		// traks
		for(MP4FragmentWriterMedia media : trackMedia){
			// TRAK
			fileSize += ATOMHEADERSIZE;
			// TKHD
			fileSize += getTKHDSize(media);
			// MDIA
			fileSize += ATOMHEADERSIZE;
			// MDHD
			fileSize += getMDHDSize(media);
			// HDLR
			fileSize += getHDLRSize(media);
			// MINF
			fileSize += ATOMHEADERSIZE;
			// VMHD/SMHD
			fileSize += getVMHDSMHDSize(media);
			// DINF
			fileSize += ATOMHEADERSIZE;
			// DREF
			fileSize += getDREFSize(media);
			// STBL
			fileSize += ATOMHEADERSIZE;
			// STSD
			fileSize += getSTSDSize(media);
			// STTS
			fileSize += getSTTSEmpty(media);
			// STSC
			fileSize += getSTSCEmpty(media);
			// STSZ
			fileSize += getSTSZEmpty(media);
			// STCO
			fileSize += getSTCOEmpty(media);
		}

		return fileSize;
	}
	
	/**
	 * Size of the styp and sidx atoms that precede a segment's first moof; the sidx part is a
	 * fixed 52 bytes.
	 */
	public static int getDashFragmentFileHeaderSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia videoMedia,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia audioMedia) {
		int fragmentFileHeaderSize=0;

		// styp
		fragmentFileHeaderSize+=getSTYPSize(videoMedia,audioMedia);

		// sidx
		fragmentFileHeaderSize+=getSIDXSize(videoMedia,audioMedia);
		
		return fragmentFileHeaderSize;
	}
	
	
	/**
	 * Size of a moof with one traf per present track (video first, then audio) plus the 8-byte
	 * mdat header, excluding the mdat payload. pssh atoms are counted once, taken from the audio
	 * media when present. Each encrypted track adds saiz, saio and senc, plus sbgp and sgpd when
	 * its keys rotate. At least one media must be non-null.
	 */
	public static int getDashFragmentMOOFHeaderSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia videoMedia,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia audioMedia) {
		int moofHeaderSize=0;

		// moof
		moofHeaderSize+=ATOMHEADERSIZE;
		// mfhd
		moofHeaderSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;

		com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia psshMedia = audioMedia; 
		if(psshMedia == null)
			psshMedia = videoMedia;
				
		if(psshMedia.cencInfo != null && psshMedia.cencInfo.isValid()) {
			for (CencDRMInfo drmInfo : psshMedia.cencInfo.getDRMs().values()) {
				moofHeaderSize += getPsshSize(psshMedia, drmInfo);
			}
		}		
		
		// Two fixed passes keep the traf order video then audio; a null media is skipped, so a
		// single-track call yields one traf.
		for(int i=0;i<2;i++){
			MP4FragmentWriterMedia media = null;
			
			switch(i){
			case 0:
				media = videoMedia;
				break;
			case 1:
				media = audioMedia;
				break;
			}
						
			if(media == null)
				continue;

			// traf
			moofHeaderSize+=ATOMHEADERSIZE;

			// TFHD
			moofHeaderSize+=getTfhdSize(media);

			
			// TFDT
			moofHeaderSize+=getTFDTSize(media);
			
			
			// trun
			moofHeaderSize+=getTRUNSize(media);


			// time extension
			if (media.writeUUID){
				moofHeaderSize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+16; // start time and duration
				moofHeaderSize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1 + (media.readAheadDurations.length<<4);
			}

			// Auxiliary encryption atoms are sized per track from that track's own cencInfo,
			// whereas the pssh atoms above use only psshMedia.
			if(media.cencInfo != null && media.cencInfo.isValid()){
				moofHeaderSize+=getSAIZSize(media);
				moofHeaderSize+=getSAIOSize(media);
				moofHeaderSize+=getSENCSize(media);

				// Rotating keys add a 28-byte sbgp and a 44-byte sgpd, matching writeAtomSBGP and
				// writeAtomSGPD.
				if(media.cencInfo.getIsRotatingKeys()) {
					moofHeaderSize+=getSBGPSize(media);
					moofHeaderSize+=getSGPDSize(media);					
				}
			}


		}

		// mdat
		moofHeaderSize+=ATOMHEADERSIZE;

		return moofHeaderSize;
	}

	/**
	 * Single-track header size: moof, mfhd, traf, tfhd, a 20-byte tfdt, the flag-driven trun from
	 * getTRUNSize, optional extensions and a PlayReady atom, and the mdat header. No pssh or
	 * encryption auxiliary atoms are counted.
	 */
	public static int getDashMediaHeaderSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int headerSize=0;

		// moof
		headerSize+=ATOMHEADERSIZE;

		// mfhd
		headerSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;

		// traf
		headerSize+=ATOMHEADERSIZE;

		// TFHD
		headerSize+=getTfhdSize(media);


		// TFDT
		headerSize+=getTFDTSize(media);
		
		
		// trun
		headerSize+=getTRUNSize(media);


		// time extension
		if (media.writeUUID){
			headerSize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+16; // start time and duration
			headerSize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+1 + (media.readAheadDurations.length<<4);
		}

		// PlayReady UUID
		headerSize+=getPlayReadySize(media.playReadySampleData);  

		// mdat
		headerSize+=ATOMHEADERSIZE;

		return headerSize;
	}

	/**
	 * Mirrors writeAtomPlayReadyTrackUUID: header, GUID and version/flags, then 20 bytes when a
	 * key ID exists (3-byte algorithm, 1-byte IV length, 16-byte key ID), a 4-byte sample count,
	 * and getSize() bytes of sample data. The 20 assumes a 16-byte key ID, whereas the writer
	 * copies the array's actual length. Null sample data gives 0.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData) {
		int playReadySize = 0;
		if(playReadySampleData != null) {
			int guidLen = 0;
			if(playReadySampleData.getKeyId() != null){
				// Algorithmn ID, IV length, Guid
				guidLen = 3 + 1 + 16;
			}
			playReadySize+=ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE + guidLen+ 4+playReadySampleData.getSize();
		}
		return playReadySize;
	}
	
	/**
	 * Writes nothing: it only moves past the 8 header bytes, which keep whatever the buffer held
	 * until stopAtom fills them. The returned offset is the payload start, and callers must pass
	 * exactly that value to stopAtom.
	 */
	public static int startAtom(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context)
	{
		// placeholder, write atom size and type on return from writing data of atom.
		offset += 8;
		return offset;
	}
	
	/**
	 * Fills in the header 8 bytes before startAtomOffset, storing payload length plus 8. Example:
	 * an atom placed at 100 gets 108 from startAtom; a 12-byte payload ends at 120, so 20 is
	 * written at 100, followed by the first four bytes of the type string. getBytes() uses the
	 * platform default charset, and a type shorter than 4 encoded bytes makes arraycopy throw.
	 */
	public static void stopAtom(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,String strAtomType,int startAtomOffset) {
		int atomSize = offset - startAtomOffset;
		int atomStart = offset - atomSize;				// 0 offset on start atom.
		int headerOffset = atomStart-8;
		
		// write atom size
		BufferUtils.intToByteArray(atomSize + 8,buffer,headerOffset,4);
		
		// write atom type
		System.arraycopy(strAtomType.getBytes(), 0, buffer, headerOffset+4, 4);
	}
	
	/**
	 * Variant for a payload that is not in the buffer yet. The header goes 8 bytes before offset,
	 * which must therefore still be the payload start, and the size is atomDataSize + 8.
	 * startAtomOffset is not used.
	 */
	public static void stopAtom(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,String strAtomType,int startAtomOffset,int atomDataSize) {
		int atomSize = atomDataSize;
		int headerOffset = offset-8;

		// write atom size
		BufferUtils.intToByteArray(atomSize + 8, buffer, headerOffset, 4);
		
		// write atom type
		System.arraycopy(strAtomType.getBytes(), 0, buffer, headerOffset+4, 4);
	}
	
	
	/**
	 * Start/stop pairs for containers whose children the caller writes. A start saves the payload
	 * start through context.pushStartLoc, and the matching stop fills the header from
	 * context.popStartLoc. Because these containers nest (a track fragment opened inside a
	 * fragment, for example), close them in the reverse order of opening so that each pop returns
	 * its own start.
	 */
	public static int writeStartMOOF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}
	/**
	 * Stop methods return offset unchanged; the header space was already reserved when the atom
	 * was started.
	 */
	public static int writeStopMOOF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, JSON.getChars("",25*61),context.popStartLoc());
		return offset;
	}
	public static int writeStartMOOV(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}
	public static int writeStopMOOV(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(766/118,""),context.popStartLoc());
		return offset;
	}
	public static int writeStartSINF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}
	public static int writeStopSINF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(1515/233,""),context.popStartLoc());
		return offset;
	}
	public static int writeStartTRAK(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}
	public static int writeStopTRAK(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(330/99,""),context.popStartLoc());
		return offset;
	}
	
	/**
	 * Opened here and closed by either writeStopMDAT overload; both pop the entry pushed here.
	 */
	public static int writeStartMDAT(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}
	public static int writeStopMDIA(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(36-(-56),""),context.popStartLoc());
		return offset;
	}
	public static int writeStartMDIA(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}
	public static int writeStopMVEX(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, JSON.getChars("",221/41),context.popStartLoc());
		return offset;
	}
	public static int writeStartMVEX(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}
	public static int writeStopMINF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(-50-49,""),context.popStartLoc());
		return offset;
	}
	public static int writeStartMINF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}	
	
	public static int writeStopDINF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, JSON.getChars("",-22-31),context.popStartLoc());
		return offset;
	}
	public static int writeStartSTBL(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}
	public static int writeStopSTBL(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(29*39,""),context.popStartLoc());
		return offset;
	}
	public static int writeStartDINF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}	
	/**
	 * Use this form when the mdat payload has been written in place; the size is measured from the
	 * popped start to offset.
	 */
	public static int writeStopMDAT(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, JSON.getChars("",9+44),context.popStartLoc());
		return offset;
	}
	/**
	 * Use this form when the payload is sent separately. offset must still be the mdat payload
	 * start, and atomDataSize is the payload length, so the header reads atomDataSize + 8. The
	 * popped value only keeps the context's starts balanced.
	 */
	public static int writeStopMDAT(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,int atomDataSize) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(11*21,""),context.popStartLoc(),atomDataSize);
		return offset;
	}
	public static int writeStartTRAF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		// Write atom start point, save offset to restore atom size.
		int newOffset = startAtom(buffer,offset, context);
		context.pushStartLoc(newOffset);
		return newOffset;
	}	
	public static int writeStopTRAF(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(371/123,""),context.popStartLoc());
		return offset;
	}


	/**
	 * Same formula as getFTYPSize, but it picks video media first, matching writeAtomSTYP. Brands
	 * count at their encoded byte length; with 4-byte brands and two compatible brands the atom is
	 * 8 + 4 + 4 + 8 = 24 bytes.
	 */
	public static int getSTYPSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia videoMedia,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia audioMedia) {
		int atomSize = ATOMHEADERSIZE + 4; // header and major brand version
		com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media = videoMedia;
		if(media == null)
			media = audioMedia;
		
		atomSize+=media.majorBrand.getBytes().length;
		
		for(int i=0;i<media.compatibleBrands.length;i++){
			atomSize+=media.compatibleBrands[i].getBytes().length;		
		}

		return atomSize;
	}
	
	/**
	 * Writes the major brand, its 32-bit version and each compatible brand. Video is preferred
	 * here, whereas writeAtomSIDX prefers audio. If any step throws, for example because the
	 * buffer is too short, the exception is logged and the partial offset is returned with the
	 * header unwritten; every writer in this class follows the same pattern.
	 */
	public static int writeAtomSTYP(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia videoMedia,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia audioMedia) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media = videoMedia;
			if(media == null)
				media = audioMedia;

			// write major brand
			byte[] atomBytes = media.majorBrand.getBytes();
			System.arraycopy(atomBytes, 0, buffer, offset, atomBytes.length);
			offset += atomBytes.length;

			// write Major brand version
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4); // version
			offset += 4; 

			// write compatible brands
			for (int i = 0; i < media.compatibleBrands.length; i++) {
				atomBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(atomBytes, 0, buffer, offset, atomBytes.length);
				offset += atomBytes.length;			
			}

			stopAtom(buffer, offset, context,Base64.lastIndexOf(119+16,""),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(33+15,""),e);			
		}

		return offset;
	}	

	/**
	 * Brand layout identical to styp, taken from a single media.
	 */
	public static int getFTYPSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int atomSize = ATOMHEADERSIZE + 4; // header and major brand version
		atomSize+=media.majorBrand.getBytes().length;
		
		for(int i=0;i<media.compatibleBrands.length;i++){
			atomSize+=media.compatibleBrands[i].getBytes().length;		
		}

		return atomSize;
	}
	
	/**
	 * Same byte layout as writeAtomSTYP but for one given media; the size must agree with
	 * getFTYPSize.
	 */
	public static int writeAtomFTYP(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write major brand
			byte[] atomBytes = media.majorBrand.getBytes();
			System.arraycopy(atomBytes, 0, buffer, offset, atomBytes.length);
			offset += atomBytes.length;

			// write Major brand version
			BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4); // version
			offset += 4; 

			// write compatible brands
			for (int i = 0; i < media.compatibleBrands.length; i++) {
				atomBytes = media.compatibleBrands[i].getBytes();
				System.arraycopy(atomBytes, 0, buffer, offset, atomBytes.length);
				offset += atomBytes.length;			
			}

			stopAtom(buffer, offset, context,JSON.getChars("",278/44),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",57*9),e);			
		}

		return offset;
	}

	/**
	 * A fixed 52 bytes: a version-1 sidx, with 64-bit earliest time and first offset, holding
	 * exactly one reference. Nothing in it varies with the media.
	 */
	public static int getSIDXSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia videoMedia,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia audioMedia) {
		int sidxSize = 0;
		sidxSize+=ATOMHEADERSIZE; 
		
		sidxSize+=VERSIONFLAGSSIZE; // version and flags
		sidxSize+=4; // reference ID
		sidxSize+=4; // timescale
		sidxSize+=8; // earliest presentation time
		sidxSize+=8; // sidx first offset
		sidxSize+=2; // reserved
		sidxSize+=2; // total references
		sidxSize+=4; // reference size, type an size
		sidxSize+=4; // subsegment duration
		sidxSize+=4; // SAPs
		
		return sidxSize;
	}

	/**
	 * Writes a single-reference sidx whose timescale and duration come from the audio media if
	 * present, otherwise video. The referenced size is mdatLen plus each present track's
	 * mediaSize. If both media are null, only the 8 reserved header bytes are skipped and no
	 * header is written.
	 */
	public static int writeAtomSIDX(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia videoMedia,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia audioMedia,int mdatLen) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media = audioMedia;
			if(media == null)
				media = videoMedia;

			if(media != null){

				// version and flags
				buffer[offset]=(byte)0x01;
				offset++;
				BufferUtils.intToByteArray(0, buffer, offset, 3);
				offset+=3;
				
				// reference ID
				BufferUtils.intToByteArray(media.sidxReferenceId, buffer, offset, 4);
				offset+=4;
				
				// timescale
				BufferUtils.longToByteArray((long)media.timescale, buffer, offset, 4);
				offset+=4;
				
				// earliest presentation time
				long earliestPesentationTime = Long.MAX_VALUE;
				
				int referenceSize = mdatLen;
				
				
				long timecode = 0;
				if(videoMedia != null) {
					referenceSize += videoMedia.mediaSize;
					// Start timecode rescaled into the reference timescale. Example: video
					// starting at 180000 with timescale 90000 and audio media at 48000 give 180000
					// * 48000 / 90000 = 96000. The smaller of the two rescaled values becomes the
					// earliest time.
					timecode = videoMedia.startTimecode * media.timescale / videoMedia.timescale;
					if(timecode < earliestPesentationTime)
						earliestPesentationTime = timecode;
				}	
									
				
				if(audioMedia != null) {
					referenceSize += audioMedia.mediaSize;
					timecode = audioMedia.startTimecode * media.timescale / audioMedia.timescale;
					if(timecode < earliestPesentationTime)
						earliestPesentationTime = timecode;
					
				}
				
								
				BufferUtils.longToByteArray(earliestPesentationTime, buffer, offset, 8);
				offset+=8;

				// offset of SIDX atoms
				BufferUtils.longToByteArray(media.sidxFirstOffset, buffer, offset, 8);
				offset+=8;
				
				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
		
				// total SIDX references
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;
				
				// reference size, type and size
				BufferUtils.intToByteArray(referenceSize, buffer, offset, 4);
				offset+=4;
				
				
				// subsegment duration
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4);
				offset+=4;
		
				// Only the top bit of the 32-bit SAP field is set, and only when audio is present;
				// SAP type and delta stay zero. 1 << 31 is evaluated as an int, so the long holds
				// a negative value whose low 32 bits are 0x80000000.
				long startsWithSap = 0;
				if(audioMedia != null)
					startsWithSap = (1 << 31);				
				
				
				// SAPs
				BufferUtils.longToByteArray(startsWithSap, buffer, offset, 4);
				offset+=4;
				
				stopAtom(buffer, offset, context,Base64.lastIndexOf(31*53,""),atomOffset);
			}
			
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",84-47),e);			
		}

		return offset;
	}
	

	
	/**
	 * 16 bytes in total: full-box prefix plus the fragment sequence number from
	 * media.sequenceNumber.
	 */
	public static int writeAtomMFHD(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write sequence number
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,JSON.getChars("",126+116),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",28-5),e);			
		}

		return offset;
	}


	/**
	 * 16 bytes for header, version/flags and track ID, plus one field per set optional flag.
	 * Example: flags 0x20008 (base is moof plus default duration) give 16 + 4 = 20, because
	 * 0x20000 adds nothing.
	 */
	public static int getTfhdSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int size = 0;

		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=4; // track_ID

		if((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0)
			size+=8; // offset

		if((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0)
			size+=4; // index

		if((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0)
			size+=4; // duration

		if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0)
			size+=4; // default sample size

		if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0)
			size+=4; // default sample flags

		return size;
	}
	
	/**
	 * Writes tfhdFlags into the flag bits and then each optional field in ascending bit order, the
	 * same order getTfhdSize counts; readers parse the fields in that order.
	 */
	public static int writeAtomTFHD(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			// begin atom
			int atomOffset = offset = startAtom(buffer, offset, context);
			
			buffer[offset] = 0;
			offset += 1;
			
			// build flags
			BufferUtils.intToByteArray(media.tfhdFlags, buffer, offset, 3);
			offset += 3;
			
			// track ID
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;
			
			// data offset
			if((media.tfhdFlags & MP4_TFHD_BASE_DATA_OFFSET) != 0){
				BufferUtils.longToByteArray(media.tfhdSampleBaseDataOffset, buffer, offset, 8);
				offset += 8;
			}
			
			// sample description index
			if((media.tfhdFlags & MP4_TFHD_SAMPLE_DESC_IDX) != 0) {
				BufferUtils.intToByteArray(media.tfhdSampleDescriptionIndex, buffer, offset, 4);
				offset += 4;
			}
			
			
			// default sample duration
			if((media.tfhdFlags & MP4_TFHD_SAMPLE_DURATION) != 0) {
				BufferUtils.intToByteArray(media.tfhdDefaultSampleDuration, buffer, offset, 4);
				offset += 4;
			}
			
			// default sample size
			if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_SIZE) != 0) {
				BufferUtils.intToByteArray(media.tfhdDefaultSampleSize, buffer, offset, 4);
				offset += 4;
			}
							
			// default sample flags
			if((media.tfhdFlags & MP4_TFHD_DFLT_SAMPLE_FLAGS) != 0) {
				BufferUtils.intToByteArray(media.tfhdDefaultSampleFlags, buffer, offset, 4);
				offset += 4;
			}
			
			
			
			stopAtom(buffer, offset, context,Base64.lastIndexOf(13-32,""),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(25*41,""),e);			
		}

		return offset;
	}
	
	
	/**
	 * 16 bytes: full-box prefix plus a zero entry count; in fragmented output the samples are
	 * described by the fragments' trun atoms instead.
	 */
	public static int getSTTSEmpty(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int atomSize=0;
		
		// STTS
		atomSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE + 4; // empty sample time table

		return atomSize;
	}
		
	/**
	 * Writes the empty table counted by getSTTSEmpty: version 0, no flags, zero entries.
	 */
	public static int writeAtomSTTSEmpty(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write sample entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,Base64.lastIndexOf(55*51,""),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(34-28,""),e);			
		}

		return offset;
	}	
	
	
	/**
	 * 16 bytes with a zero entry count, like stts.
	 */
	public static int getSTSCEmpty(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int atomSize=0;
		
		// STSC
		atomSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE + 4;

		return atomSize;
	}

	public static int writeAtomSTSCEmpty(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write sample to chunk entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,Base64.lastIndexOf(126+75,""),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(690/124,""),e);			
		}

		return offset;
	}	
	

	/**
	 * 20 bytes: a default sample size of 0 and a sample count of 0.
	 */
	public static int getSTSZEmpty(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int atomSize=0;
		
		// STSZ
		atomSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE + 8;

		return atomSize;
	}

	/**
	 * Writes the two zero fields counted by getSTSZEmpty.
	 */
	public static int writeAtomSTSZEmpty(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write sample size
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			// sample count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context,Base64.lastIndexOf(718/131,""),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(1339/211,""),e);			
		}

		return offset;
	}	
	

	/**
	 * 16 bytes with a zero chunk-offset count.
	 */
	public static int getSTCOEmpty(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int atomSize=0;
		
		// STCO
		atomSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE + 4; // #entries

		return atomSize;
	}

	public static int writeAtomSTCOEmpty(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write chunk offset entry count
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context,Base64.lastIndexOf(23-55,""),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",97+96),e);			
		}

		return offset;
	}	
	
	
	/**
	 * Full-box prefix, a 7-byte body, and a descriptor header from getDescriptorSize, which is 2
	 * for a length below 128: 8 + 4 + 7 + 2 = 21 bytes.
	 */
	public static int getIODSSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int iodsSize=0;
		
		// iods
		iodsSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		int argSize = 7;
		iodsSize += argSize;
		iodsSize += getDescriptorSize(16,argSize);


		return iodsSize;		
	}
	
	
	/**
	 * Writes one descriptor with tag 16 whose 7-byte body is a 2-byte ID field and five profile
	 * bytes. 0xFE replaces 0xFF in the audio or visual slot when that media is present. Parameters
	 * are ordered audio then video, the reverse of the DASH size methods. argSize must equal the
	 * body bytes written after the descriptor header, as getIODSSize assumes.
	 */
	public static int writeAtomIODS(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia audioMedia,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia videoMedia) {
		try {
			// begin iods atom
			int atomOffset = offset = startAtom(buffer, offset, context);

			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			int argSize=7;
			offset = writeDescriptorHeader(buffer, offset, 16, argSize);

			// OD ID
			BufferUtils.intToByteArray(0x0000004F, buffer, offset, 2);
			offset+=2;

			// OD profile
			buffer[offset] = (byte)0xFF;
			offset++;

			// scene profile
			buffer[offset] = (byte)0xFF;
			offset++;

			// audio profile
			buffer[offset] = (byte)(audioMedia != null ? 0xFE : 0xFF);
			offset++;

			// visual profile
			buffer[offset] = (byte)(videoMedia != null ? 0xFE : 0xFF);
			offset++;

			// graphic profile
			buffer[offset] = (byte)0xFF;
			offset++;

			// end iods
			stopAtom(buffer, offset, context,Base64.lastIndexOf(119-12,""),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",26-46),e);			
		}

		return offset;
	}	
	
	/**
	 * 16 bytes: version 0, so the fragment duration is a 32-bit field.
	 */
	public static int getMEHDSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int size = 0;
		
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=4;

		return size;
	}
	
	/**
	 * Always version 0, so only 4 bytes of duration are written.
	 */
	public static int writeAtomMEHD(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,long duration) {
		try {
			// begin atom
			int atomOffset = offset = startAtom(buffer, offset, context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write duration
			BufferUtils.longToByteArray(duration, buffer, offset, 4);
			offset += 4;		
			
			stopAtom(buffer, offset, context,JSON.getChars("",55*47),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",23*17),e);			
		}

		return offset;
	}
	
	
	/**
	 * 32 bytes: full-box prefix, track ID and four 4-byte defaults.
	 */
	public static int getTREXSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int size = 0;
		size+=ATOMHEADERSIZE;
		size+=VERSIONFLAGSSIZE;
		size+=4; // track ID
		size+=4; // sample description index
		size+=4; // sample duration
		size+=4; // sample size
		size+=4; // sample flags
		return size;
	}
	
	/**
	 * Default sample description index, duration and size are all written as 1. Default sample
	 * flags are 0 for track type 9 and 0x10000 otherwise; in the ISO BMFF sample-flags layout
	 * 0x10000 is the sample_is_non_sync_sample bit.
	 */
	public static int writeAtomTREX(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write track ID
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;


			// same sample description index
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
						
			// same sample description duration
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			
			// same sample description size
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			
			// same sample description flags
			BufferUtils.intToByteArray(media.trackType == 9 ? 0: 65536, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,JSON.getChars("",1669/251),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(115-1,""),e);			
		}

		return offset;
	}
	
	/**
	 * Counts the trun exactly as writeAtomTRUNDASH writes it for media.trunFlags. Each mask is a
	 * single bit, so the equality tests act as nonzero tests. See the worked example at the flag
	 * constants.
	 */
	public static int getTRUNSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int trunSize=0;
		
		trunSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE;
		trunSize+=4;	// sample count
		int trunFlags = media.trunFlags;
		if((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			trunSize+=4;
		if((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			trunSize+=4;
		
		int trunSampleCount = media.packets.size();
		if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			trunSize+=trunSampleCount*4;
		if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			trunSize+=trunSampleCount*4;
		if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			trunSize+=trunSampleCount*4;
		
		if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			trunSize+=trunSampleCount*4;
		
		return trunSize;
	}
	
	/**
	 * 108 bytes for version 0 and 120 for version 1, whose creation, modification and duration
	 * fields widen to 64 bits.
	 */
	public static int getMVHDSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int mvhdSize=0;

		mvhdSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		mvhdSize += media.mvhdVersion > 0 ? 16 : 8;	// create time / modified time
		mvhdSize += 4;	// timescale
		mvhdSize += media.mvhdVersion > 0 ? 8 : 4;	// duration
		mvhdSize += 4;	// rate
		mvhdSize += 2;	// volume
		mvhdSize += 2;	// reserved
		mvhdSize += 4;	// reserved
		mvhdSize += 4;	// reserved
		mvhdSize += 9*4;	// matrix
		mvhdSize += 6*4;	// reserved
		
		mvhdSize += 4;	// next track id

		return mvhdSize;
	}
	
	
	/**
	 * Both creation and modification time receive media.createTime. Rate 0x00010000 is 1.0 in
	 * 16.16 fixed point and volume 256 is 1.0 in 8.8. The matrix is the identity, with 0x40000000
	 * being 1.0 in the 2.30 format of its last column. nextTrackId is supplied by the caller.
	 */
	public static int writeAtomMVHD(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media,int nextTrackId) {
		try {
			// begin atom
			int atomOffset = offset = startAtom(buffer, offset,context);

			// write version
			buffer[offset] = (byte)media.mvhdVersion;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;			

			// write create and modify time
			if (media.mvhdVersion > 0) {	// 64-bit
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;				
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
			}
			else { 						// 32-bit, MVHD version 0
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;				
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
			}

			// write timescale
			BufferUtils.longToByteArray(media.timescale, buffer, offset, 4);
			offset += 4;				
			
			// write duration
			if (media.mvhdVersion > 0) { // 64-bit, MVHD version 1
				BufferUtils.longToByteArray(media.duration, buffer, offset, 8);
				offset += 8;				
			}
			else { 						// 32-bit, MVHD version 0
				BufferUtils.longToByteArray(media.duration, buffer, offset, 4);
				offset += 4;				
			}

			// write mvhd tail values
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;									// rate
			BufferUtils.longToByteArray(256, buffer, offset, 2);
			offset += 2;									// volume
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset += 2;									// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// reserved
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;                                    // matrixA
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// matrixB
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// matrixC
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// matrixX
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;									// matrixY
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// matrixpQ
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// L
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// M
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset += 4;									// W
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// predefined
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// predefined
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// predefined
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// predefined
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// predefined
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;									// predefined
			
			// write Next Track ID
			BufferUtils.longToByteArray(nextTrackId, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context,Base64.lastIndexOf(23*59,""),atomOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(163/41,""),e);			
		}

		return offset;
	}
	
	/**
	 * 92 bytes for version 0 and 104 for version 1. Widths are chosen here by media.mvhdVersion,
	 * while writeAtomTKHD tests media.tkhdVersion, so the two fields must agree for the estimate
	 * to hold.
	 */
	public static int getTKHDSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int tkhdSize=0;

		tkhdSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		tkhdSize += media.mvhdVersion > 0 ? 16 : 8;	// create time / modified time
		tkhdSize += 4;	// track ID
		tkhdSize += 4;	// reserved		
		tkhdSize += media.mvhdVersion > 0 ? 8 : 4;	// duration
		tkhdSize += 4;	// reserved
		tkhdSize += 4;	// reserved		
		tkhdSize += 4;	// reserved
		tkhdSize += 2;	// volume
		tkhdSize += 2;	// reserved
		tkhdSize += 9*4;	// matrix
		tkhdSize += 4;	// width
		tkhdSize += 4;	// height

		return tkhdSize;
	}
	
	/**
	 * Flags are 0x01 for every track, with 0x02 and 0x04 added for track types 8 and 9; in tkhd
	 * these are the enabled, in-movie and in-preview bits. Duration is the track's own
	 * trackDuration.
	 */
	public static int writeAtomTKHD(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = (byte)media.tkhdVersion;
			offset++;

			// write flags
			int flags = 0x01;
			if(media.trackType == 9 || media.trackType == 8)
				flags |= 0x06;
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset += 3;

			// write create and modify time
			if (media.tkhdVersion > 0) {	// 64-bit
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;				
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
			}
			else { 						// 32-bit, version 0
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;				
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
			}

			// write track ID
			BufferUtils.longToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;				
			
			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;				
			
			// write duration
			if (media.tkhdVersion > 0) { // 64-bit, version 1
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);
				offset += 8;				
			}
			else { 						// 32-bit, version 0
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);
				offset += 4;				
			}

			// write tkhd tail values
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// reserved
			BufferUtils.longToByteArray(256, buffer, offset, 2);
			offset += 2;									// volume
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset += 2;								// reserved
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;								// matrixA
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// matrixB
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// matrixC
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// matrixX
			BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;								// matrixY
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// matrixpQ
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// L
			BufferUtils.longToByteArray(0, buffer, offset, 4);
			offset += 4;								// M
			BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset += 4;								// W
			
			
			// width / height
			if(media.trackType == 9){
				BufferUtils.longToByteArray(media.trackWidth << 16, buffer, offset, 4);
				offset += 4;	
				BufferUtils.longToByteArray(media.trackHeight << 16, buffer, offset, 4);
				offset += 4;	
			}else {
				BufferUtils.longToByteArray(0, buffer, offset, 4);
				offset += 4;	
				BufferUtils.longToByteArray(0, buffer, offset, 4);
				offset += 4;	
			}

			stopAtom(buffer, offset, context,JSON.getChars("",32+86),atomOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(14+17,""),e);			
		}

		return offset;
	}
	
	
	/**
	 * 32 bytes for version 0 and 44 for version 1; widths are again keyed on mvhdVersion, while
	 * the writer tests mdhdVersion.
	 */
	public static int getMDHDSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int mdhdSize=0;

		mdhdSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE;

		mdhdSize += media.mvhdVersion > 0 ? 16 : 8;	// create time / modified time
		mdhdSize += 4;	// timescale
		mdhdSize += media.mvhdVersion > 0 ? 8 : 4;	// duration
		mdhdSize += 2;	// language
		mdhdSize += 2;	// reserved

		return mdhdSize;
	}
	
	/**
	 * Timescale and duration are the track-level trackTimescale and trackDuration, not the
	 * movie-level values mvhd uses. The creation time fills both time fields.
	 */
	public static int writeAtomMDHD(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = (byte)media.mdhdVersion;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write create and modify time
			if (media.mdhdVersion > 0) {	// 64-bit
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;				
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 8);
				offset += 8;
			}
			else { 						// 32-bit, version 0
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;				
				BufferUtils.longToByteArray(media.createTime, buffer, offset, 4);
				offset += 4;
			}

			// timescale
			BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4);
			offset += 4;				
			
			// write duration
			if (media.mdhdVersion > 0) { // 64-bit, version 1
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8);
				offset += 8;				
			}
			else { 						// 32-bit, version 0
				BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4);
				offset += 4;				
			}

			// language
			BufferUtils.longToByteArray(0x15C7, buffer, offset, 2);
			offset += 2;

			// reserved
			BufferUtils.longToByteArray(0, buffer, offset, 2);
			offset += 2;				
						

			stopAtom(buffer, offset, context,JSON.getChars("",-8-24),atomOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",1091/210),e);			
		}

		return offset;
	}
	
	/**
	 * 32 fixed bytes plus the encoded component name and its terminating zero byte.
	 */
	public static int getHDLRSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int hdlrSize=0;

		
		hdlrSize += ATOMHEADERSIZE; 
		hdlrSize += VERSIONFLAGSSIZE;
		hdlrSize += 4;	// component type
		hdlrSize += 4;	// component subtype
		hdlrSize += 4;	// component manufacturer
		hdlrSize += 4;	// component flags
		hdlrSize += 4;	// component flags mask
		hdlrSize += media.componentName.getBytes().length+1; // component name

		return hdlrSize;
	}
	
	
	/**
	 * The handler subtype string is chosen for track type 8, 9, or anything else. It is copied at
	 * its full encoded length, so it must be 4 bytes to match the 4 counted by getHDLRSize.
	 */
	public static int writeAtomHDLR(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = (byte)0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// component type
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			// component subtype
			byte[] atomBytes = null;
			switch(media.trackType) {
			case 8:
				atomBytes = JSON.getChars("",39+5).getBytes();
				break;
			case 9:
				atomBytes = Base64.lastIndexOf(117+49,"").getBytes();
				break;
			default:
				atomBytes = JSON.getChars("",27*61).getBytes();
			}
			

			System.arraycopy(atomBytes, 0, buffer, offset, atomBytes.length);
			offset += atomBytes.length;
			
			// component manufacturer
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			// component flags
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
						
			// component flags mask
			BufferUtils.intToByteArray(0, buffer, offset, 4);
			offset += 4;
			
			// component name
			
			atomBytes = media.componentName.getBytes();
			System.arraycopy(atomBytes, 0, buffer, offset, atomBytes.length);
			offset += atomBytes.length;
			// The terminating zero is the +1 in getHDLRSize.
			buffer[offset] = 0;
			offset++;

			stopAtom(buffer, offset, context,Base64.lastIndexOf(-16-(-34),""),atomOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",4+123),e);			
		}

		return offset;
	}
	
	/**
	 * Type 9 adds 8 bytes (graphics mode and three opcolor values), type 8 adds 4 (balance and
	 * reserved), and any other type adds nothing beyond the 12-byte prefix.
	 */
	public static int getVMHDSMHDSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int size=0;

		size += ATOMHEADERSIZE; 
		size += VERSIONFLAGSSIZE;
		if(media.trackType == 9)
			size += 2+(3*2);	// graphics mode + opcolor
		else if(media.trackType == 8) 
			size += 2+2;	// balance
		
		
		return size;
	}
	
	/**
	 * Writes the 4-byte sound layout for type 8 and the 8-byte graphics layout for every other
	 * type, each with flags 1 and its own type string.
	 */
	public static int writeAtomVMHDSMHD(byte[] buffer, int offset,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = (byte)0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0x01, buffer, offset, 3);
			offset += 3;

			// this is a sound media atom
			if(media.trackType == 8) {
				// write balance, reserved
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;			
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;			
				
				stopAtom(buffer,offset,context,Base64.lastIndexOf(39-11,""),atomOffset);
				
			}else {
				
				// write graphics mode
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;		
				
				// write opcolor
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;				
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;				
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset += 2;				

				stopAtom(buffer,offset,context,JSON.getChars("",637/123),atomOffset);
			}
			
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(8-(-42),""),e);			
		}

		return offset;		
	}
	
	/**
	 * 16 bytes: full-box prefix, balance and reserved.
	 */
	public static int getSMHDSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int smhdSize=0;

		smhdSize += ATOMHEADERSIZE; 
		smhdSize += VERSIONFLAGSSIZE;
		smhdSize += 2;	// balance
		smhdSize += 2;	// reserved
		
		return smhdSize;
	}
	
	/**
	 * Standalone 16-byte variant with flags 0, unlike the combined writer above.
	 */
	public static int writeAtomSMHD(byte[] buffer, int offset,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = (byte)0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write balance
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;			

			// write reserved
			BufferUtils.intToByteArray(0, buffer, offset, 2);
			offset += 2;			

			
			stopAtom(buffer,offset,context,Base64.lastIndexOf(-7-42,""),atomOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(276/49,""),e);			
		}

		return offset;
	}
	
	/**
	 * 28 bytes: the dref full box with its entry count, plus one child that is only a header and
	 * version/flags.
	 */
	public static int getDREFSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int drefSize=0;
		
		drefSize += ATOMHEADERSIZE; 
		drefSize += VERSIONFLAGSSIZE;
		drefSize += 4; // drefs count
		drefSize += ATOMHEADERSIZE;
		drefSize += VERSIONFLAGSSIZE;
		
		return drefSize;
	}

	/**
	 * Writes exactly one child entry with flags 1, which in a data-reference entry marks the media
	 * as contained in the same file, so no location string follows.
	 */
	public static int writeAtomDREF(byte[] buffer, int offset,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = (byte)0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write object count
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;			

			
			// write url atom
			int urlOffset = offset = startAtom(buffer, offset,context);
			buffer[offset] = (byte)0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0x01, buffer, offset, 3);
			offset += 3;
			
			// The child and the parent end at the same offset. The child is closed first, and the
			// parent's size then spans the child: 12 + 4 + 12 = 28 payload-and-header bytes.
			stopAtom(buffer, offset, context,Base64.lastIndexOf(14+95,""),urlOffset);
			
			stopAtom(buffer, offset, context,Base64.lastIndexOf(17*63,""),atomOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",123+80),e);			
		}

		return offset;
	}
	
	
	
	// descriptor helper functions
	static int getLengthFieldSize(int length)
	{
		// Returns the complete descriptor size: the number of 7-bit length bytes, plus the
		// payload, plus 1 tag byte. Example: 7 fits one length byte, giving 1 + 7 + 1 = 9; 200
		// needs two because 200 >> 7 = 1, giving 2 + 200 + 1 = 203.
		int result = 1;

		// Counts 7-bit groups until the remaining high bits are zero; a length of 0 still takes
		// one byte.
		while (length >> (7 * result) > 0) {
			result++;
		}

		result += length + 1;

		return result;
	}
	
	static int getDescriptorSize(int tag, int length)
	{
		// Header size only, tag plus length bytes: 2 + (getLengthFieldSize(length) - length - 2).
		// For 7 that is 2 + (9 - 7 - 2) = 2; for 200 it is 2 + 1 = 3. The tag argument does not
		// affect the result.
		int result = 2;
		
		try
		{
			int lengthFieldSize = getLengthFieldSize(length);
			result += lengthFieldSize - length - 2;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",105),e);			
		}

		return result;
	}
	
	static int writeDescriptorHeader(byte[] buffer,int offset,int tag,int length)
	{
		try
		{
			int lengthFieldSize = getLengthFieldSize(length);
			
			// Converts the total into the number of continuation bytes (length bytes minus one):
			// for 200, 203 - 200 - 2 = 1.
			lengthFieldSize = lengthFieldSize - length - 2;

			buffer[offset]=(byte)tag;
			offset++;

			while (lengthFieldSize > 0)
			{
				// Continuation bytes carry the higher 7-bit groups with the top bit set, and the
				// final byte carries the low 7 bits with the top bit clear. For 200 the bytes are
				// 0x81 and then 0x48.
				buffer[offset] = (byte)(length >> (7 * lengthFieldSize) | 0x80);
				offset++;
				lengthFieldSize--;
			}

			buffer[offset] = (byte)(length & 0x7F);
			offset++;
		}
		catch(Exception e) {			
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(9*17,""),e);			
		}

		return offset;
	}
	
	
	/**
	 * Sizes the stsd along the same codec branches writeAtomSTSD takes. 86 and 36 are complete
	 * visual and audio sample entries including their own 8-byte headers; configuration atoms,
	 * esds descriptors and the 80-byte protection group are added on top. A track matching no
	 * branch contributes only the 16-byte prefix.
	 */
	public static int getSTSDSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int stsdSize=0;

		stsdSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE;
		stsdSize += 4;	// reserved
		
		if(media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12)) {
			// 86 = 8 header + 6 reserved + 2 data reference index + 16 version, revision and zero
			// fields + 4 width/height + 8 resolution + 4 zero + 2 frame count + 32 name + 2 depth
			// + 2 predefined.
			stsdSize+=86;	
			// The AVC bytes are checked first; when they are non-null they are the only
			// configuration atom counted.
			if(media.trackAVCCBytes != null){
				stsdSize+= ATOMHEADERSIZE;
				stsdSize+=media.trackAVCCBytes.length;			
			}
			else if(media.trackHVCCBytes != null){
				stsdSize+= ATOMHEADERSIZE;
				stsdSize+=media.trackHVCCBytes.length;			
			}
		}else if(media.trackType == 8 && media.trackCodec == 10) {
			// 36 = 8 header + 28-byte audio entry body; the second line adds 12 for the esds
			// header and its version/flags.
			stsdSize+=36;
			stsdSize+=ATOMHEADERSIZE+VERSIONFLAGSSIZE;
			
			// Mirrors the nesting in writeAtomSTSD. Example with 2 config bytes: c = 1 + 2 + 1 =
			// 4, decoder-config body 13 + 4 = 17 (19 in total), ES body 3 + 19 + 3 = 25. The esds
			// then adds 12 + 2 + 3 + 2 + 13 + 2 + 2 + 2 + 1 = 39.
			int configLengthFieldSize = 0;
			if(media.trackAudioCodecConfigBytes != null)
				configLengthFieldSize = getLengthFieldSize(media.trackAudioCodecConfigBytes.length);
						
			stsdSize += getDescriptorSize(3,3+getLengthFieldSize(13+configLengthFieldSize)+getLengthFieldSize(1));
			stsdSize+=2;
			stsdSize+=1;
			
			stsdSize += getDescriptorSize(4,13+configLengthFieldSize);
			stsdSize+=1;
			stsdSize+=1;
			stsdSize+=3;
			stsdSize+=4;
			stsdSize+=4;
			if(media.trackAudioCodecConfigBytes != null)
				stsdSize += getDescriptorSize(5,media.trackAudioCodecConfigBytes.length)+media.trackAudioCodecConfigBytes.length;

			stsdSize += getDescriptorSize(6,1);
			stsdSize += 1;
			
			
		}else if(media.trackType == 8 && media.trackCodec == 2) {
						
			// These audio entries use the plain 36-byte layout; the last branch also counts its
			// raw configuration bytes, which the writer appends after the entry body.
			stsdSize+=36;
		}else if(media.trackType == 8 && media.trackCodec == 1) {			
			stsdSize+=36;
			if(media.trackAudioCodecConfigBytes != null) {
				stsdSize += media.trackAudioCodecConfigBytes.length;
			}
		}
		
		
		// Protection group nested inside the sample entry: 8 sinf header + 12 original-format atom
		// + 20 scheme atom + 8 scheme-information header + 32 tenc = 80 bytes.
		if(media.cencInfo != null && media.cencInfo.isValid()){
			stsdSize += ATOMHEADERSIZE; // sinf
			stsdSize += ATOMHEADERSIZE + 4; // frma size, original format
			stsdSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8; // schm size, version and flags, scheme type and version
			stsdSize += ATOMHEADERSIZE; // schi
			stsdSize += 32; // tenc
		}
		
		return stsdSize;
	}

	/**
	 * Writes a one-entry stsd for each supported track type and codec pair. For an encrypted track
	 * the entry is written under a substitute type, and the original type is recorded in a nested
	 * protection group. That group is written before the entry header is filled, so the entry's
	 * size covers it. A media matching no branch gets an entry count of 0 and no entry.
	 */
	public static int writeAtomSTSD(byte[] buffer, int offset,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			/* 
				audio:
				* 00 00 00 00 E1 00 00 00 00 00 00 00 24 6D 70 34
				* 61 00 00 00 00 00 00 00 02 00 00 00 00 00 00 00
				* 00 00 00 00 00 00 00 00 00 00 00 00 AC 44 00 00
				* 00 00 5F 65 73 64 73 00 00									
			 */
			String atomID = "";
			// Starts before the stsd header, so it stays below atomOffset unless a branch opens an
			// entry; the check before closing relies on this.
			int entryOffset = offset;
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			String originalFormat = null;			
			boolean useSINF = media.cencInfo != null && media.cencInfo.isValid();
			
			// video - H264 / H265
			if (media.trackType == 9 && (media.trackCodec == 7 || media.trackCodec == 12)) {

				// write track count
				BufferUtils.intToByteArray(1,buffer,offset, 4);
				offset+=4;
			
				// Entry type chosen by codec; when encrypted it is kept as originalFormat and a
				// different type string names the entry itself.
				atomID = media.trackCodec == 7 ? JSON.getChars("",61-(-15)) : JSON.getChars("", 31*19);
				if(useSINF) {
					originalFormat = atomID;
					atomID = Base64.lastIndexOf(47-18,"");
				}
				
				// begin track[0]
				entryOffset = offset = startAtom(buffer,offset,context);	

				// write 8 byte reserved
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				// data reference index (always = 1);
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;	
				
				// write version + revision level 
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;

				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;				
							
				// write width and height
				BufferUtils.intToByteArray(media.trackWidth, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(media.trackHeight,buffer,offset, 2);
				offset+=2;

				// write fixed resolution
				BufferUtils.intToByteArray(72<<16,buffer,offset,4);
				offset+=4;
				BufferUtils.intToByteArray(72<<16,buffer,offset,4);
				offset+=4;


				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				
				// write frame count
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;

				// compression name (32 bytes)

				byte[] atomBytes = media.componentName.getBytes();
				buffer[offset] = (byte) (atomBytes.length & 0xFF);
				offset++;	
				System.arraycopy(atomBytes, 0, buffer, offset, atomBytes.length);
				offset+=(31);

				// Depth 24 followed by a predefined value of -1 (0xFFFF).
				BufferUtils.intToByteArray(24, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0xFFFF, buffer, offset, 2);
				offset+=2;
				

				byte[] configBytes = null;
				String configAtomID = null;
				switch(media.trackCodec) {
				case 7:
					configBytes = media.trackAVCCBytes;
					configAtomID = JSON.getChars("",108+9);
					break;
				case 12:
					configBytes = media.trackHVCCBytes;
					configAtomID = JSON.getChars("",-43-(-10));
					break;
				}
				
				if (configBytes != null) {
					// Configuration atom nested inside the entry, so the entry size computed at
					// the end includes it.
					int configOffset = offset = startAtom(buffer,offset,context);
					System.arraycopy(configBytes, 0, buffer, offset,configBytes.length);
					offset += configBytes.length;
					stopAtom(buffer,offset,context,configAtomID,configOffset);
				}				
			}else if(media.trackType == 8 && media.trackCodec == 10) { // AAC
				// write track count
				BufferUtils.intToByteArray(1,buffer,offset, 4);
				offset+=4;
				
				atomID = JSON.getChars("",57*61);
				if(useSINF){
					originalFormat = atomID;
					atomID = JSON.getChars("",33*19);
				}
				
				// begin track[0]
				entryOffset = offset = startAtom(buffer,offset,context);	

				// write 6 byte reserved
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				// data reference index (always = 1);
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;
				
				// write version 
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				// write revision level
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;

				// channel count, sample size, compression ID, packet size, timescale
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(16, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				// The sample rate fills the upper 16 bits of a 16.16 value and the next two bytes
				// are zero; 44100 gives AC 44 00 00, as in the dump above.
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
				offset+=2;
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				// esds: 4 zero bytes for version and flags, then nested descriptors whose lengths
				// must reproduce the arithmetic in getSTSDSize.
				int esdsOffset = offset = startAtom(buffer,offset,context);
				
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				
				
				int configLengthFieldSize = 0;
				if(media.trackAudioCodecConfigBytes != null)
					configLengthFieldSize = getLengthFieldSize(media.trackAudioCodecConfigBytes.length);
							
				// ES descriptor (tag 3) body: a 2-byte ID taken from trackId, one flag byte, the
				// complete decoder-config descriptor and the complete 3-byte SL descriptor.
				// getLengthFieldSize supplies those complete sizes.
				offset = writeDescriptorHeader(buffer,offset,3,3+getLengthFieldSize(13+configLengthFieldSize)+getLengthFieldSize(1));
				
				BufferUtils.intToByteArray(media.trackId, buffer, offset, 2);
				offset+=2;

				buffer[offset] = 0;
				offset++;

				// write decoder descriptor
				offset = writeDescriptorHeader(buffer,offset,4,13+configLengthFieldSize);

				buffer[offset] = 0x40;
				offset+=1;

				buffer[offset] = 0x15;
				offset+=1;


				// Buffer size and both bitrates are written as zero; together with the two type
				// bytes they form the 13 fixed decoder-config bytes.
				int bufferSize = 0;
				int maxBitrate = 0;
				int avgBitrate = 0;
				BufferUtils.intToByteArray(bufferSize, buffer, offset, 3);
				offset+=3;
				BufferUtils.intToByteArray(maxBitrate, buffer, offset, 4);
				offset+=4;
				BufferUtils.intToByteArray(avgBitrate, buffer, offset, 4);
				offset+=4;

				if(media.trackAudioCodecConfigBytes != null) {
					// write decoder specific descriptor
					offset = writeDescriptorHeader(buffer,offset,5,media.trackAudioCodecConfigBytes.length);
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, buffer, offset,media.trackAudioCodecConfigBytes.length);
					offset += media.trackAudioCodecConfigBytes.length;			
				}

				// write SLConfig 
				offset = writeDescriptorHeader(buffer,offset,6,1);
				buffer[offset] = 0x2;
				offset++;
				
				stopAtom(buffer, offset, context,JSON.getChars("",33-(-9)),esdsOffset);				
			}else if(media.trackType == 8 && media.trackCodec == 2) { // PCM
				// write track count
				BufferUtils.intToByteArray(1,buffer,offset, 4);
				offset+=4;
				
				atomID = JSON.getChars("",-22-(-9));
				if(useSINF){
					originalFormat = atomID;
					atomID = Base64.lastIndexOf(82+69,"");
				}
				
				
				// begin track[0]
				entryOffset = offset = startAtom(buffer,offset,context);	

				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				
				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				// data reference index (always = 1);
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;

				// Version
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				// Revision level
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;

				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
			}
			else if(media.trackType == 8 && media.trackCodec == 1) { // AC3
				
				
				// write track count
				BufferUtils.intToByteArray(1,buffer,offset, 4);
				offset+=4;
				
				atomID =Base64.lastIndexOf(87-22,"");
				// With encryption the substitute type takes precedence; otherwise, if the
				// configuration bytes parse as an enhanced frame through AC3Utils, a second type
				// string is used instead.
				if(useSINF){
					originalFormat = atomID;
					atomID = JSON.getChars("",705/120);
				} else if(media.trackAudioCodecConfigBytes != null && AC3Utils.codecConfigToAC3Frame(media.trackAudioCodecConfigBytes).isEAC3()) {
					atomID = Base64.lastIndexOf(63+114, "");
				}
				
				// begin track[0]
				entryOffset = offset = startAtom(buffer,offset,context);	

				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
				
				// reserved
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				// data reference index (always = 1);
				BufferUtils.intToByteArray(1, buffer, offset, 2);
				offset+=2;

				// Version
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				// Revision level
				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;

				// Channel count is the constant 2 and sample size 16, regardless of the media's
				// fields.
				BufferUtils.intToByteArray(2, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(16, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
				offset+=2;

				BufferUtils.intToByteArray(0, buffer, offset, 2);
				offset+=2;
				
				// Configuration bytes are copied as is directly after the entry body, matching the
				// length getSTSDSize adds.
				if(media.trackAudioCodecConfigBytes != null) {
					System.arraycopy(media.trackAudioCodecConfigBytes, 0, buffer, offset, media.trackAudioCodecConfigBytes.length);
					offset += media.trackAudioCodecConfigBytes.length;
				}
				
			} else {
				// No codec written - use sinf if encrypted
				if(useSINF)
					originalFormat = Base64.lastIndexOf(118+121,"");
				// No sample entry: the count is 0, and if the track is encrypted the protection
				// group below is still written inside stsd.
				BufferUtils.intToByteArray(0, buffer, offset, 4);
				offset+=4;
			}
			
			// Group order is original format, scheme, then a scheme-information container holding
			// tenc, adding the 80 bytes getSTSDSize counts. It precedes closing the entry so that
			// it ends up inside the entry.
			if(useSINF) {
				offset = writeStartSINF(buffer, offset, context);
				offset = writeAtomTypeCode(buffer, offset, context, originalFormat);
				offset = writeAtomSCHM(buffer, offset, context, media);
				offset = writeStartSCHI(buffer, offset, context);
				offset = writeAtomTENC(buffer, offset, context, media);
				offset = writeStopSCHI(buffer, offset, context);
				offset = writeStopSINF(buffer, offset, context);
			}
			
			if(entryOffset > atomOffset) // a sample entry was begun
				stopAtom(buffer, offset, context,atomID,entryOffset);
			
			// The stsd header is filled last; the entry and stsd end at the same offset.
			stopAtom(buffer, offset, context, Base64.lastIndexOf(10-(-43),""),atomOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(65+48,""),e);			
		}

		return offset;
	}

	/**
	 * 12-byte atom holding the first four encoded bytes of originalFormat; a null or shorter value
	 * throws and is logged.
	 */
	private static int writeAtomTypeCode(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context, String originalFormat) {
		try {
			int startOffset = offset = startAtom(buffer, offset, context);
		
			System.arraycopy(originalFormat.getBytes(), 0, buffer, offset,4);
			offset+=4;
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf(11*13,""), startOffset);			
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(518/103,""),e);			
		}

		return offset;
	}
	
	/**
	 * 32-byte atom: version/flags, the 3-byte value 1 (two zero bytes, then a protected flag of
	 * 1), a 1-byte default IV size, and a 16-byte key ID. The IV size is 16 when getAlgorithm()
	 * returns 2; otherwise it is the IV length of the first auxiliary entry. In that second case
	 * sampleAuxData must be non-empty, or the atom is abandoned and the exception logged.
	 */
	private static int writeAtomTENC(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int startOffset = offset = startAtom(buffer, offset, context);
			
			buffer[offset++] = 0; // version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			
			BufferUtils.intToByteArray(1, buffer, offset, 3);
			offset+=3;
			
			int ivSize = 0;
			if(media.cencInfo.getAlgorithm() == 2) {
				ivSize = 16;
				buffer[offset++] = (byte)ivSize;
			}else {
				buffer[offset++] = (byte)media.sampleAuxData.get(0).iv.length;
			}
			
			
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buffer, offset, 16);
			offset+=16;
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf(435/77,""), startOffset);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(1006/211,""),e);			
		}
		
		return offset;
	}
	
	
	/**
	 * 20-byte atom: version/flags, a 4-byte scheme type chosen by getAlgorithm(), and the scheme
	 * version 0x00010000. Algorithms 1 and 2 have their own types; any other value is logged and a
	 * fallback type is written so the layout stays intact.
	 */
	private static int writeAtomSCHM(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int startOffset = offset = startAtom(buffer, offset, context);
			
			buffer[offset++] = 0; // version
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			
			switch(media.cencInfo.getAlgorithm()) {
			case 1:
				System.arraycopy(JSON.getChars("",35*53).getBytes(), 0, buffer, offset, 4);
				break;
			case 2:
				System.arraycopy(JSON.getChars("",710/162).getBytes(), 0, buffer, offset, 4);
				break;
			default:
				WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-22-33,"")+media.cencInfo.getAlgorithm());
				System.arraycopy(Base64.lastIndexOf(26-(-17),"").getBytes(), 0, buffer, offset, 4);				
			}
			
			offset +=4;
			
			BufferUtils.intToByteArray(0x00010000, buffer, offset, 4);
			offset+=4;	
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf(-18-1,""), startOffset);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(1271/208,""),e);			
		}
		
		return offset;
	}
	
	/**
	 * Opens the scheme-information container through the same context push used by the public
	 * start methods; it must be closed by writeStopSCHI before the enclosing group closes.
	 */
	private static int writeStartSCHI(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		int atomOffset = startAtom(buffer, offset, context);
		context.pushStartLoc(atomOffset);
		return atomOffset;
	}
	
	public static int writeStopSCHI(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context) {
		stopAtom(buffer, offset, context, Base64.lastIndexOf(864/131,""),context.popStartLoc());
		return offset;
	}
		
	
	/**
	 * Writes a trun driven by media.trunFlags, so its size matches getTRUNSize. Each duration is
	 * the gap to the next packet's timecode, and the last one runs to media.lastTimecode; no
	 * timescaleAdjust is applied. Example: timecodes 0, 33, 67 with lastTimecode 100 give 33, 34,
	 * 33. Sample flags and first-sample flags are written as 0 whenever their bits are set.
	 */
	public static int writeAtomTRUNDASH(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media, long trunDataOffset) {

		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			int trunFlags = media.trunFlags;

			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);
			offset += 3;

			int trunSampleCount = media.packets.size();

			// write sampe count
			BufferUtils.intToByteArray(trunSampleCount, buffer, offset, 4);
			offset += 4;

			if((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET) {
				// Writes the caller's trunDataOffset in 4 bytes.
				BufferUtils.longToByteArray(trunDataOffset,buffer,offset, 4);
				offset += 4;
			}

			if((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS) {
				int firstFlags = 0;
				BufferUtils.intToByteArray(firstFlags,buffer,offset, 4);
				offset += 4;
			}

			// write sample duration, size, flags
			int duration = 0;
			for(int i=0;i<trunSampleCount;i++) {
				int sampleDuration = 0;
				// last packet, duration = lastTimecode - last packet timecode
				if(i == trunSampleCount-1) {
					sampleDuration = (int)(media.lastTimecode - media.packets.get(i).getTimecode());
				} else {
					sampleDuration = (int)(media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode());
				}

				int sampleSize = media.packets.get(i).getSize();									

				// Composition offset comes straight from getCTTS(), unscaled.
				long cts = media.packets.get(i).getCTTS();
		      
				int sampleFlags = 0;				

				duration += sampleDuration;

				if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION) {
					BufferUtils.longToByteArray(sampleDuration,buffer,offset, 4);
					offset += 4;		
				}

				if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE) {
					BufferUtils.intToByteArray(sampleSize,buffer,offset, 4);
					offset += 4;		
				}

				if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS) {
					BufferUtils.intToByteArray(sampleFlags,buffer,offset, 4);
					offset += 4;		
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET) {
					BufferUtils.longToByteArray(cts,buffer,offset, 4);
					offset += 4;		
				}
			}
			stopAtom(buffer, offset, context,JSON.getChars("",35*5),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",51*29),e);			
		}
		

		return offset;
	}
	
	/**
	 * Fixed flags 0xB00 are duration (0x100), size (0x200) and composition offset (0x800): 12
	 * bytes per sample and no data offset, as the trun term in getFragmentSize assumes. Example:
	 * timecodes 0 and 40 with lastTimecode 80 and timescaleAdjust 90 give durations 3600 and 3600.
	 */
	public static int writeAtomTRUN(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {		
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			int trunFlags = 0xB00;

			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);
			offset += 3;

			int trunSampleCount = media.packets.size();

			// write sampe count
			BufferUtils.intToByteArray(trunSampleCount, buffer, offset, 4);
			offset += 4;

			// write sample duration, size, flags
			int duration = 0;
			for(int i=0;i<trunSampleCount;i++) {
				int sampleDuration = 0;
				int cts = 0;
				// last packet, duration = lastTimecode - last packet timecode
				if(i == trunSampleCount-1) {
					sampleDuration = (int)(media.lastTimecode - media.packets.get(i).getTimecode());
				} else {
					sampleDuration = (int)(media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode());
				}
				// The compound assignment casts the scaled product back to int; the composition
				// offset below is scaled the same way.
				sampleDuration *= media.timescaleAdjust;

				int sampleSize = media.packets.get(i).getSize();									

				cts = (int)media.packets.get(i).getCTTS();
				cts *= media.timescaleAdjust;
		      
				duration += sampleDuration;

				BufferUtils.longToByteArray(sampleDuration,buffer,offset, 4);
				offset += 4;		

				BufferUtils.intToByteArray(sampleSize,buffer,offset, 4);
				offset += 4;		

				BufferUtils.longToByteArray(cts,buffer,offset, 4);
				offset += 4;		
			}
			stopAtom(buffer, offset, context,JSON.getChars("",1160/251),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",55*11),e);			
		}
		

		return offset;
	}
		
	/**
	 * One byte per packet after the full-box prefix. 0x24 sets sample_depends_on to 2 (depends on
	 * no other sample) and sample_is_depended_on to 1; 0x14 sets sample_depends_on to 1. Packets
	 * whose getFrameType() is 1 get 0x24 and all others get 0x14.
	 */
	public static int writeAtomSDTP(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 0;
			offset++;

			// write flags
			int trunFlags = 0x00;

			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);
			offset += 3;
			
			int trunSampleCount = media.packets.size();

			for(int i=0;i<trunSampleCount;i++) {
				int sdtp = media.packets.get(i).getFrameType() == 1 ? 0x24 : 0x14;
				BufferUtils.longToByteArray(sdtp,buffer,offset, 1);
				offset++;		
			}
			stopAtom(buffer, offset, context,JSON.getChars("",43*55),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",47-(-13)),e);			
		}
		
		return offset;
	}
	/**
	 * 20 bytes: version 1 is always used, so the decode time is 64-bit.
	 */
	public static int getTFDTSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		return 8+VERSIONFLAGSSIZE+8;
	}
	/**
	 * The base media decode time is media.startTimecode, written in 8 bytes to match version 1.
	 */
	public static int writeAtomTFDT(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			int atomOffset = offset = startAtom(buffer,offset,context);
			
			// write version
			buffer[offset] = 1;
			offset++;

			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;

			// write base media decode time
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);
			offset += 8;
			

			stopAtom(buffer, offset, context,Base64.lastIndexOf(1155/226,""),atomOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(27-59,""),e);			
		}
		
		return offset;
	}


	/**
	 * Layout counted by getPlayReadySize: GUID, version 0, flags (1 when a key ID exists, plus 2
	 * when the sample data has subsamples), then an optional 3-byte algorithm ID, 1-byte IV length
	 * and key ID, a 4-byte count, and the fragments. media.playReadySampleData must be non-null; a
	 * null value throws and is logged.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			// begin atom
			int uuidOffset = offset = startAtom(buffer, offset, context);
						
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, offset,PLAYREADY_GUID_BYTES.length);
			offset += PLAYREADY_GUID_BYTES.length;
			
			// write version
			buffer[offset] = 0x00;
			offset++;
			
			// write flags
			int flags = 0; 			
			byte[] keyIdBytes = media.playReadySampleData.getKeyId();
			
			
			if(keyIdBytes != null)
				flags += 1;
			if(media.playReadySampleData.isSubSamples())
				flags += 2;
			
			BufferUtils.intToByteArray(flags, buffer, offset, 3);
			offset+=3;
			
			if(keyIdBytes != null) {
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();

				// write algorithm, iv len and key id
				BufferUtils.intToByteArray(algorithmId, buffer, offset, 3);
				offset+=3;

				BufferUtils.intToByteArray(ivLen, buffer, offset, 1);
				offset+=1;
				
				System.arraycopy(keyIdBytes, 0, buffer, offset, keyIdBytes.length);
				offset+=keyIdBytes.length;
				
			}
			
			// write sample count
			BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buffer, offset, 4);
			offset+=4;

			// Fragments are concatenated in order, each from its own buffer offset; their total
			// length must equal getSize() for the size estimate to hold.
			for (PacketFragment pf : media.playReadySampleData.getFragments()) {
				System.arraycopy(pf.getBuffer(), pf.getOffset(), buffer, offset,pf.getLen());
				offset += pf.getLen();
			}

			// end atom
			stopAtom(buffer, offset, context,JSON.getChars("",61+115),uuidOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(26+78,""),e);			
		}
		
		return offset;
	}
	
	
	/**
	 * Writes the duration atom and then the read-ahead atom, the pair that the size methods count
	 * whenever writeUUID is set.
	 */
	public static int writeAtomUUID(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			offset = writeAtomUUIDDuration(buffer, offset, context, media);
			offset = writeAtomUUIDReadAhead(buffer, offset, context, media);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-15-(-14),""),e);
		}
		return offset;
	}

	
	/**
	 * 44-byte atom: a 16-byte extended type decoded on every call, version 1, zero flags, then a
	 * 64-bit start timecode and a 64-bit duration. These land 20 and 28 bytes after the header,
	 * the positions named by the DURATION_BUFFER_OFFSET constants.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			// begin atom
			int uuidOffset = offset = startAtom(buffer, offset, context);
			
			byte[] UUIDBytes = BufferUtils.decodeHexString(JSON.getChars("",246/71));
			
			System.arraycopy(UUIDBytes, 0, buffer, offset,UUIDBytes.length);
			offset += UUIDBytes.length;
			
			// write version
			buffer[offset] = 0x01;
			offset++;
			
			// write flags
			int uuidFlags = 0;
			BufferUtils.intToByteArray(uuidFlags, buffer, offset, 3);
			offset+=3;
			
			// write start time
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);
			offset+=8;
			
			// write duration
			BufferUtils.longToByteArray(media.duration, buffer, offset, 8);
			offset += 8;

			// end atom
			stopAtom(buffer, offset, context,JSON.getChars("",55*33),uuidOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(49*15,""),e);			
		}
		
		return offset;
	}
	
	/**
	 * Entry count in one byte, then a 64-bit start and a 64-bit duration per entry, giving 29 + 16
	 * * entries bytes. readAheadStartTimes must hold at least as many values as
	 * readAheadDurations.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		try {
			// begin atom
			int uuidOffset = offset = startAtom(buffer, offset, context);
			
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset,READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;
			
			// write version
			buffer[offset] = 0x01;
			offset++;
			
			// write flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+=3;
			
			// write entry count
			int listLen = media.readAheadDurations.length;
			
			BufferUtils.intToByteArray(listLen, buffer, offset, 1);
			offset+=1;
			
			for(int i=0;i<listLen;i++) {
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, offset, 8);
				offset+=8;
				
				BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, offset, 8);
				offset+=8;				
			}
			
			// end atom
			stopAtom(buffer, offset, context,Base64.lastIndexOf(31*11,""),uuidOffset);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(-60-(-31),""),e);			
		}
		
		return offset;
	}

	
	/**
	 * When the DRM supplies complete pssh bytes they are copied verbatim, and this method adds no
	 * header. Otherwise a version-0 atom is built from the 16-byte system ID and the protection
	 * data for cencInfo's rotating-keys setting. Null cencInfo or drm writes nothing. getPsshSize
	 * reads that setting from media.cencInfo, so the caller must pass that same object here for
	 * sizes to agree.
	 */
	public static int writeAtomPSSH(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,CencInfo cencInfo,CencDRMInfo drm){
		
		if(cencInfo != null && drm != null) {
		try {			
			byte[] psshBytes = drm.getPssh();
			if(psshBytes != null){
				System.arraycopy(psshBytes, 0, buffer, offset, psshBytes.length);
				offset+= psshBytes.length;
			}
			else {
				int psshOffset = offset = startAtom(buffer,offset,context);
	
				// write version
				buffer[offset++] = 0x0;
	
				// write flags
				BufferUtils.intToByteArray(0, buffer, offset, 3);
				offset += 3;
	
				// write system ID
				System.arraycopy(drm.getSystemIdBytes(), 0, buffer, offset, 16);
				offset+=16;
	
				byte[] protectionDataBytes = drm.getProtectionBytes(cencInfo.getIsRotatingKeys());
				
				// write protection data size and protection data if available				
				int protectionDataSize = 0;				
				if(protectionDataBytes != null)
					protectionDataSize = protectionDataBytes.length;				
				
				// The data size is written even when it is zero, so an atom without protection
				// data is 8 + 4 + 16 + 4 = 32 bytes.
				BufferUtils.intToByteArray(protectionDataSize, buffer, offset, 4);
				offset+=4;

				if(protectionDataSize > 0) {
					System.arraycopy(protectionDataBytes, 0, buffer, offset, protectionDataSize);
					offset+=protectionDataSize;
				}
				
				stopAtom(buffer, offset, context, JSON.getChars("",118+(-94)), psshOffset);
			}
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(1123/165,""),e);			
		}
		}
		
		return offset;
	}

	
	/**
	 * Mirrors writeAtomPSSH: the supplied bytes' length, or 32 plus the protection data length.
	 */
	private static int getPsshSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media, CencDRMInfo drm){
		int psshSize = 0;

		if(media.cencInfo != null && drm != null) {			
			byte[] psshBytes = drm.getPssh();
			if(psshBytes != null){
				psshSize+=psshBytes.length;
			}
			else {
				psshSize += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 4; //  version/flags, guid and pssh size
				byte[] protectionDataBytes = drm.getProtectionBytes(media.cencInfo.getIsRotatingKeys());
				if(protectionDataBytes != null)
					psshSize+=protectionDataBytes.length;
			}
		}
		return psshSize;
	}
	
	/**
	 * A default sample-info size of 0 means each sample's size follows as one byte, and the (byte)
	 * cast keeps only the low 8 bits of getSize(). Total is 17 + sample count bytes, as in
	 * getSAIZSize.
	 */
	public static int writeAtomSAIZ(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media){
		try {
			int sampleOffset = offset = startAtom(buffer,offset,context);
			
			// version
			buffer[offset++] = 0;
			
			// flags
			BufferUtils.intToByteArray(0, buffer,offset, 3);
			offset += 3;
			
			//size
			buffer[offset++]=0;
			
			// count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, offset, 4);
			offset += 4;
			
			for(MPEGDashSampleAuxiliaryData samp : media.sampleAuxData) {
				buffer[offset++] = (byte)samp.getSize();
			}
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf(882/237,""), sampleOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",715/120),e);			
		}
				
		return offset;
	}
	
	/**
	 * 8 + 4 + 1 + 4 = 17 fixed bytes plus one byte per auxiliary entry.
	 */
	private static int getSAIZSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {		
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+1+4+media.sampleAuxData.size();
	}
	
	/**
	 * Writes one offset entry computed as dataOffset + 16 (the senc bytes before the first IV, see
	 * getSENCHeaderSize) - saioSize. Example: dataOffset 500 and saioSize 20 give 500 + 16 - 20 =
	 * 496. What the two arguments measure is decided by the caller. The atom is 20 bytes.
	 */
	public static int writeAtomSAIO(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media, int saioSize, int dataOffset){
		try {
			int saioStart = offset;
			int saioOffset = offset = startAtom(buffer,offset,context);
			
			// version
			buffer[offset++] = 0;
			
			// flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
			
			// count
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			int baseOffset = dataOffset+getSENCHeaderSize(media);
			
			// offset
			BufferUtils.intToByteArray(baseOffset-saioSize, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf(-57-(-15),""), saioOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(45*39,""),e);			
		}
				
		return offset;
	}
	
	public static int getSAIOSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+8;
	}
	
	/**
	 * Flag 0x02, set only for track type 9, adds a 2-byte subsample count and 6 bytes per
	 * subsample (2 clear, 4 encrypted) after each IV. getSENCSize adds aux.getSize() per entry and
	 * writeAtomSAIZ records the same value, so getSize() must equal the IV length plus any
	 * subsample bytes written here.
	 */
	public static int writeAtomSENC(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media){
		try {
			int sencOffset = offset = startAtom(buffer,offset,context);
			
			// version
			buffer[offset++] = 0;
			
			// flags
			int flags = 0x00;
			if(media.trackType == 9)
				flags|=0x02;
				
			BufferUtils.intToByteArray(flags, buffer,offset, 3);
			offset += 3;
			
			// count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, offset, 4);
			offset += 4;
			
			for(MPEGDashSampleAuxiliaryData aux : media.sampleAuxData) {
				System.arraycopy(aux.iv, 0, buffer, offset, aux.iv.length);
				offset+=aux.iv.length;
				
				if((flags & 0x02) == 0x02) {
					BufferUtils.intToByteArray(aux.subSamples.size(), buffer, offset, 2);
					offset += 2;
					
					// The raw List cast lets the loop iterate subSamples whatever its declared
					// element type; an element of another class throws ClassCastException, which
					// is logged.
					for(MPEGDashSampleAuxiliaryData.MPEGDashSubSample sub : (List<MPEGDashSampleAuxiliaryData.MPEGDashSubSample>)(List)aux.subSamples) {
						BufferUtils.intToByteArray(sub.clearDataSize, buffer, offset, 2);
						offset+=2;
						BufferUtils.intToByteArray(sub.encryptedDataSize, buffer, offset, 4);
						offset+=4;
					}					
				}
			}
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf(-19-(-26),""), sencOffset);
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",36),e);			
		}
		
		return offset;
	}
	
	/**
	 * 16 fixed bytes plus each entry's getSize(), which must match the bytes writeAtomSENC emits
	 * for that entry.
	 */
	private static int getSENCSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		int size=0;
		size+=ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
		
		for(MPEGDashSampleAuxiliaryData aux : media.sampleAuxData) {
			size+=aux.getSize();
		}
		return size;
	}
	
	/**
	 * 16 bytes (header, version/flags and sample count): the bytes before the first IV, used by
	 * writeAtomSAIO.
	 */
	private static int getSENCHeaderSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4;
	}
	
	/**
	 * 28-byte atom with one entry covering every sample in sampleAuxData. The index 65537
	 * (0x00010001) follows the ISO BMFF convention that values above 0x10000 refer to the sample
	 * group description in the same fragment, here the single entry written by writeAtomSGPD.
	 */
	public static int writeAtomSBGP(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media){
		try {
			int sbgpOffset=offset=startAtom(buffer, offset, context);
			
			// version
			buffer[offset++] = 0;
			
			// flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+= 3;
			
			// type
			System.arraycopy(JSON.getChars("",50-8).getBytes(), 0, buffer, offset, 4);
			offset+=4;
			
			// count
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset+=4;
			
			// count
			BufferUtils.intToByteArray(media.sampleAuxData.size(), buffer, offset, 4);
			offset+=4;
			
			// group index
			BufferUtils.intToByteArray(65537, buffer, offset, 4);
			offset+=4;
			
			stopAtom(buffer, offset, context, Base64.lastIndexOf(28-10,""), sbgpOffset);			
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(JSON.getChars("",13+68),e);			
		}
		
		return offset;
	}
	
	private static int getSBGPSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media) {
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+4+4+4+4;
	}
	
	/**
	 * Version 1, so a default entry length (20, from getSgpdEntrySize) precedes the count,
	 * followed by one entry from writeCencKeyEntry. Total 8 + 4 + 4 + 4 + 4 + 20 = 44, as in
	 * getSGPDSize.
	 */
	public static int writeAtomSGPD(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media){
		try {
			int sgpdOffset=offset=startAtom(buffer, offset, context);
			
			// version
			buffer[offset++] = 1;
			
			// flags
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset+= 3;
			
			// type
			System.arraycopy(JSON.getChars("",49*57).getBytes(), 0, buffer, offset, 4);
			offset+=4;
			
			// size
			BufferUtils.intToByteArray(getSgpdEntrySize(), buffer, offset, 4);
			offset += 4;
			
			// count
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;
			
			offset = writeCencKeyEntry(buffer,offset,context,media);
			stopAtom(buffer, offset, context, JSON.getChars("",125-58), sgpdOffset);			
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(25*53,""),e);			
		}
		return offset;
	}
	
	private static int getSGPDSize(com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media){
		int size = 0;
		size+=ATOMHEADERSIZE; // size
		size+=VERSIONFLAGSSIZE; // version and flags
		size+=4; // type
		size+=4; // default length
		size+=4; // count
		size+=getSgpdEntrySize();
		
		return size;
	}
	
	/**
	 * 20-byte entry with no header of its own: 3 bytes holding 1 (the protected flag in the last
	 * byte), a 1-byte IV size following the same rule as writeAtomTENC, and the 16-byte key ID. On
	 * an exception it returns the offset reached so far.
	 */
	private static int writeCencKeyEntry(byte[] buffer, int offset, com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext context,com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia media){
		try {			
			// version and flags
			BufferUtils.intToByteArray(1, buffer, offset, 3);
			offset += 3;
			
			int ivSize = 0;
			if(media.cencInfo.getAlgorithm() == 2) {
				ivSize = 16;
				buffer[offset++] = (byte)ivSize;
			}else {
				buffer[offset++] = (byte)media.sampleAuxData.get(0).iv.length;
			}
			
			System.arraycopy(media.cencInfo.getKIDBytes(), 0, buffer, offset, 16);
			offset+=16;
						
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.lastIndexOf(1-22,""),e);			
		}
		
		return offset;		
	}
	
	private static int getSgpdEntrySize() {
		// flags, IV size and key ID
		return 3+1+16;
	}
}
