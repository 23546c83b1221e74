package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A 'moof' atom: where it lies and what it says of each track.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> trakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates the entry on first use. LinkedHashMap keeps tracks in the order they were first
	 * seen, and setMdatFileOffset lays out their data in that order.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		QTFragmentMfhdData data = trakData.get(trakId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			trakData.put(trakId, data);
		}
		return data;
	}

	// the tracks' runs that named no file offset lie in this 'mdat', one track after the other
	public void setMdatFileOffset(long mdatOffset, QTMediaContainer mediaContainer)
	{
		long offset = mdatOffset;
		for (QTFragmentMfhdData data : trakData.values())
		{
			if (!data.doFileoffset)
				continue;
			QTFragmentTrakData trak = mediaContainer.getFragmentTrakData(data.trakId);
			trak.addChunkFileOffset(offset);
			// The next track's data starts after this track's samples in the fragment. For
			// example, 5 samples of 100 bytes move the offset by 500.
			offset += trak.getSampleBytes(data.startSampleOffset, data.startSampleOffset + data.trunSampleOffset);
			// Clearing the flag stops a later 'mdat' from adding a second chunk offset for the
			// same run.
			data.doFileoffset = false;
		}
	}
}
