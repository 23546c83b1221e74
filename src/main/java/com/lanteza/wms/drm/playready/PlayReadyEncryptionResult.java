package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/*
 * The result of encrypting one sample: its IV, the sample's bytes (clear and encrypted pieces, when not
 * encrypted in place) and its sub-samples (one clear/encrypted pair per NAL unit of video).
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * Empty means this sample has no sub-samples of its own.
	 */
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Sub-samples are flushed in the order added, so add them in the sample's byte order.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new PlayReadySubSampleInfo(bytesClear, bytesEncrypted));
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
