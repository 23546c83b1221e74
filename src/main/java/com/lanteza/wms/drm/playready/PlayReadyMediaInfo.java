package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

import java.util.UUID;

/**
 * The PlayReady protection header of a movie: the DRM system id and the data that follows it.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * @return the system id as a UUID string (8-4-4-4-12 hex digits), null if none
	 */
	public String getSystemIdAsString()
	{
		// A UUID needs 16 bytes for its two 64-bit halves; a shorter id gives null.
		if (systemId == null || systemId.length < 16)
			return null;
		// Bytes 0-7 form the most significant half and bytes 8-15 the least; any further bytes are
		// ignored.
		return new UUID(BufferUtils.byteArrayToLong(systemId, 0, 8), BufferUtils.byteArrayToLong(systemId, 8, 8)).toString().toUpperCase();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
