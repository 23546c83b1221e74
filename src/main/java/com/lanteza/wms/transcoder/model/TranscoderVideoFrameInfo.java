package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a source frame carried besides its picture (SEI NAL units, packet extra data), kept by
 * timecode so the encoders can put it on the frame they make from it.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame decodedFrame = null;
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, Object> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame decodedFrame)
	{
		this.decodedFrame = decodedFrame;
	}

	public TranscoderDecodedFrame getDecodedFrame()
	{
		return decodedFrame;
	}

	/**
	 * Returns null until setSEINALUnits is called.
	 */
	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	/**
	 * Wraps each byte array in a PacketFragment and replaces any earlier list. An empty input
	 * gives an empty list, and a null input throws NullPointerException in the loop.
	 */
	public void setSEINALUnits(List<byte[]> seiUnits)
	{
		List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
		for (byte[] seiUnit : seiUnits)
			fragments.add(new PacketFragment(seiUnit));
		this.seiNALUnits = fragments;
	}

	public Map<String, Object> getExtraData()
	{
		return extraData;
	}

	/**
	 * The map is kept as given, not copied.
	 */
	public void setExtraData(Map<String, Object> extraData)
	{
		this.extraData = extraData;
	}
}
