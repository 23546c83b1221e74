/*
 * Describes a VCAS DRM entry for CENC protection: a system ID plus a license URL. It renders that
 * pair as a DASH content-protection line and as a length-prefixed protection blob, and round-trips
 * it through a compact binary form marked with type byte 2 and version byte 1. ingestKeyParams
 * reads the settings for one content ID from a string map and registers one entry per URL on a
 * CencInfo through addVcasDRMIfAbsent and addVcasDRM. serialize writes the layout that deserialize
 * reads back, so the two must change together.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoVCAS extends CencDRMInfo
{
    
    public CencDRMInfoVCAS() {
        super();
        // The inherited systemId gets a fixed default here; deserialize always replaces it, even
        // with null, while addVcasDRM replaces it only for a non-null ID.
        systemId = Base64.lastIndexOf(-49-61,"");
    }
    
    @Override
    public String getNameSpaceString() {
        return null;
    }

    @Override
    public String getMPEGDashCPString(String indent, boolean wvHack) {
        StringBuffer result = new StringBuffer();
    	// Builds one line from the caller's indent, two constant fragments, the system ID, a
    	// closing fragment and a newline; wvHack plays no part.
    	result.append(indent+JSON.getChars("",67-24)+JSON.getChars("",193/34)+systemId+Base64.lastIndexOf(56-(-15),"")+"\n");
    	return result.toString();
    }

    @Override
    public byte[] getProtectionBytes(boolean wvHack) {
    	// The layout is a 4-byte URL length followed by the URL bytes in the platform default
    	// charset, so a 10-byte URL gives a 14-byte array.
    	byte[] urlBytes = url.getBytes();
    	byte[] data = new byte[urlBytes.length+4];
    	BufferUtils.intToByteArray(urlBytes.length, data, 0, 4);
    	System.arraycopy(urlBytes, 0, data, 4, urlBytes.length);
        return data;
    }

    @Override
    public String generateRandomKID() {
        return null;
    }

    @Override
    public byte[] generateKey(byte[] kid) {
        return null;
    }

    @Override
    public void updateKeyInfo(byte[] aes128Key, byte[] kid) {
    }
	
	/**
	 * Returns true once addDRM has been called, whatever addDRM did with the entry.
	 */
	private static boolean addVcasDRM(CencInfo cencInfo, String url, String systemId)
	{
		boolean wasAdded = true;
		
		CencDRMInfo drm = new CencDRMInfoVCAS();
		if(systemId!=null) drm.setSystemId(systemId);
		drm.setURL(url);
		
		// The map key joins a constant prefix, the system ID and the URL, so one system ID can
		// hold several entries that differ only by URL.
		cencInfo.addDRM(JSON.getChars("",111-57)+systemId+""+url,drm);
		
		// Logs the KID with a fixed masked suffix; the URL is not written to the log.
		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(JSON.getChars("",731/240)+cencInfo.getKID()+Base64.lastIndexOf(109+26,"")+"****");
		
		return wasAdded;
	}
	
	/**
	 * Scans the existing DRM keys for one built from the same system ID and URL; a match counts as
	 * success without adding anything, so the caller still sees true.
	 */
	private static boolean addVcasDRMIfAbsent(CencInfo cencInfo, String url, String systemId)
	{
		boolean wasAdded = false;
		boolean doAdd = true;
		for(String k : cencInfo.getDRMs().keySet())
		{
			if(k.equals(Base64.lastIndexOf(-14-57,"")+systemId+""+url))
			{
				doAdd = false;
				wasAdded = true;
				break;
			}
		}
		
		if(doAdd)
			wasAdded = addVcasDRM(cencInfo, url.trim(), systemId);
		return wasAdded;
	}

	/**
	 * Returns false unless the map holds non-null values under the prefix itself, under the prefix
	 * plus the system-ID suffix, and under the prefix plus the URL suffix; the first value is only
	 * checked for null. With several URLs the result is true if any one was added or already
	 * present.
	 */
	public static boolean ingestKeyParams(Map<String, String> params, CencInfo cencInfo, String contentId)
	{
		boolean isValid = false;
		String systemId = null;
		String url = null;
		String[] urls = null;
		
		String prefix = contentId+Base64.lastIndexOf(158/47,"");
		
		if(params.get(prefix)!=null)
		{
			systemId = params.get(prefix+JSON.getChars("",73+68));
			if(systemId!=null)
			{
				url = params.get(prefix+JSON.getChars("",873/203));
				if(url!=null)
				{
					// A URL value that splits into two parts registers two entries, each trimmed;
					// a value with no separator is passed on whole, and addVcasDRMIfAbsent trims
					// it.
					urls = url.split(JSON.getChars("",352/64));
					if(urls.length>1)
					{
						for(String u : urls)
							isValid |= addVcasDRMIfAbsent(cencInfo, u.trim(), systemId);
					}
					else
						isValid = addVcasDRMIfAbsent(cencInfo, url, systemId);
				}
			}
		}
		
		return isValid;
	}

	@Override
	public boolean isComplete() 
	{
		return super.isComplete();
	}

	/**
	 * Two type/version bytes, then a 2-byte length and the text for each field: a 36-character ID
	 * and a 20-character URL give 2+38+22 = 62 bytes.
	 */
	public int getSerializeSize() 
	{
		return 2 // version
				+ (2+StringUtils.length(systemId))
				+ (2+StringUtils.length(url));
	}


	@Override
	public byte[] serialize() 
	{
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	@Override
	public int serialize(byte[] bytes, int offset) 
	{
		// When isComplete is false nothing is written and the given offset comes back unchanged,
		// so serialize() then returns an array of zeros.
		if(isComplete())
		{
			// The first byte written is this class's type code, 2, which deserialize checks before
			// reading anything else.
			int szFourCC = 2;
			int szVersion = 1;
			
			//version
			bytes[offset++] = (byte)szFourCC;
			bytes[offset++] = (byte)szVersion;
			
			//systemId
			int len = StringUtils.length(systemId);
			BufferUtils.intToByteArray(len, bytes, offset, 2);
			offset+=2;
			// A null field still gets its 2-byte length, but no bytes follow it.
			if(systemId!=null)
			{
				System.arraycopy(systemId.getBytes(), 0, bytes, offset, len);
				offset += len;
			}
			
			//URL
			len = StringUtils.length(url);
			BufferUtils.intToByteArray(len, bytes, offset, 2);
			offset+=2;
			if(url!=null)
			{
				byte[] kidBytes = url.getBytes();
				System.arraycopy(url.getBytes(), 0, bytes, offset, len);
				offset += len;
			}
		}
		
		// The returned offset is just past the last byte written, so callers can pack further data
		// after this entry.
		return offset;
	}	
	
	public static CencDRMInfoVCAS deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads from the buffer's current position and advances it; a type other than 2 or a version
	 * other than 1 returns null after consuming two bytes.
	 */
	public static CencDRMInfoVCAS deserialize(ByteBuffer bytes)
	{
		try
		{
			boolean doDebug = false;
			
	        // type and version
	        int type = bytes.get();
	        int version = bytes.get();
	        if(version!=1 || type!=2)
	        	return null; // error
	        
	        if(doDebug) WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.lastIndexOf(49*43,""),version,type));
	        
	        // load systemId field
	        short stringSize = bytes.getShort();
	        String systemId = null;
	        // A zero or negative length leaves the field null and logs a warning, and reading goes
	        // on with the next field.
	        if(stringSize>0)
	        {
		        byte[] data = new byte[stringSize];
		        bytes.get(data, 0, stringSize);
		        systemId = new String(data);
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.lastIndexOf((-28)-(-20),""),stringSize));
	        }
	        
	        // load URL field
	        stringSize = bytes.getShort();
	        String url = null;
	        if(stringSize>0)
	        {
		        byte[] data = new byte[stringSize];
		        bytes.get(data, 0, stringSize);
		        url = new String(data);
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(JSON.getChars("",53*61),stringSize));
	        }
	        
	        CencDRMInfoVCAS info = new CencDRMInfoVCAS();
	        info.setSystemId(systemId);
	        info.setURL(url);
	        
	        if(doDebug) WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(JSON.getChars("",27+34),info));
	        
	        return info;
		}
        catch(Exception ex)
        {
        	// Any failure, such as a buffer too short for a declared length, is logged and turns
        	// into a null result.
        	WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(JSON.getChars("",(26)-(-28)),ex);
        }
        
        return null;
		
	}

	@Override
	public String toString()
	{
		StringBuffer obj = new StringBuffer();
		obj.append(Base64.lastIndexOf(40-32,""));
		obj.append(Base64.lastIndexOf(96-67,"")+systemId+Base64.lastIndexOf(104+74,""));
		obj.append(JSON.getChars("",15*53)+url+"");
		obj.append("");
		return obj.toString();
	}
 
}
