package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;

/*
 * One DRM system of a common-encryption (CENC) stream: its system id (a UUID), license URL and,
 * where the key server gave it, a ready pssh box. Serialized forms start with a type byte:
 * 1 PlayReady, 2 VCAS, 3 Widevine.
 */
public abstract class CencDRMInfo
{
	protected String systemId = null;
	protected String url = null;
	protected byte[] pssh = null;

	/**
	 * Gives -1 for null or empty input. Otherwise it gives the first byte sign-extended, so a byte
	 * above 127 reads as negative.
	 */
	public static int getDrmInfoType(byte[] serialized)
	{
		if (serialized == null || serialized.length < 1)
			return -1;
		return serialized[0];
	}

	public abstract String getNameSpaceString();

	public abstract String getMPEGDashCPString(String indent, boolean flag);

	public abstract byte[] getProtectionBytes(boolean flag);

	public abstract String generateRandomKID();

	public abstract byte[] generateKey(byte[] kid);

	public abstract void updateKeyInfo(byte[] key, byte[] kid);

	public abstract int getSerializeSize();

	public abstract byte[] serialize();

	public abstract int serialize(byte[] bytes, int offset);

	/**
	 * Only the system id is required; url and pssh may stay null.
	 */
	public boolean isComplete()
	{
		return systemId != null;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	/*
	 * The system id UUID ("9a04f079-9840-4286-ab92-e65be0885f95") as its 16 bytes.
	 */
	public byte[] getSystemIdBytes()
	{
		if (systemId == null)
			return null;
		// Dashes are removed first, so 36 characters become 32 hex digits, which decode to 16
		// bytes.
		return BufferUtils.decodeHexString(systemId.replace("-", "").trim());
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getPssh()
	{
		return pssh;
	}

	public void setPssh(byte[] pssh)
	{
		this.pssh = pssh;
	}
}
