/*
 * Collects the H.265 parameter-set units (one VPS, a list of SPS buffers and the inherited PPS
 * list) and renders each kind as Base64 text, joining several with commas.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.h264.H264CodecConfigParts;

import java.util.ArrayList;
import java.util.List;

public class H265CodecConfigParts extends H264CodecConfigParts
{
	public byte[] vps = null;
	public List<byte[]> psps = null;

	public H265CodecConfigParts()
	{
		
	}
	
	/**
	 * Replaces any earlier VPS rather than accumulating, exactly like setVPS.
	 */
	public void addVPS(byte[] vpsBuf)
	{
		vps = vpsBuf;
	}

	public void addSPS(byte[] spsBuf)
	{
		// The first SPS also fills the inherited single sps field. Every SPS, including that first
		// one and any duplicate, is appended to psps.
		if (sps == null)
			sps = spsBuf;
		if (psps == null)
			psps = new ArrayList<byte[]>();
		psps.add(spsBuf);
	}
	
	public byte[] getVPS()
	{
		return vps;
	}
	
	public void setVPS(byte[] vpsBuf)
	{
		vps = vpsBuf;
	}

	public List<byte[]> getSPSList()
	{
		return psps;
	}
	
	public String getSpropVPS()
	{
		return (vps != null)?Base64.encodeBytes(vps, 8):"";
	}
	
	public String getSpropSPS()
	{
		// The list takes precedence over the single sps field. The result is an empty string only
		// when neither is set.
		if (psps != null)
		{
			StringBuffer sprops = new StringBuffer();
			for(byte[] spsBuf : psps)
			{
				if (sprops.length() > 0)
					sprops.append(",");
				sprops.append(Base64.encodeBytes(spsBuf, 8));
			}
			return sprops.toString();
		}
		
		return (sps != null)?Base64.encodeBytes(sps, 8):"";
	}
	
	public String getSpropPPS()
	{
		StringBuffer sprops = new StringBuffer();
		for(byte[] ppsBuf : ppss)
		{
			if (sprops.length() > 0)
				sprops.append(",");
			sprops.append(Base64.encodeBytes(ppsBuf, 8));
		}
		return sprops.toString();
	}
}
