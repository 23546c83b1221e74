package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	// 32-bit RTP timestamps keep counting past the wrap, and a late packet from before the wrap stays below it
	@Test
	public void rtpTimestampWrapsForwardAndBack()
	{
		RolloverLong ts = new RolloverLong(32);
		ts.set(0xFFFFFF00L);
		// A step of 0x200 across the wrap adds 2^32, giving 0x100000100.
		ts.set(0x00000100L);
		assertEquals(0x100000100L, ts.get());
		// This value is 0x110 behind the last one, so it stays below the wrap.
		ts.set(0xFFFFFFF0L);
		assertEquals(0xFFFFFFF0L, ts.get());
	}

	// 33-bit MPEG-TS clocks: setHighBits maps the stream onto system time, low bits kept
	@Test
	public void setHighBitsKeepsLowBits()
	{
		RolloverLong pts = new RolloverLong(33);
		pts.set(0x1234L);
		pts.setHighBits(0xFFE00000000L);
		assertEquals(0xFFE00001234L, pts.get());
		// Later values keep the high bits: 0x1334 becomes 0xFFE00001334.
		pts.set(0x1334L);
		assertEquals(0xFFE00001334L, pts.get());
	}
}
