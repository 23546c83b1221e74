package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * A cursor over the samples of one track, read from its sample tables (stts, ctts, stsc, stsz, stco/co64, stss):
 * for the current sample its decode time, composition offset, file location, size, description and key frame flag.
 * Samples are numbered from 0; the cursor is at the end when the sample number reaches the sample count.
 */
public class QTMediaCursor
{
	private QTAtomtrak trak = null;
	/**
	 * Used when the media timescale is not positive, so the millisecond conversions never divide
	 * by zero.
	 */
	private long timescale = 1000;
	private IFastIntBuffer stts = null;
	private IFastIntBuffer ctts = null;
	private IFastIntBuffer stsc = null;
	private IFastIntBuffer stsz = null;
	private IFastLongBuffer stco = null;
	private IFastLongBuffer stss = null;
	private long fixedSize = 0;
	private long sampleCount = 0;

	private long sample = 0;
	private long timecode = 0;
	/**
	 * sttsEntry is the time-to-sample entry of the current sample, and sttsIndex is its position
	 * within that entry's run. The ctts pair works the same way.
	 */
	private int sttsEntry = 0;
	private long sttsIndex = 0;
	private int cttsEntry = 0;
	private long cttsIndex = 0;
	private int stscEntry = 0;
	/**
	 * chunk counts from 0, chunkSample is the position within that chunk, and fileLoc is the byte
	 * offset of the current sample.
	 */
	private long chunk = 0;
	private long chunkSample = 0;
	private long fileLoc = 0;

	// for cursors whose samples come from elsewhere than a track's tables
	protected QTMediaCursor()
	{
	}

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();
		if (stbl != null)
		{
			stts = stbl.getTimeToSample();
			ctts = stbl.getCttsValues();
			stsc = stbl.getSampleToChunk();
			stsz = stbl.getSampleSizes();
			stco = stbl.getChunkOffsets();
			stss = stbl.getSyncSamples();
			fixedSize = stbl.getSampleSize();
			// The count comes from the per-sample size table. Without one, it is the sum of the
			// time-to-sample run lengths, read unsigned.
			if (stsz != null)
				sampleCount = stsz.getEntryCount();
			else if (stts != null)
			{
				for (int i = 0; i < stts.getEntryCount(); i++)
					sampleCount += stts.get(i, 0) & 0xffffffffL;
			}
		}
		// A track missing its chunk offsets, sample-to-chunk or time-to-sample table is treated as
		// empty, so no move ever touches a null table.
		if (stco == null || stsc == null || stts == null)
			sampleCount = 0;
		moveToSample(0);
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		// The -1 left by movePrevSample on sample 0 also counts as the end.
		return sample >= sampleCount || sample < 0;
	}

	public boolean isValidSample(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	// decode time of the current sample in the track's timescale
	public long getTimecode()
	{
		return timecode;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return getSampleSize(sample);
	}

	private long getSampleSize(long s)
	{
		// A fixed size wins over the per-sample table. With neither, the size is 0.
		if (fixedSize > 0 || stsz == null)
			return fixedSize;
		return stsz.get((int)s, 0) & 0xffffffffL;
	}

	// composition time offset of the current sample in the track's timescale
	public long getCTTS()
	{
		// Past the last composition entry the offset is 0. The value is read without the unsigned
		// mask, so a negative offset stays negative.
		if (ctts == null || cttsEntry >= ctts.getEntryCount())
			return 0;
		return ctts.get(cttsEntry, 1);
	}

	public long getCTTSMillis()
	{
		return getCTTS() * 1000 / timescale;
	}

	// the sample description (from 0) of the current sample
	public long getSampleDesc()
	{
		if (stsc == null || stscEntry >= stsc.getEntryCount())
			return 0;
		// Description indexes in the table count from 1. They are turned into indexes from 0 and
		// never go below 0.
		return Math.max(0, stsc.get(stscEntry, 2) - 1);
	}

	// key frames from the sync sample table; without one, every sample is a key frame
	public int getKeyFrameCount()
	{
		return stss == null ? (int)sampleCount : stss.getEntryCount();
	}

	public long getKeyFrameSample(int index)
	{
		// Sync sample numbers count from 1, hence the -1. Without the table the n-th key frame is
		// sample n.
		return stss == null ? index : stss.get(index) - 1;
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame(sample);
	}

	public boolean isKeyFrame(long s)
	{
		if (stss == null)
			return true;
		// A sample is a key frame only when the entry found for s + 1 equals s + 1 exactly.
		int index = stss.findFloor(s + 1);
		return index >= 0 && stss.get(index) == s + 1;
	}

	// the key frame at or before (mode 1), at or after (mode 2) or nearest to (mode 3) sample s, -1 if none
	public long findKeySample(long s, int mode)
	{
		if (sampleCount <= 0)
			return -1;
		// An out-of-range s is clamped first, so it gets the key frame of the first or last
		// sample.
		s = Math.max(0, Math.min(s, sampleCount - 1));
		if (stss == null || stss.getEntryCount() == 0)
			return s;
		int index = stss.findFloor(s + 1);
		long before = index >= 0 ? stss.get(index) - 1 : -1;
		long after = index + 1 < stss.getEntryCount() ? stss.get(index + 1) - 1 : -1;
		// When s is itself a key frame, it is returned in every mode.
		if (before == s)
			return s;
		switch (mode)
		{
			case 2:
				return after >= 0 ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// A tie goes to the earlier key frame. With before 10, after 20 and s 15, the
				// result is 10.
				return (s - before <= after - s) ? before : after;
			default:
				// Mode 1 and any unknown mode fall back to the following key frame when none
				// precedes.
				return before >= 0 ? before : after;
		}
	}

	// number of samples of the current stsc entry's chunks
	private long samplesPerChunk()
	{
		return stsc.get(stscEntry, 1) & 0xffffffffL;
	}

	// first chunk (from 0) of the stsc entry after the current one, or past the last chunk
	private long nextEntryFirstChunk()
	{
		// First-chunk numbers in the table count from 1. The last entry runs to the end of the
		// chunk offset table.
		if (stscEntry + 1 < stsc.getEntryCount())
			return (stsc.get(stscEntry + 1, 0) & 0xffffffffL) - 1;
		return stco.getEntryCount();
	}

	public void moveNextSample()
	{
		if (sample >= sampleCount)
			return;
		// Read before the increment: fileLoc must move past the sample being left.
		long size = getSampleSize(sample);
		sample++;
		// Stepping onto the end only changes sample. Timecode and file location keep the last
		// sample's values.
		if (sample >= sampleCount)
			return;

		timecode += stts.get(sttsEntry, 1) & 0xffffffffL;
		// The last entry is never left, so samples beyond its count reuse its delta.
		if (++sttsIndex >= (stts.get(sttsEntry, 0) & 0xffffffffL) && sttsEntry + 1 < stts.getEntryCount())
		{
			sttsEntry++;
			sttsIndex = 0;
		}
		// Composition entries advance only while they remain. Past the end, getCTTS() returns 0.
		if (ctts != null && cttsEntry < ctts.getEntryCount() && ++cttsIndex >= (ctts.get(cttsEntry, 0) & 0xffffffffL))
		{
			cttsEntry++;
			cttsIndex = 0;
		}
		if (++chunkSample >= samplesPerChunk())
		{
			chunk++;
			chunkSample = 0;
			// Loops because several entries may start at or before the new chunk. The entry kept
			// is the last one that does.
			while (chunk >= nextEntryFirstChunk() && stscEntry + 1 < stsc.getEntryCount())
				stscEntry++;
			// A chunk beyond the offset table is assumed to follow straight after the previous
			// sample.
			fileLoc = chunk < stco.getEntryCount() ? stco.get((int)chunk) : fileLoc + size;
		}
		else
			fileLoc += size;
	}

	public void movePrevSample()
	{
		// Stepping back from sample 0 leaves -1, which isAtEnd() reports as the end. Any other
		// step back rebuilds the position by walking the tables from the start.
		if (sample > 0)
			moveToSample(sample - 1);
		else
			sample = -1;
	}

	// places the cursor on sample s (from 0), false if the track has no such sample
	public boolean moveToSample(long s)
	{
		// All state is reset even for an invalid sample, so the cursor never keeps a stale
		// position.
		sample = s;
		timecode = 0;
		sttsEntry = 0;
		sttsIndex = 0;
		cttsEntry = 0;
		cttsIndex = 0;
		stscEntry = 0;
		chunk = 0;
		chunkSample = 0;
		fileLoc = 0;
		if (!isValidSample(s))
			return false;

		long left = s;
		while (true)
		{
			long count = stts.get(sttsEntry, 0) & 0xffffffffL;
			long delta = stts.get(sttsEntry, 1) & 0xffffffffL;
			// The last entry absorbs any overflow. With entries (3 × 100) and (2 × 50), s = 4
			// gives 300 + 1 × 50 = 350, with sttsEntry 1 and sttsIndex 1.
			if (left < count || sttsEntry + 1 >= stts.getEntryCount())
			{
				timecode += left * delta;
				sttsIndex = left;
				break;
			}
			timecode += count * delta;
			left -= count;
			sttsEntry++;
		}

		if (ctts != null)
		{
			left = s;
			// When s lies beyond all composition entries, cttsEntry stops at the entry count and
			// the offset reads 0.
			while (cttsEntry < ctts.getEntryCount())
			{
				long count = ctts.get(cttsEntry, 0) & 0xffffffffL;
				if (left < count)
				{
					cttsIndex = left;
					break;
				}
				left -= count;
				cttsEntry++;
			}
		}

		left = s;
		while (true)
		{
			long perChunk = samplesPerChunk();
			// Chunks covered by the current entry. With entries (first chunk 1, 4 per chunk) and
			// (first chunk 3, 2 per chunk), s = 9 passes the first entry's 2 × 4 = 8 samples, then
			// lands in chunk 2 at position 1.
			long chunks = nextEntryFirstChunk() - ((stsc.get(stscEntry, 0) & 0xffffffffL) - 1);
			if (stscEntry + 1 >= stsc.getEntryCount() || left < chunks * perChunk)
			{
				long firstChunk = (stsc.get(stscEntry, 0) & 0xffffffffL) - 1;
				// An entry with 0 samples per chunk puts every remaining sample in its first
				// chunk.
				chunk = firstChunk + (perChunk > 0 ? left / perChunk : 0);
				chunkSample = perChunk > 0 ? left % perChunk : 0;
				break;
			}
			left -= chunks * perChunk;
			stscEntry++;
		}
		// Sample and table positions stay set, but fileLoc stays 0 when the chunk has no offset.
		if (chunk >= stco.getEntryCount())
			return false;
		fileLoc = stco.get((int)chunk);
		// The sample's offset is its chunk's offset plus the sizes of the earlier samples in the
		// same chunk.
		for (long i = s - chunkSample; i < s; i++)
			fileLoc += getSampleSize(i);
		return true;
	}

	// the sample whose decode time spans timecode (the last one for a time past the end)
	public long timecodeToSample(long tc)
	{
		// Returns -1 for an empty track. With entries (3 × 100) and (2 × 50), tc 320 falls in the
		// second run: 3 + 20 / 50 = sample 3.
		if (sampleCount <= 0)
			return -1;
		long s = 0;
		long t = 0;
		for (int i = 0; i < stts.getEntryCount(); i++)
		{
			long count = stts.get(i, 0) & 0xffffffffL;
			long delta = stts.get(i, 1) & 0xffffffffL;
			// Runs with delta 0 span no time and are passed over.
			if (delta > 0 && tc < t + count * delta)
				return Math.min(sampleCount - 1, s + (Math.max(0, tc - t) / delta));
			s += count;
			t += count * delta;
		}
		return sampleCount - 1;
	}

	public long sampleToTimecode(long target)
	{
		long s = 0;
		long t = 0;
		for (int i = 0; i < stts.getEntryCount(); i++)
		{
			long count = stts.get(i, 0) & 0xffffffffL;
			long delta = stts.get(i, 1) & 0xffffffffL;
			// A target past all entries gets the total duration.
			if (target < s + count)
				return t + (target - s) * delta;
			s += count;
			t += count * delta;
		}
		return t;
	}

	public long timecodeToTimeMillis(long tc)
	{
		// Truncates. At timescale 90000, tc 45000 gives 500 ms.
		return tc * 1000 / timescale;
	}

	public long timeMillisToTimecode(long millis)
	{
		return millis * timescale / 1000;
	}

	// sum of the sizes of all samples
	public long getTotalTrackSize()
	{
		if (fixedSize > 0 || stsz == null)
			return fixedSize * sampleCount;
		long total = 0;
		for (int i = 0; i < sampleCount; i++)
			total += stsz.get(i, 0) & 0xffffffffL;
		return total;
	}
}
