/*
 * Decodes the data bytes of fragment atoms into small value objects, one static method per atom
 * kind. Each method walks a position through the array with fixed-width BufferUtils reads, and for
 * flag-driven layouts reads only the fields whose flag bits are set, in flag order. The uuid atoms
 * start with GUIDSIZE bytes of extended type, then four bytes that begin with a version byte, then
 * their own fields. Fields that a flag leaves out come back as -1, or 0 for per-sample trun
 * fields.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of the fragment atoms that MP4FragmentWriter, DvrChunkCreator and
 * DvrOnMetadataChunkWriter write (data of the atom, header excluded).
 */
public class AtomDetailParser
{
	/**
	 * Length of the extended type at the start of every uuid atom's data.
	 */
	public static final int GUIDSIZE = 16;

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// version + flags, sequence number
		return new MfhdData(BufferUtils.byteArrayToInt(data, 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		// One version byte, then three bytes of flags.
		int version = data[pos++] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		// -1 marks a field the flags leave out.
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;

		// Each present field moves pos, so later fields shift. Example: flags 0x28 put the default
		// duration at bytes 8 to 11 and, with 0x10 clear, the default flags at 12 to 15.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
		{
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		int version = data[pos++] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		int sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		// -1 when the flags leave the field out.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x001) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x004) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Each record holds four bytes for every set bit among 0x100 to 0x800. Example: flags
		// 0x301 put the data offset at byte 8 and give 8-byte records, sample i starting at 12 +
		// 8i.
		for (int i = 0; i < sampleCount; i++)
		{
			int duration = 0;
			int size = 0;
			int sampleFlags = 0;
			int ctts = 0;
			if ((flags & 0x100) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x200) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x400) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & 0x800) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		// Keeps every byte after version and flags as is.
		byte[] flagBytes = new byte[data.length - 4];
		System.arraycopy(data, 4, flagBytes, 0, flagBytes.length);
		return new SdtpData(version, flagBytes);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Start time comes first in the data, though the constructor takes the duration first.
		int pos = GUIDSIZE + 4;
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long duration = BufferUtils.byteArrayToLong(data, pos, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static List<UUIDDurationData> parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + 4;
		// A single unsigned count byte, so at most 255 entries of 16 bytes each. Example: count 2
		// reads up to byte 52, needing 53 bytes.
		int count = data[pos++] & 0xff;
		List<UUIDDurationData> entries = new ArrayList<UUIDDurationData>();
		for (int i = 0; i < count; i++)
		{
			long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
			long duration = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
			entries.add(new UUIDDurationData(duration, startTime));
		}
		return entries;
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + 4;
		// Layout after the GUID and four bytes: type (2), codec (4), info length (2), then the
		// info.
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		int codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int infoLength = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;

		IMediaCodecInfo codecInfo = null;
		if (infoLength > 0)
		{
			// serialized info: version (1) then type (4)
			int infoType = BufferUtils.byteArrayToInt(data, pos + 1, 4);
			// 8 selects audio info and 9 video info; any other type leaves codecInfo null.
			if (infoType == 8)
				codecInfo = new MediaCodecInfoAudio();
			else if (infoType == 9)
				codecInfo = new MediaCodecInfoVideo();
			if (codecInfo != null)
				codecInfo.deserialize(data, pos, infoLength);
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE;
		// The version is the first of the four bytes after the GUID; the other three are skipped.
		int version = data[pos] & 0xff;
		pos += 4;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encrypts = null;
		// The encryption block is optional: read only when at least four bytes remain after the
		// fixed fields, and a length of 0 or less leaves it null.
		if (pos + 4 <= data.length)
		{
			int encLength = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (encLength > 0)
			{
				byte[] encBytes = new byte[encLength];
				System.arraycopy(data, pos, encBytes, 0, encLength);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUIDSIZE + 4;
		int dataLength = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		byte[] metadata = null;
		// A length of 0 or less gives null metadata.
		if (dataLength > 0)
		{
			metadata = new byte[dataLength];
			System.arraycopy(data, pos, metadata, 0, dataLength);
		}
		return new UUIDMetadataData(metadata);
	}

	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		// as MP4FragmentWriter.writeAtomPlayReadyTrackUUID writes it
		byte[] data = atom.getData();
		// Unlike the other uuid atoms, version and flags sit directly after the GUID and nothing
		// else is skipped.
		int pos = GUIDSIZE;
		int version = data[pos++] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		int algorithmId = 0;
		int ivLen = 0;
		// Flag 0x01 adds algorithm id (3), IV length (1) and a 16-byte key id, so the sample count
		// sits at byte 20 without it and at byte 40 with it.
		if ((flags & 0x01) != 0)
		{
			algorithmId = BufferUtils.byteArrayToInt(data, pos, 3);
			pos += 3;
			ivLen = data[pos++] & 0xff;
			pos += 16; // key id
		}
		int sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// The rest of the array is kept raw.
		byte[] samples = new byte[data.length - pos];
		System.arraycopy(data, pos, samples, 0, samples.length);
		return new UUIDPlayReadyData(version, algorithmId, sampleCount, flags, ivLen, samples);
	}
}
