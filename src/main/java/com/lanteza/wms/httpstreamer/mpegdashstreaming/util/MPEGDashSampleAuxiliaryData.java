package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

/*
 * The CENC auxiliary information of one sample (an entry of the senc box, its size goes in saiz):
 * the IV and, for video, the clear/encrypted sub-sample sizes.
 */
public class MPEGDashSampleAuxiliaryData
{
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	/*
	 * Bytes of this entry: the IV, then a 16-bit sub-sample count and 6 bytes a sub-sample when there are any.
	 */
	public int getSize()
	{
		int size = iv == null ? 0 : iv.length;
		// With no sub-samples the count field is left out as well. An audio entry with an 8-byte
		// IV is 8 bytes, while a 16-byte IV with two sub-samples gives 16 + 2 + 12 = 30.
		if (subSamples.size() > 0)
			size += 2 + (subSamples.size() * 6);
		return size;
	}
}
