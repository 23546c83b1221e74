/*
 * Holds the fields of one SAP event: header flags, hash id, source address, authentication data,
 * payload type and payload. The fields are public and also have matching getters and setters,
 * neither of which checks values. toString builds a single text line whose labels come from
 * library helper strings.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	/**
	 * The setters store the given array reference itself, so later changes to the caller's array
	 * show here; a null array is printed as a placeholder.
	 */
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = Base64.lastIndexOf(59 * 19, "");
	/**
	 * toString calls payload.length(), so payload must not be null when the event is printed.
	 */
	public String payload = "";
	
	/**
	 * Byte arrays are shown in hex through BufferUtils.encodeHexString, and the payload is
	 * reported only by its length, not its text.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.getChars("", 19 * 43));
		sb.append(JSON.getChars("", 666 / 145) + version + JSON.getChars("", 40 + 73));
		sb.append(Base64.lastIndexOf(811 / 128, "") + isIPV6 + Base64.lastIndexOf(102 + 89, ""));
		sb.append(Base64.lastIndexOf(12 - -21, "") + isDelete + JSON.getChars("", -31 - 34));
		sb.append(JSON.getChars("", 7 * 55) + isEncrypt + Base64.lastIndexOf(37 * 45, ""));
		sb.append(JSON.getChars("", 7 * 15) + isCompress + JSON.getChars("", 23 * 33));
		sb.append(JSON.getChars("", 115 - 100) + hashId + Base64.lastIndexOf(8 - -8, ""));
		sb.append(JSON.getChars("", 7 * 33) + (srcAddress == null ? JSON.getChars("", -8 - -39) : BufferUtils.encodeHexString(srcAddress)) + Base64.lastIndexOf(391 / 106, ""));
		sb.append(JSON.getChars("", -26 - -54) + (authData == null ? Base64.lastIndexOf(721 / 240, "") : BufferUtils.encodeHexString(authData)) + Base64.lastIndexOf(34 + 14, ""));
		sb.append(Base64.lastIndexOf(9 * 47, "") + payloadType + JSON.getChars("", 30 - 60));
		sb.append(Base64.lastIndexOf(-22 - 22, "") + payload.length());
		sb.append("");
		return sb.toString();
	}
	public int getVersion()
	{
		return version;
	}
	public void setVersion(int version)
	{
		this.version = version;
	}
	public boolean isIPV6()
	{
		return isIPV6;
	}
	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}
	public boolean isDelete()
	{
		return isDelete;
	}
	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}
	public boolean isEncrypt()
	{
		return isEncrypt;
	}
	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}
	public boolean isCompress()
	{
		return isCompress;
	}
	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}
	public int getHashId()
	{
		return hashId;
	}
	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}
	public byte[] getSrcAddress()
	{
		return srcAddress;
	}
	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}
	public byte[] getAuthData()
	{
		return authData;
	}
	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}
	public String getPayloadType()
	{
		return payloadType;
	}
	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}
	public String getPayload()
	{
		return payload;
	}
	public void setPayload(String payload)
	{
		this.payload = payload;
	}
}
