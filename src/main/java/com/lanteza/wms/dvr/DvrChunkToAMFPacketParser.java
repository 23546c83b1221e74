/*
 * Parses a stored DVR chunk into an atom tree and turns its samples back into packets, or edits
 * the chunk in place. Each method finds the fragment atom under the root and the sample-info atom
 * under that. From there, the sizes in the trun records split the media data atom's payload into
 * consecutive samples, in record order. The AMF builders add FLV-style tag prefixes and timecodes
 * taken from the duration atom and the per-sample durations. stripCodecConfigPackets instead
 * removes tiny samples and writes the rebuilt tree back into the chunk. The codec atom and the
 * header atom are found by the GUID constants of DvrChunkCreator.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	// convert avChunk or dataChunk to a series of codec config (if present) and AMF packets
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long streamStartTCMSec)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		byte[] chunkBytes = chunk.getBytes();
		
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom = rootAtom.getAtom(JSON.getChars("", 112 + 19));
		IAtom sampleInfoAtom = fragmentAtom.getAtom(JSON.getChars("", 651 / 124));
		// The codec atom is picked by GUID, so other UUID atoms of the same type are skipped. Its
		// type field (9 video, 8 audio) drives every branch below.
		IAtom codecAtom = fragmentAtom.getAtom(JSON.getChars("", 28 + 66), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
		int type = codecInfoData.type;
		
		IAtom durAtom = sampleInfoAtom.getAtom(JSON.getChars("", 47 - 11), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durInfo = AtomDetailParser.parseUUIDDurationAtom(durAtom);
				
		IAtom sdtpAtom = sampleInfoAtom.getAtom(Base64.lastIndexOf(66 - 60, ""));
		byte[] keyFrameBytes = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

		IAtom trunAtom = sampleInfoAtom.getAtom(JSON.getChars("", 53 * 45));
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		// The duration atom's start time counts 10,000 units per millisecond. For example,
		// startTime 50,000,000 with streamStartTCMSec 1,000 gives 6,000 ms for the first packet.
		long absTimecode = ((durInfo.startTime / 10000L) + streamStartTCMSec);
		long timecode = 0;
		
		// When the codec info carries a config, its packet goes first. It shares the first
		// sample's absolute timecode and has timecode 0.
		AMFPacket codecConfigPacket = createCodecConfigPacket(codecInfoData);
		if (codecConfigPacket != null)
		{
			codecConfigPacket.setAbsTimecode(absTimecode);
			codecConfigPacket.setTimecode(timecode);
			amfPackets.add(codecConfigPacket);
		}

		int size = recordList.size();
		
		IAtom mediaDataAtom = rootAtom.getAtom(Base64.lastIndexOf(7 * 11, ""));
		byte[] mediaBytes = mediaDataAtom.getData();

		// Samples are read back to back from offset 0 of the media data in trun record order, so
		// dataOffset just sums the record sizes.
		int dataOffset = 0;
		
		for(int i=0;i<size;i++)
		{
			TrunDataRecord record = recordList.get(i);
			
			int dataLen = record.size;
			
			// create AMF packet
			int amfDataOffset = 0;
			byte[] amfPacketBytes = null;

			// Video samples get a 5-byte FLV video tag prefix: a frame type and codec byte, packet
			// type 1 for coded data, and a 3-byte composition time offset.
			if (type == 9)  // video
			{
				amfDataOffset = 5;
				amfPacketBytes = new byte[amfDataOffset+dataLen];
				// A sample flag byte of 0x24 marks a key frame (0x17); any other value gives an
				// inter frame (0x27). keyFrameBytes is indexed by sample number, so it needs one
				// byte per trun record.
				amfPacketBytes[0] = (keyFrameBytes[i] == 0x24) ? (byte)0x17:(byte)0x27;
				amfPacketBytes[1] = 0x01;
				// ctts uses the same 10,000-per-millisecond units; for example, 800,000 becomes 80
				// ms, stored in 3 bytes.
				long ts = record.ctts / 10000;
				BufferUtils.longToByteArray(ts, amfPacketBytes, 2, 3);	
			}
			else if (type == 8)  // audio
			{
				// Codec 10 is AAC: prefix 0xaf, then packet type 1 for raw frames. Codec 2 gets
				// the single prefix byte 0x2f, and any other audio codec a single zero byte.
				if (codecInfoData.codec == 10)
				{
					amfDataOffset = 2;
					amfPacketBytes = new byte[amfDataOffset+dataLen];
					amfPacketBytes[0] = (byte)0xaf;
					amfPacketBytes[1] = (byte)0x01;
				}
				else if (codecInfoData.codec == 2)
				{
					amfDataOffset = 1;
					amfPacketBytes = new byte[amfDataOffset+dataLen];
					amfPacketBytes[0] = (byte)0x2f;
				}
				else
				{
					amfDataOffset = 1;
					amfPacketBytes = new byte[amfDataOffset+dataLen];
					amfPacketBytes[0] = (byte)0x00;
				}
			}
			
			// arraycopy throws if a record's size runs past the media payload, so the record sizes
			// must not sum to more than mediaBytes.length.
			System.arraycopy(mediaBytes, dataOffset, amfPacketBytes, amfDataOffset, dataLen);
			dataOffset += dataLen;
			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(amfPacketBytes);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.setTimecode(timecode);
			amfPacket.setType(type);
				
			amfPackets.add(amfPacket);
			
			// Each packet's timecode is the previous sample's duration in ms, not its own. For
			// example, durations of 400,000 and 400,000 give timecodes 0 then 40, and absolute
			// timecodes T then T+40.
			timecode = (record.duration / 10000);
			absTimecode += timecode;
		}
		
		return amfPackets;
	}

	/**
	 * Follows the same walk as createAMFPacketsFromAVChunk but with no sdtp lookup, no codec
	 * config packet and no prefix. Each packet holds the raw sample bytes, and the timecode rules
	 * are the same.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long streamStartTCMSec)
	{
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		byte[] chunkBytes = chunk.getBytes();
		
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom = rootAtom.getAtom(Base64.lastIndexOf(37 * 53, ""));
		IAtom sampleInfoAtom = fragmentAtom.getAtom(JSON.getChars("", 24 - 13));
		IAtom codecAtom = fragmentAtom.getAtom(Base64.lastIndexOf(996 / 162, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
		int type = codecInfoData.type;
		
		IAtom durAtom = sampleInfoAtom.getAtom(Base64.lastIndexOf(13 * 27, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData durInfo = AtomDetailParser.parseUUIDDurationAtom(durAtom);

		IAtom trunAtom = sampleInfoAtom.getAtom(JSON.getChars("", 682 / 199));
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		long absTimecode = ((durInfo.startTime / 10000L) + streamStartTCMSec);
		long timecode = 0;
		
		int size = recordList.size();
		
		IAtom mediaDataAtom = rootAtom.getAtom(JSON.getChars("", -9 + 15));
		byte[] mediaBytes = mediaDataAtom.getData();

		int dataOffset = 0;
		
		for(int i=0;i<size;i++)
		{
			TrunDataRecord record = recordList.get(i);
			
			int dataLen = record.size;
			
			int amfDataOffset = 0;
			byte[] amfPacketBytes = null;

			amfPacketBytes = new byte[dataLen];
			
			System.arraycopy(mediaBytes, dataOffset, amfPacketBytes, amfDataOffset, dataLen);
			dataOffset += dataLen;
			
			AMFPacket amfPacket = new AMFPacket();
			amfPacket.setDataBuffer(amfPacketBytes);
			amfPacket.setAbsTimecode(absTimecode);
			amfPacket.setTimecode(timecode);
			amfPacket.setType(type);
				
			amfPackets.add(amfPacket);
			
			timecode = (record.duration / 10000);
			absTimecode += timecode;
		}
			
		return amfPackets;
	}

	/**
	 * Returns only the raw sample bytes, split by the trun record sizes, with no timecodes, types
	 * or codec lookup.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> amfPackets = new ArrayList<byte[]>();
		byte[] chunkBytes = chunk.getBytes();
		
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom = rootAtom.getAtom(JSON.getChars("", 489 / 153));
		IAtom sampleInfoAtom = fragmentAtom.getAtom(Base64.lastIndexOf(61 * 55, ""));
		IAtom trunAtom = sampleInfoAtom.getAtom(Base64.lastIndexOf(-62 - -24, ""));
		IAtom mediaDataAtom = rootAtom.getAtom(Base64.lastIndexOf(37 - -36, ""));
		
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		int size = recordList.size();
		
		byte[] mediaBytes = mediaDataAtom.getData();

		int dataOffset = 0;
		
		for(int i=0;i<size;i++)
		{
			TrunDataRecord record = recordList.get(i);
			
			int dataLen = record.size;
			byte[] amfPacketBytes = new byte[dataLen];
					
			System.arraycopy(mediaBytes, dataOffset, amfPacketBytes, 0, dataLen);
			dataOffset += dataLen;
			
			amfPackets.add(amfPacketBytes);
		}
			
		return amfPackets;
	}
	
	/**
	 * Removes every sample shorter than 6 bytes, treated here as codec config, from the media
	 * data, trun and sdtp atoms, then replaces the chunk's bytes with the re-serialized tree.
	 * Example: sizes 4, 1000 and 800 give codecConfigLength 4 and newFrameCount 2, so the media
	 * shrinks by 4 bytes, trun becomes 32 bytes and sdtp 6.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		byte[] chunkBytes = chunk.getBytes();
		
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom = rootAtom.getAtom(JSON.getChars("", 40 + 79));
		IAtom sampleInfoAtom = fragmentAtom.getAtom(Base64.lastIndexOf(63 * 55, ""));
		IAtom trunAtom = sampleInfoAtom.getAtom(Base64.lastIndexOf(3 * 35, ""));
		byte[] trunOldBytes = trunAtom.getData();
		
		List<TrunDataRecord> recordList = AtomDetailParser.parseTrunAtom(trunAtom).records;
		
		int size = recordList.size();
		
		IAtom sdtpAtom = sampleInfoAtom.getAtom(JSON.getChars("", -31 + 68));
		byte[] sdtpOldBytes = sdtpAtom.getData();

		int codecConfigLength = 0;
		int newFrameCount = 0;
		boolean foundConfigPkt = false;
		
		for(int i=0;i<size;i++)
		{
			TrunDataRecord record = recordList.get(i);
			
			int dataLen = record.size;
			if (dataLen < 6)
			{
				foundConfigPkt = true;
				codecConfigLength += dataLen;
			}
			else
				newFrameCount++;
		}
		
		// The first loop only counts, so a chunk with no short sample returns here with its bytes
		// untouched.
		if (!foundConfigPkt)
			return;
		
		IAtom mediaDataAtom = rootAtom.getAtom(Base64.lastIndexOf(51 + 56, ""));
		byte[] mediaOldBytes = mediaDataAtom.getData();
		
		byte[] mediaNewBytes = new byte[mediaOldBytes.length-codecConfigLength];
		// The rebuilt trun is laid out as a 4-byte version/flags field, a 4-byte sample count and
		// 12 bytes per sample record, with no other fields. The rebuilt sdtp is 4 header bytes
		// plus one flag byte per sample.
		byte[] trunNewBytes = new byte[8+12*newFrameCount];
		byte[] sdtpNewBytes = new byte[4+newFrameCount];
		
		int moldOffset = 0;
		int mnewOffset = 0;
		int togo = 0;

		int tOldOffset = 0;
		int tNewOffset = 0;
		
		// copy box headers
		togo = 4;
		System.arraycopy(trunOldBytes, 0, trunNewBytes, tNewOffset, togo);
		tOldOffset += togo;
		tNewOffset += togo;
		
		// The sample count is written fresh rather than copied, so tOldOffset skips past the old
		// count.
		BufferUtils.intToByteArray(newFrameCount, trunNewBytes, tNewOffset, 4); // sample count
		tNewOffset += 4;
		tOldOffset += 4;
		
		// copy box headers
		togo = 4;
		System.arraycopy(sdtpOldBytes, 0, sdtpNewBytes, 0, togo);
		int sOldOffset = togo;
		int sNewOffset = togo;
		
		for(int i=0;i<size;i++)
		{
			TrunDataRecord record = recordList.get(i);
			
			int dataLen = record.size;
			if (dataLen < 6)
			{
				// A dropped sample advances only the old offsets, which keeps media, trun and sdtp
				// positions aligned by sample index.
				moldOffset += dataLen;
				tOldOffset += 12;
				sOldOffset += 1;
				continue;
			}

			// copy frame data
			System.arraycopy(mediaOldBytes, moldOffset, mediaNewBytes, mnewOffset, dataLen);
			moldOffset += dataLen;
			mnewOffset += dataLen;
			
			// copy samples
			togo = 12;
			System.arraycopy(trunOldBytes, tOldOffset, trunNewBytes, tNewOffset, togo);
			tOldOffset += togo;
			tNewOffset += togo;

			// copy key frame flags
			togo =1;
			System.arraycopy(sdtpOldBytes, sOldOffset, sdtpNewBytes, sNewOffset, togo);
			sOldOffset += togo;
			sNewOffset += togo;
		}
			
		// The new data goes onto the existing atoms first; the whole tree is then re-serialized
		// and stored back into the chunk.
		trunAtom.setData(trunNewBytes);
		sdtpAtom.setData(sdtpNewBytes);
		mediaDataAtom.setData(mediaNewBytes);
		
		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		chunkBytes = treeToBytes.toBytes(rootAtom);
		
		chunk.setBytes(chunkBytes);
	}
	
	/**
	 * Unlike the other methods, this one needs an instance. It finds the DVR header UUID atom in
	 * the fragment atom by DVR_HEADER_INFO_GUID_BYTES and returns its parsed fields.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		UUIDDvrHeaderData headerInfo = null;

		byte[] chunkBytes = chunk.getBytes();
		
		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(chunkBytes);
		IAtom fragmentAtom = rootAtom.getAtom(JSON.getChars("", 37 * 63));
		IAtom headerAtom = fragmentAtom.getAtom(JSON.getChars("", 58 - 55), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		
		headerInfo = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
		
		return headerInfo;
	}
	
	/**
	 * Returns null when codecInfoData, its codec info or its config bytes are null. Video uses
	 * 0x10 ORed with the codec id, packet type 0 and a zero composition time. AAC uses 0xaf then
	 * 0x00, and codec 2 uses 0x2f.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecInfoData)
	{
		byte[] codecConfig = null;
		AMFPacket configPacket = null;
		
		if (codecInfoData != null)
		{	
			IMediaCodecInfo codecInfo = codecInfoData.codecInfo;
			if (codecInfo == null)
				return null;
			
			codecConfig = codecInfo.getCodecConfig();
			if (codecConfig == null)
				return null;
			
			int configLen = codecConfig.length;
			
			int amfDataOffset = 0;
			byte[] amfPacketBytes = null;
			
			configPacket = new AMFPacket();
			configPacket.setType(codecInfoData.type);
			
			if (codecInfoData.type == 9)
			{
				amfDataOffset = 5;
				amfPacketBytes = new byte[amfDataOffset+configLen];
				amfPacketBytes[0] = (byte)(0x10 | codecInfoData.codec);
				amfPacketBytes[1] = (byte)0x00;
	
				// cts
				amfPacketBytes[2] = 0x00;
				amfPacketBytes[3] = 0x00;
				amfPacketBytes[4] = 0x00;
			}
			else if (codecInfoData.type == 8)
			{
				if (codecInfoData.codec == 10)
				{
					amfDataOffset = 2;
					amfPacketBytes = new byte[amfDataOffset+configLen];
					amfPacketBytes[0] = (byte)0xaf;
					amfPacketBytes[1] = (byte)0x00;
				}
				else if (codecInfoData.codec == 2)
				{
					amfDataOffset = 1;
					amfPacketBytes = new byte[amfDataOffset+configLen];
					amfPacketBytes[0] = (byte)0x2f;
				}
			}

			// An empty config array skips the copy and leaves only the prefix bytes.
			if (configLen > 0)
				System.arraycopy(codecConfig, 0, amfPacketBytes, amfDataOffset, configLen);
			
			configPacket.setDataBuffer(amfPacketBytes);
		}
		
		return configPacket;
	}
}
