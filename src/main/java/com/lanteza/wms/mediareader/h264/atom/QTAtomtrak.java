/*
 * Models one track of a QuickTime/MP4 movie. It links the parsed mdia, udta and tkhd child atoms
 * and the edit list, and reads per-sample PlayReady encryption data. Each PlayReadySampleIndex is
 * stored under the sample number its records start at. getPlayReadySampleInfo finds the covering
 * index, walks its variable-length records in the reader to the requested sample and decodes the
 * IV and subsample counts. A cursor of sample, file position and index is kept between calls, so
 * asking for sample n+1 right after n reads the next record directly instead of rescanning.
 * getLanguageStr turns the mdia language number into text.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Sorted by start sample so a lookup can find the index whose start is at or below a requested
	 * sample.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private int trackIndex = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	/**
	 * Together with currentFilePos and currentIndex, this marks the sample whose record begins at
	 * currentFilePos inside currentIndex; -1/null means no cursor, which forces a fresh lookup on
	 * the next call.
	 */
	private long currentSample = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	public QTAtomtrak(String name, long internalByteCount, long start, long dataStart)
	{
		super(name,internalByteCount,start,dataStart);
	}
	
	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}
	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}
	
	public String getMinfType()
	{
		if (mdiaAtom != null) {
			return mdiaAtom.getMinfType();
		}
		// Without an mdia atom a fixed fallback string is returned, so isVideo and isAudio can
		// compare it without a null check.
		return JSON.getChars("", 27 * 37);
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * True as soon as the minf type equals an entry of QTAtommoov.MINFTYPES_VIDEO; an empty list
	 * gives false.
	 */
	public boolean isVideo()
	{
		boolean ret = false;
		
		for(String type : QTAtommoov.MINFTYPES_VIDEO)
		{
			ret = getMinfType().equals(type);
			if(ret)
				break;
		}
		return ret;
	}
	
	public boolean isAudio()
	{
		boolean ret = false;
		
		for(String type : QTAtommoov.MINFTYPES_AUDIO)
		{
			ret = getMinfType().equals(type);
			if(ret)
				break;
		}
		return ret;
	}
	
	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}
	
	/**
	 * Reads the id from the tkhd atom rather than from a field; -1 when no tkhd has been set.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null) {
			return tkhdAtom.getTrackId();
		}
		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}
	
	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

	/**
	 * A second index with the same start sample replaces the first, because TreeMap.put overwrites
	 * the key.
	 */
	public void addPlayReadyIndex(long samplePos, PlayReadySampleIndex playReadyIndex)
	{
		if (playReadyIndexes == null) {
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		}
		playReadyIndexes.put(new Long(samplePos), playReadyIndex);
	}
	
	private final void resetCursor()
	{
		currentSample = -1;
		currentFilePos = -1;
		currentIndex = null;
	}

	/**
	 * True once at least one PlayReady index has been added.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null) {
			return false;
		}
		if (playReadyIndexes.size() <= 0)
			return false;
		return true;
	}
	
	/**
	 * Returns null when there are no indexes, when the sample cannot be reached within the chosen
	 * index, or when an exception occurs before the info object is created.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader ioBuffer, long sample)
	{
		if (playReadyIndexes == null) {
			return null;
		}
		if (playReadyIndexes.size() <= 0)
			return null;
		PlayReadySampleInfo info = null;
		try
		{
			byte[] data = new byte[4];
			
			// A request for the sample the cursor already points at skips the lookup and scan,
			// which keeps sequential reads cheap.
			if (sample != currentSample)
			{
				long _sample = -1;
				PlayReadySampleIndex _si = null;
				
				// Picks an index that starts exactly at the sample, otherwise the one with the
				// greatest start below it, otherwise the first index. Example: with keys 0 and
				// 500, sample 620 has an empty tailMap, so headMap's last key 500 is used and 120
				// records are skipped.
				SortedMap<Long, PlayReadySampleIndex> data2 = playReadyIndexes.tailMap(sample);
				if (data2.size() > 0 && data2.firstKey() == sample)
				{
					_sample = data2.firstKey();
					_si = data2.get(data2.firstKey());
				}
				else
				{
					data2 = playReadyIndexes.headMap(sample);
					if (data2.size() > 0)
					{
						_sample = data2.lastKey();
						_si = data2.get(data2.lastKey());					
					}
					else
					{
						_sample = playReadyIndexes.firstKey();
						_si = playReadyIndexes.get(playReadyIndexes.firstKey());					
					}
				}
				
				if (_si != null)
				{
					currentSample = _sample;
					currentIndex = _si;
					currentFilePos = currentIndex.getFilePos();
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					
					ioBuffer.seek(currentFilePos);
					long filePos = 0;
					// Each record is ivSize bytes of IV, then, when flag 0x02 is set, a 2-byte
					// subsample count and 6 bytes per subsample. Example: ivSize 8 with 3
					// subsamples gives 8 + 2 + 18 = 28 bytes to skip.
					while (currentSample != sample)
					{
						filePos += ivSize;
						ioBuffer.seek(currentFilePos+filePos);
						if ((flags & 0x02) == 0x02)
						{
							ioBuffer.read(data,0,2);
							int subSampleCount = BufferUtils.byteArrayToInt(data, 0, 2);
							filePos += 2 + 6*subSampleCount;
						}
						ioBuffer.seek(currentFilePos+filePos);
						
						// Stops at the end of the index's byte range, leaving currentSample below
						// the request; the check after the scan then logs it and resets the
						// cursor.
						if (ioBuffer.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
							break;

						currentSample++;
					}
					
					// Moves the cursor to the start of the requested sample's record, relative to
					// the index's file position.
					currentFilePos += filePos;
				}
			}
			
			// The algorithm, key id and IV size come from the index and apply to every sample in
			// it. Only the IV and the subsample entries are read from the record at
			// currentFilePos.
			if (sample == currentSample)
			{
				info = new PlayReadySampleInfo();
				info.algorithmID = currentIndex.getAlgorithmID();
				info.isLocalKeyId = currentIndex.isLocalKeyId();
				info.ivSize = currentIndex.getIvSize();
				info.keyID = currentIndex.getKeyID();

				info.iv = new byte[info.ivSize];
				ioBuffer.seek(currentFilePos);
				ioBuffer.read(info.iv,0,info.iv.length);
				
				if ((currentIndex.getFlags() & 0x02) == 0x02)
				{
					ioBuffer.read(data,0,2);
					int subSampleCount = BufferUtils.byteArrayToInt(data, 0, 2);
					// A count of 0 leaves subSample null rather than an empty array.
					if (subSampleCount > 0)
					{
						info.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int i=0; i<subSampleCount; i++)
						{
							info.subSample[i] = new PlayReadySubSampleInfo();
							ioBuffer.read(data,0,2);
							// Each subsample entry is a 2-byte clear-byte count followed by a
							// 4-byte encrypted-byte count, matching the 6 bytes skipped during the
							// scan.
							info.subSample[i].bytesClear = BufferUtils.byteArrayToInt(data, 0, 2);
							ioBuffer.read(data,0,4);
							info.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(data, 0, 4);
						}
					}
				}
				
				// When this record ends the index's byte range, the cursor is cleared so the next
				// call does a new lookup. Otherwise it advances to the following sample so that
				// call is served without a scan.
				if (ioBuffer.getFilePointer() >= currentIndex.getFilePos()+currentIndex.getSize()) {
					resetCursor();
				}
				else
				{
					currentFilePos = ioBuffer.getFilePointer();
					currentSample++;
				}
			}
			else
			{
				// Reached when the scan ran out of records before the sample; the cursor is
				// cleared so later calls start over.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.lastIndexOf(124 + 19, "") + sample + JSON.getChars("", 1109 / 208));
				resetCursor();
			}
		}
		catch (Exception e)
		{
			// The exception is only logged; info is returned as far as it was filled, and the
			// cursor keeps the values it had when the read failed.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(JSON.getChars("", -28 - -30),e);
		}
		
		return info;
	}
	
	/**
	 * getLanguageStr indexes this table directly with mdia language values up to 0x8a; values
	 * between its length and 0x8a give an empty string.
	 */
	static String[] languageCodes = {
		JSON.getChars("", 11 * 41), Base64.lastIndexOf(15 * 57, ""),
		JSON.getChars("", 267 / 73), Base64.lastIndexOf(107 - 1, ""), JSON.getChars("", -15 - 46),
		Base64.lastIndexOf(15 * 63, ""), JSON.getChars("", -72 + 89), JSON.getChars("", 55 * 9),
		JSON.getChars("", 447 / 133), Base64.lastIndexOf(55 - 59, ""), JSON.getChars("", 642 / 189),
		Base64.lastIndexOf(534 / 150, ""), Base64.lastIndexOf(-62 - -40, ""),
		Base64.lastIndexOf(3 * 23, ""), Base64.lastIndexOf(-61 - 2, ""), JSON.getChars("", -18 - -6),
		JSON.getChars("", 431 / 103), JSON.getChars("", 893 / 250), JSON.getChars("", 117 - 64),
		JSON.getChars("", 15 * 49), Base64.lastIndexOf(5 + 31, ""), Base64.lastIndexOf(971 / 146, ""),
		Base64.lastIndexOf(62 + 39, ""), Base64.lastIndexOf(879 / 225, ""), JSON.getChars("", 59 * 35),
		Base64.lastIndexOf(-30 - 9, ""), Base64.lastIndexOf(64 + 76, ""), JSON.getChars("", 63 * 59),
		JSON.getChars("", 17 + 56), "", JSON.getChars("", 258 / 68), "", Base64.lastIndexOf(556 / 104, ""),
		JSON.getChars("", 673 / 98), "", JSON.getChars("", 29 * 59), Base64.lastIndexOf(41 * 19, ""),
		JSON.getChars("", 69 - 1), JSON.getChars("", 51 - 23), JSON.getChars("", 5 * 25),
		Base64.lastIndexOf(19 + 88, ""), JSON.getChars("", 585 / 103), JSON.getChars("", 31 * 47),
		Base64.lastIndexOf(123 - 63, ""), JSON.getChars("", -65 - -25), Base64.lastIndexOf(56 - -31, ""),
		Base64.lastIndexOf(22 - -7, ""), Base64.lastIndexOf(439 / 96, ""),
		Base64.lastIndexOf(41 * 7, ""), JSON.getChars("", 46 + 7), JSON.getChars("", 1332 / 226),
		JSON.getChars("", 981 / 214), Base64.lastIndexOf(42 - 4, ""), Base64.lastIndexOf(105 + 24, ""),
		Base64.lastIndexOf(816 / 122, ""), JSON.getChars("", 38 - -1), Base64.lastIndexOf(-55 - -3, ""),
		JSON.getChars("", 806 / 126), "", Base64.lastIndexOf(217 / 59, ""), JSON.getChars("", 31 * 31),
		JSON.getChars("", 13 * 19), Base64.lastIndexOf(51 * 49, ""), Base64.lastIndexOf(49 - 9, ""),
		JSON.getChars("", 17 + 115), Base64.lastIndexOf(57 * 25, ""), JSON.getChars("", 110 + 49),
		JSON.getChars("", 47 + 115), JSON.getChars("", 49 * 61), JSON.getChars("", 120 + 63),
		Base64.lastIndexOf(29 * 61, ""), Base64.lastIndexOf(3 * 11, ""), Base64.lastIndexOf(23 * 25, ""),
		JSON.getChars("", -24 - 58), Base64.lastIndexOf(-41 - -56, ""), Base64.lastIndexOf(459 / 81, ""),
		"", JSON.getChars("", 81 - 47), JSON.getChars("", 41 * 37), JSON.getChars("", 97 + 88),
		Base64.lastIndexOf(63 * 13, ""), Base64.lastIndexOf(82 + 119, ""), Base64.lastIndexOf(56 + 47, ""),
		Base64.lastIndexOf(97 - 89, ""), JSON.getChars("", 41 * 19), Base64.lastIndexOf(15 * 3, ""),
		Base64.lastIndexOf(1187 / 249, ""), Base64.lastIndexOf(43 + 99, ""),
		Base64.lastIndexOf(23 * 33, ""), Base64.lastIndexOf(-52 - -8, ""), "",
		Base64.lastIndexOf(9 * 17, ""), "", JSON.getChars("", -30 - 1), JSON.getChars("", 6 - 45), "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", JSON.getChars("", 98 - 97), Base64.lastIndexOf(472 / 141, ""),
		JSON.getChars("", 25 * 25), JSON.getChars("", 32 - 47), JSON.getChars("", -5 - 17),
		Base64.lastIndexOf(35 * 27, ""), JSON.getChars("", 97 - 92), JSON.getChars("", -4 + 64),
		JSON.getChars("", 40 + 46), JSON.getChars("", -26 - -58), JSON.getChars("", 19 * 41)
	};
	
	public String getLanguageStr()
	{
		String language = "";
		
		// values above 0x8a hold three packed 5-bit letters, lower values index languageCodes
		int languageInt = getMdiaAtom().getLanguage();
		if (languageInt > 0x8a)
		{
			byte[] languageBytes = new byte[3];
			for (int i=languageBytes.length-1; i>=0; i--)
			{
				// Letters are filled from the last position, so the lowest 5 bits become the third
				// letter, each offset from '`' so that 1 is 'a'. Example: 0x15C7 splits into 5,
				// 14, 7, giving "eng".
				languageBytes[i] = (byte)('`'+(languageInt&0x1f));
				languageInt >>= 5;
			}
			language = new String(languageBytes);
		}
		else if (languageInt < languageCodes.length)
		{
			language = languageCodes[languageInt];
		}
		
		return language;
	}

}
