/*
 * The callback side of the MPEG-2 demuxer: one group of calls takes its log lines at five levels,
 * and the other takes each kind of demuxed item as it is found. For audio and video it gets the
 * packet itself, the count of PES bytes ready in it and the PES header.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet;

/**
 * Receives what an MPEG2MPTS demuxes: tables, adaptation fields, audio and video PES data, and its log lines.
 */
public interface IMPEG2StreamListener
{
	public boolean logThrottleDoLog();

	public void logFatal(String logText);

	public void logError(String logText);

	public void logError(String logText, Exception ex);

	public void logWarn(String logText);

	public void logInfo(String logText);

	public void logDebug(String logText);

	public void patAvailable(ProgramAssociationTable pat);

	public void pmtAvailable(ProgramMapTable pmt);

	public void sitAvailable(SpliceInformationTable sit);

	public void adaptationFieldAvailable(AdaptationField af);

	/**
	 * len is the count of PES payload bytes ready in tsPacket; the audio and video packet
	 * processors call these from handlePESData, passing their currentPacket.
	 */
	public void videoAvailable(MPEG2Packet tsPacket, int len, MPEG2PESPacket.PESHeader pesHeader);

	public void audioAvailable(MPEG2Packet tsPacket, int len, MPEG2PESPacket.PESHeader pesHeader);
}
