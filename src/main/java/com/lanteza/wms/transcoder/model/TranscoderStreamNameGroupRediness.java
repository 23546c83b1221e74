package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Collects which rendition details are still missing across a name group's members; members only
 * ever set these flags to true.
 */
public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	@Override
	public String toString()
	{
		return Base64.lastIndexOf(3, "")+bitrateMissing+Base64.lastIndexOf(2115, "")+videoCodecIdMissing+JSON.getChars("", 148)+audioCodecIdMissing+JSON.getChars("", 142)+sizeMissing;
	}

	final boolean isReady() {
		return (!bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing);
	}

	/**
	 * Looks only at the bitrate flag, ignoring codec and size gaps.
	 */
	final boolean isBitrateReady(){
		return !bitrateMissing;
	}
}
