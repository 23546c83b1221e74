/*
 * Holds the parsed adaptation_field of one transport stream packet as public fields, one per flag
 * and value of its syntax, which the reader sets and listeners read directly; every field starts
 * at false, zero or null, so a value whose flag is unset keeps that default.
 */
package com.lanteza.wms.transport.mpeg2;

/**
 * adaptation_field() of an MPEG-2 transport stream packet (filled by MPEG2Packet.adaptationFieldRead).
 */
public class AdaptationField
{
	public boolean discontinuity = false;
	public boolean randomAccess = false;
	public boolean streamPriority = false;
	public boolean pcrFlag = false;
	public boolean opcrFlag = false;
	public boolean splicingPoint = false;
	public boolean privateDataFlag = false;
	public boolean extension = false;

	public long pcrClock90 = 0;
	public long pcrClock27 = 0;
	public long opcrClock90 = 0;
	public long opcrClock27 = 0;

	public int splicCountdown = 0;

	public int privateDataLength = 0;
	public byte[] privateData = null;

	public boolean ltwFlag = false;
	public boolean piecewiseRateFlag = false;
	public boolean seemlessSpliceFlag = false;
	public boolean ltwValidFlag = false;
	public int ltwOffset = 0;
	public int piecewiseRate = 0;
	public int spliceType = 0;
	public long dtsNextAU = 0;

	public AdaptationField()
	{
	}

	/**
	 * Prints the two clock fields only when pcrFlag is set, as pcrClock90/pcrClock27.
	 */
	@Override
	public String toString()
	{
		return "{AdaptationField: discontinuity:" + discontinuity + " randomAccess:" + randomAccess + (pcrFlag ? " pcr:" + pcrClock90 + "/" + pcrClock27 : "") + "}";
	}
}
