package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

/**
 * One sample of an MP4 fragment as MP4FragmentWriter writes it (trun, sdtp and mdat).
 */
public interface IMP4MediaPacket
{
	public long getTimecode();

	/**
	 * Composition offset from the decode timecode, as in an MP4 ctts entry.
	 */
	public long getCTTS();

	public int getSize();

	public int getFrameType();

	public PacketFragmentList getFragmentList();
}
