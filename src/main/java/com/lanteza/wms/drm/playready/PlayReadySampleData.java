package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/*
 * The per-sample entries of a PIFF sample encryption box for one fragment: the samples' IVs and, when any
 * sample has sub-samples, their clear/encrypted byte counts. Samples are added in order; flush() writes the
 * entries out (getFragments(), getSize(), getCount()).
 */
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	/**
	 * Sticky for the whole object: once any added sample has sub-samples, every flushed entry
	 * carries a sub-sample count.
	 */
	private boolean subSamples = false;
	private int count = 0;
	private int size = 0;
	private byte[] keyId = null;
	private int algorithmId = 1;
	/**
	 * Replaced by the length of the most recent non-null IV added.
	 */
	private int ivLen = PlayReadyEncryptor.CTR_IVSIZESMALL;

	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
		if (result.getSegments().size() > 0)
			subSamples = true;
		if (result.getIv() != null)
			ivLen = result.getIv().length;
	}

	/**
	 * Adds the encryption entry a PlayReady encrypted file holds for the track's sample (its key id and algorithm too).
	 */
	public void add(IRandomAccessReader ioBuffer, QTAtomtrak trak, long sample)
	{
		PlayReadySampleInfo info = trak.getPlayReadySampleInfo(ioBuffer, sample);
		// A sample without encryption info adds no entry, so count can be lower than the samples
		// offered.
		if (info == null)
			return;
		// The key id and algorithm of the latest sample read replace earlier ones.
		keyId = info.keyID;
		algorithmId = info.algorithmID;
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		result.setIv(info.iv);
		if (info.subSample != null)
		{
			for (PlayReadySubSampleInfo subSample : info.subSample)
				result.addSegment(subSample.bytesClear, subSample.bytesEncrypted);
		}
		add(result);
	}

	public void flush()
	{
		for (PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIv();
			List<PlayReadySubSampleInfo> segments = result.getSegments();
			int ivSize = iv == null ? 0 : iv.length;
			// E.g. an 8-byte IV and 2 sub-samples give 8 + 2 + 2*6 = 22 bytes; without
			// sub-samples, just 8.
			int entrySize = ivSize + (subSamples ? 2 + (segments.size() * 6) : 0);

			byte[] entry = new byte[entrySize];
			int offset = 0;
			if (iv != null)
			{
				System.arraycopy(iv, 0, entry, 0, ivSize);
				offset += ivSize;
			}
			// A sample with no segments still gets a 2-byte zero count here.
			if (subSamples)
			{
				// Layout is a 2-byte count, then per sub-sample 2 clear bytes and 4 encrypted
				// bytes.
				BufferUtils.intToByteArray(segments.size(), entry, offset, 2);
				offset += 2;
				for (PlayReadySubSampleInfo segment : segments)
				{
					BufferUtils.intToByteArray(segment.bytesClear, entry, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(segment.bytesEncrypted, entry, offset, 4);
					offset += 4;
				}
			}

			fragments.add(new PacketFragment(entry, 0, entrySize));
			size += entrySize;
			count++;
		}
		// Only pending results are cleared; fragments, size and count keep growing across flushes.
		results.clear();
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
