/*
 * Writes debug log lines for the packet holders of a chunk group at a chosen log level. logChunk
 * prints the video, audio and data durations on one line, then hands each non-null holder to
 * logPacketHolder. logPacketHolder prints a summary of the holder, then one indexed line for each
 * nested holder. Both methods return at once when the logger is null or the level is disabled.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import java.util.List;

import org.apache.log4j.Level;

/**
 * Logs the packet holders of a chunk group: each holder's type, codec, times and packet count,
 * then each packet's type, timecode and size.
 */
public class DvrDebugUtils
{
	public static void logChunk(WMSLogger log, Level level, String msg, int vDuration, DvrPacketHolder vHolder, int aDuration, DvrPacketHolder aHolder, int dDuration, DvrPacketHolder dHolder)
	{
		// Testing isEnabledFor first skips building the concatenated strings when nothing would be
		// logged.
		if (log == null || !log.isEnabledFor(level))
			return;
		log.log(level, msg+" video duration:"+vDuration+" audio duration:"+aDuration+" data duration:"+dDuration);
		if (vHolder != null)
			logPacketHolder(log, level, msg+" video", vHolder);
		if (aHolder != null)
			logPacketHolder(log, level, msg+" audio", aHolder);
		if (dHolder != null)
			logPacketHolder(log, level, msg+" data", dHolder);
	}

	public static void logPacketHolder(WMSLogger log, Level level, String msg, DvrPacketHolder holder)
	{
		if (log == null || holder == null || !log.isEnabledFor(level))
			return;
		log.log(level, msg+" holder type:"+holder.getType()+" codec:"+holder.getCodec()+" packetTime:"+holder.getPacketTimecode()+" utcTime:"+holder.getUtcTimecode()+" duration:"+holder.getDuration()+" packets:"+holder.getPacketCount());
		// A holder without nested holders gets only the summary line above.
		List<DvrPacketHolder> holders = holder.getHolders();
		if (holders == null)
			return;
		// The bracketed index follows the list order from 0, so the second nested holder is logged
		// as [1].
		int i = 0;
		for (DvrPacketHolder item : holders)
		{
			AMFPacket packet = item.getPacket();
			// A nested holder with no packet is logged with only its own type and time. Otherwise
			// the line gives the packet's type, absolute timecode and size, plus a key mark for
			// key packets.
			if (packet == null)
				log.log(level, msg+" ["+i+"] type:"+item.getType()+" packetTime:"+item.getPacketTimecode());
			else
				log.log(level, msg+" ["+i+"] type:"+packet.getType()+" packetTime:"+item.getPacketTimecode()+" absTimecode:"+packet.getAbsTimecode()+" size:"+packet.getSize()+(item.isKey()?" key":""));
			i++;
		}
	}
}
