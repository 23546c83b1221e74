package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns a data track sample (e.g. a 3GPP text sample) into an AMF data message; null when it stays as it is.
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long timecode, QTAtomtrak dataTrack, byte[] dataPacket, int pos, int dLen);
}
