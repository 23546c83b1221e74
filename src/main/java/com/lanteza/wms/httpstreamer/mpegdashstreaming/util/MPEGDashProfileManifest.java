package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

/*
 * The MPD text an index builds for one profile and manifest type.
 */
public class MPEGDashProfileManifest
{
	/**
	 * Null until setManifest is called, since nothing in this class builds it.
	 */
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
