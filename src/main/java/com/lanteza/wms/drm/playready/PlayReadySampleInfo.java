package com.lanteza.wms.drm.playready;

/**
 * The PlayReady encryption data of one sample: key, initialization vector and the clear/encrypted sub-sample sizes.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	/**
	 * May be null; PlayReadySampleData.add treats null as no sub-samples.
	 */
	public PlayReadySubSampleInfo[] subSample = null;
}
