package com.lanteza.wms.mediareader.h264.atom;

/**
 * The MPEG-4 elementary stream descriptor (esds) of an audio sample description: the decoder configuration
 * fields and the decoder specific info (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public int esId = 0;
	public int objectTypeIndication = 0;
	public int streamType = 0;
	public int bufferSizeDB = 0;
	public long maxBitrate = 0;
	public long avgBitrate = 0;
	/**
	 * Null when there is none. toString then shows 0, the same as for an empty array.
	 */
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}

	public String toString()
	{
		return "{ESDSData: esId:" + esId + " objectType:" + objectTypeIndication + " streamType:" + streamType + " avgBitrate:" + avgBitrate + " specData:" + (specData == null ? 0 : specData.length) + "}";
	}
}
