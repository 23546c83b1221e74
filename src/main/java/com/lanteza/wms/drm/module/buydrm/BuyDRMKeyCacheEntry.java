/*
 * One cached key: the content and media ids it was fetched for, its PlayReady key info, and a
 * timecode. The timecode has a setter but no getter.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

// a key fetched from the key server, kept until unused for the cache timeout
public class BuyDRMKeyCacheEntry
{
	/**
	 * Package-visible, so code in this package reads it directly; it is -1 until setTimecode is
	 * called.
	 */
	long timecode = -1;
	private String contentId = null;
	private String mediaId = null;
	private PlayReadyKeyInfo keyInfo = null;

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
