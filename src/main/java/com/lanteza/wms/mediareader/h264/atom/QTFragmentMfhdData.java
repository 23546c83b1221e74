package com.lanteza.wms.mediareader.h264.atom;

/**
 * What a 'moof' atom says of one track: the 'tfhd' defaults and where its samples start.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	/**
	 * startSampleOffset and trunSampleOffset mark the range of the track's samples in this
	 * fragment that QTAtommoof.setMdatFileOffset sums.
	 */
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;
	public long base_data_offset = 0;
	/**
	 * Numbered from 1; the default is the first sample description.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	// set when a 'trun' had no file offset: its data follows in the next 'mdat'
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
