package com.lanteza.wms.mediareader.webm;

/**
 * Receives what WebMReaderParser finds; every method does nothing here, listeners override the ones they need.
 */
public class WebMReaderParserNotifyBase
{
	/**
	 * flags holds enabled, default and lacing, in that order.
	 */
	public void onTrack(long segOffset, long uid, byte[] flags, long duration, String codecID, String codecName, byte[] codecData)
	{
	}

	/**
	 * width and height are display size when set, else pixel size; boundingBox holds the crop
	 * values.
	 */
	public void onTrackVideo(long segOffset, long uid, long width, long height, long[] boundingBox, double frameRate, boolean isFramed)
	{
	}

	public void onTrackAudio(double samplingFreq, double samplingFreqOut, long channels, long bitDepth)
	{
	}
}
