/*
 * Builds sample tables for one track from fragment data. Each add call appends an entry in the
 * big-endian layout of the matching 'stbl' table, and stts and ctts are run-length coded through a
 * pending run that is written when the value changes. Sample sizes are also kept in an int array
 * so that getSampleBytes can sum a range of them. flush writes the pending runs and hands every
 * table to a stbl that has no sample sizes yet.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

/**
 * The samples of one track gathered from the 'moof' atoms of a fragmented file, as sample tables in the
 * layout of the 'stbl' atoms (stts, stsz, stss, ctts, stsc, co64), handed to the track's stbl by flush.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	private long currentSample = 0;
	private long sampleCount = 0;
	private long chunkCount = 0;

	private ByteArrayOutputStream stts = new ByteArrayOutputStream();
	private ByteArrayOutputStream stsz = new ByteArrayOutputStream();
	private ByteArrayOutputStream stss = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private ByteArrayOutputStream stsc = new ByteArrayOutputStream();
	private ByteArrayOutputStream co64 = new ByteArrayOutputStream();
	private int[] sampleSizes = new int[1024];

	/**
	 * Pending stts run of sttsCount samples of sttsDuration, not yet written; while the count is 0
	 * nothing is written.
	 */
	private long sttsCount = 0;
	private int sttsDuration = -1;
	private long cttsCount = 0;
	private int cttsOffset = 0;
	private boolean hasCtts = false;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Writes the low len bytes of value, most significant first; for example 0x0102 with len 4
	 * gives 00 00 01 02.
	 */
	private static void write(ByteArrayOutputStream out, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)));
	}

	public void addTimeToSample(int duration)
	{
		// A new duration closes the run: durations 512, 512, 1024 write the entry (2, 512) on the
		// third call and leave (1, 1024) pending.
		if (duration != sttsDuration && sttsCount > 0)
		{
			write(stts, sttsCount, 4);
			write(stts, sttsDuration, 4);
			sttsCount = 0;
		}
		sttsDuration = duration;
		sttsCount++;
	}

	public void addSampleSize(int size)
	{
		write(stsz, size, 4);
		// Doubling keeps the array ahead of sampleCount, so the index below stays in bounds.
		if (sampleCount >= sampleSizes.length)
			sampleSizes = java.util.Arrays.copyOf(sampleSizes, sampleSizes.length * 2);
		sampleSizes[(int)sampleCount++] = size;
	}

	// bytes of the samples from index first up to last (not included)
	public long getSampleBytes(long first, long last)
	{
		long bytes = 0;
		// The range is clamped to the samples added so far; first -1 and last 5 with 3 samples
		// sums indexes 0 to 2.
		for (long i = Math.max(0, first); i < Math.min(last, sampleCount); i++)
			bytes += sampleSizes[(int)i];
		return bytes;
	}

	// sample: index from 0; the table numbers samples from 1
	public void addSyncSample(long sample)
	{
		write(stss, sample + 1, 4);
	}

	public void addCTTS(int offset)
	{
		// The ctts table is handed over only when some offset is nonzero, so all-zero offsets
		// leave it out.
		if (offset != 0)
			hasCtts = true;
		if (offset != cttsOffset && cttsCount > 0)
		{
			write(ctts, cttsCount, 4);
			write(ctts, cttsOffset, 4);
			cttsCount = 0;
		}
		cttsOffset = offset;
		cttsCount++;
	}

	public void addChunk(int samplesPerChunk, int sampleDescriptionIndex)
	{
		// Chunks are numbered from 1 in stsc, so the first call writes 1, and the description
		// index is raised to at least 1.
		chunkCount++;
		write(stsc, chunkCount, 4);
		write(stsc, samplesPerChunk, 4);
		write(stsc, Math.max(1, sampleDescriptionIndex), 4);
	}

	public void addChunkFileOffset(long offset)
	{
		write(co64, offset, 8);
	}

	// hands the gathered tables to a track that has no samples of its own
	public void flush(QTAtomstbl stbl)
	{
		// Leaves alone a missing stbl, a track with no gathered samples, or a stbl that already
		// has sample sizes.
		if (stbl == null || sampleCount <= 0 || stbl.getSampleSizes() != null)
			return;
		// The pending runs are written here because the add methods write a run only when the next
		// value differs.
		if (sttsCount > 0)
		{
			write(stts, sttsCount, 4);
			write(stts, sttsDuration, 4);
			sttsCount = 0;
		}
		if (cttsCount > 0)
		{
			write(ctts, cttsCount, 4);
			write(ctts, cttsOffset, 4);
			cttsCount = 0;
		}
		// stts and ctts entries are 8 bytes holding two 4-byte values, stsz entries 4 bytes, and
		// stsc entries 12 bytes holding three values.
		stbl.setTimeToSample(intTable(stts.toByteArray(), 8, 4));
		stbl.setSampleSizes(intTable(stsz.toByteArray(), 4, 4));
		stbl.setSampleCount((int)sampleCount);
		stbl.setSampleToChunk(intTable(stsc.toByteArray(), 12, 4));
		if (hasCtts)
			stbl.setCttsValues(intTable(ctts.toByteArray(), 8, 4));
		if (stss.size() > 0)
			stbl.setSyncSamples(longTable(stss.toByteArray(), 4));
		stbl.setChunkOffsets(longTable(co64.toByteArray(), 8));
	}

	private static FastIntDirect intTable(byte[] data, int entrySize, int dataSize)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(dataSize);
		table.setData(data);
		return table;
	}

	private static FastLongDirect longTable(byte[] data, int size)
	{
		FastLongDirect table = new FastLongDirect();
		table.setEntrySize(size);
		table.setDataSize(size);
		table.setData(data);
		return table;
	}
}
