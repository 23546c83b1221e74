/*
 * Declares how buffered packets become DVR chunks. Audio, video and data chunks take a start DVR
 * time, a sequence number, a storage duration in milliseconds and a packet holder, while an
 * onMetadata chunk is built from one AMF packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long startDvrTime, int sequenceNumber, int storageDurationMilli, DvrPacketHolder packetHolder);
	public DvrChunk createDvrVideoChunk(long startDvrTime, int sequenceNumber, int storageDurationMilli, DvrPacketHolder packetHolder);
	public DvrChunk createDvrDataChunk(long startDvrTime, int sequenceNumber, int storageDurationMilli, DvrPacketHolder packetHolder);
	public DvrChunk createDvrOnMetadataChunk(long chunkStartTime, long packetTimecode, AMFPacket metaPacket);
}
