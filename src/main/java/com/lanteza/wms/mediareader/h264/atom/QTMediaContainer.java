package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The whole MP4 file: its 'moov' atom and, for a fragmented file, the samples gathered from its 'moof' atoms.
 */
public class QTMediaContainer extends QTAtom
{
	/**
	 * Null until a movie atom has been parsed. flush() does nothing while it is null.
	 */
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Keyed by track id. Insertion order is kept, so flush() visits tracks in the order their
	 * fragments first appeared.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Creates and stores an empty entry on the first request, so this never returns null. Every
	 * caller shares one object per track id.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trakId);
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(trakId, data);
		}
		return data;
	}

	// hands the samples of the fragments to their tracks' sample tables
	public void flush()
	{
		if (moovAtom == null)
			return;
		// An entry whose id has no track in the movie, or whose track lacks mdia or minf, is
		// skipped and its samples are never handed over.
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			if (trak != null && trak.getMdiaAtom() != null && trak.getMdiaAtom().getMinfAtom() != null)
				data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
