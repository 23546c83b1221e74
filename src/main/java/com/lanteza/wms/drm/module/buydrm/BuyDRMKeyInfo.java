/*
 * Holds the key id, content id and media id that a stream-name callback returns. lookupKey uses
 * toString as the alias text, which parseAlias splits back into the three ids and their markers.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;

public class BuyDRMKeyInfo
{
	private String keyId = "";
	private String contentId = Base64.lastIndexOf(41 + 55, "");
	private String mediaId = Base64.lastIndexOf(710 / 160, "");
	
	/**
	 * Leaves the three field defaults in place.
	 */
	public BuyDRMKeyInfo() {};
	
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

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
	
	/**
	 * The output must stay in the name=value form parseAlias reads, since lookupKey also uses this
	 * text in the cache key.
	 */
	@Override
	public String toString()
	{
		return Base64.lastIndexOf(86 - 60, "") +this.keyId+Base64.lastIndexOf(299 / 98, "")+this.contentId+Base64.lastIndexOf(37 + 42, "")+this.mediaId+"";
	}
}
