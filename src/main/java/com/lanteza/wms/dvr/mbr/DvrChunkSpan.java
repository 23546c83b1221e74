/*
 * A time-map record extended with a chunk index range and a duration, printable as start and end
 * times on the packet, UTC and DVR time lines.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord {
	
	/**
	 * Start and end chunk indexes of the span, plus its duration, which is added directly to the
	 * timecodes.
	 */
	public long startIndex;
	public long endIndex;
	public long duration;
	
	public DvrChunkSpan() {
		
	}
	
	public DvrChunkSpan(long startIndex, long endIndex, long duration,
			long dvrTime, long packetTimecode, long utcTimecode) {
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
	/**
	 * Copies only the time fields and the name from the record; the index range and duration stay
	 * zero for the caller to fill in.
	 */
	public static DvrChunkSpan create(TimeMapRecord rec) {
		DvrChunkSpan cs = new DvrChunkSpan();
		cs.dvrTime = rec.dvrTime;
		cs.packetTimecode = rec.packetTimecode;
		cs.utcTimecode = rec.utcTimecode;
		cs.name = rec.name;
		return cs;
	}
	
	@Override
	public String toString() {
		// Each end value is start plus duration; packet and DVR times are divided by 1000, so
		// packetTimecode 1500 with duration 2000 prints as 1.5 and 3.5.
		long endUtcTc = utcTimecode + duration;
		String startUtcTcStr = formatTimestamp(utcTimecode);
		String endUtcTcStr = formatTimestamp(endUtcTc);
		
		return String.format(JSON.getChars("", -7), 
				startIndex, endIndex, duration,
				(double)packetTimecode/1000.0D, (double)(packetTimecode+duration)/1000.0D,
				startUtcTcStr, endUtcTcStr,
				(double)dvrTime/1000.0D, (double)(dvrTime+duration)/1000.0D);
	}
	
	private final String formatTimestamp(long timecode) {
		// Formats the timecode in seconds, then drops the first ten characters of the formatted
		// text.
		String str = String.format(JSON.getChars("", 76), (double)timecode/1000.0D).substring(10);
		return str;
	}

}
