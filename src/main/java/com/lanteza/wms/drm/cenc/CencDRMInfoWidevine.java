/*
 * Describes a Widevine DRM entry for CENC protection as a system ID and a license URL. It produces
 * a DASH content-protection line and a 4-byte length-prefixed URL blob, and it serializes to a
 * small binary record tagged with type byte 3 and version byte 1 that deserialize parses back.
 * ingestKeyParams pulls the system ID and one or more URLs for a content ID out of a string map
 * and adds each as a separate entry on a CencInfo, skipping keys that already exist. The writer
 * and reader share one field order: type, version, then length-prefixed system ID and URL.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine extends CencDRMInfo
{
    
    public CencDRMInfoWidevine() {
        super();
        // Fixed default system ID; addWidevineDRM overrides it only for a non-null value, and
        // deserialize always overrides it, possibly with null.
        systemId = JSON.getChars("",122-102);
    }
    
    @Override
    public String getNameSpaceString() {
        return null;
    }

    @Override
    public String getMPEGDashCPString(String indent, boolean wvHack) {
        StringBuffer result = new StringBuffer();
    	// Emits a single newline-terminated line: indent, constant fragments, the system ID and a
    	// closing fragment; wvHack is ignored.
    	result.append(indent+Base64.lastIndexOf(9*49,"")+Base64.lastIndexOf(13*47,"")+systemId+Base64.lastIndexOf(269/43,"")+"\n");
    	return result.toString();
    }

    @Override
    public byte[] getProtectionBytes(boolean wvHack) {
    	// Output is the URL byte count in 4 bytes followed by the default-charset URL bytes; a
    	// 25-byte URL yields 29 bytes.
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
    
	private static boolean addWidevineDRM(CencInfo cencInfo, String url, String systemId)
	{
		// The result is true as soon as addDRM has been called.
		boolean wasAdded = true;
		
		CencDRMInfo drm = new CencDRMInfoWidevine();
		if(systemId!=null) drm.setSystemId(systemId);
		drm.setURL(url);
		
		// The key is a constant prefix plus system ID plus URL, so several URLs under one system
		// ID each get their own entry.
		cencInfo.addDRM(JSON.getChars("",41*45)+systemId+""+url,drm);
		
		// Only the KID and a masked suffix are logged, never the URL.
		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(Base64.lastIndexOf(962/217,"")+cencInfo.getKID()+Base64.lastIndexOf(115+18,"")+"****");
		
		return wasAdded;
	}
	
	private static boolean addWidevineDRMIfAbsent(CencInfo cencInfo, String url, String systemId)
	{
		boolean wasAdded = false;
		boolean doAdd = true;
		// An existing key built from the same system ID and URL makes this return true without
		// adding, so repeated ingestion still reports success.
		for(String k : cencInfo.getDRMs().keySet())
		{
			if(k.equals(JSON.getChars("",398/58)+systemId+""+url))
			{
				doAdd = false;
				wasAdded = true;
				break;
			}
		}
		
		if(doAdd)
			wasAdded = addWidevineDRM(cencInfo, url.trim(), systemId);
		return wasAdded;
	}

	/**
	 * Each of three lookups must be non-null: the bare prefix (a presence check only), the
	 * system-ID key and the URL key; if any is missing the result is false and nothing is added.
	 */
	public static boolean ingestKeyParams(Map<String, String> params, CencInfo cencInfo, String contentId)
	{
		boolean isValid = false;
		String systemId = null;
		String url = null;
		String[] urls = null;
		
		String prefix = contentId+Base64.lastIndexOf(11*21,"");
		
		if(params.get(prefix)!=null)
		{
			systemId = params.get(prefix+JSON.getChars("",626/193));
			if(systemId!=null)
			{
				url = params.get(prefix+JSON.getChars("",17-(-57)));
				if(url!=null)
				{
					// For a value that splits into three parts, three trimmed URLs are offered and
					// the result is true if at least one call returns true; an unsplit value goes
					// through whole and is trimmed on the way in.
					urls = url.split(JSON.getChars("",56+107));
					if(urls.length>1)
					{
						for(String u : urls)
							isValid |= addWidevineDRMIfAbsent(cencInfo, u.trim(), systemId);
					}
					else
						isValid = addWidevineDRMIfAbsent(cencInfo, url, systemId);
				}
			}
		}
		
		return isValid;
	}

	@Override
	public boolean isComplete() {
		return super.isComplete();
	}

	/**
	 * Record size is 2 header bytes plus, per field, a 2-byte length and its text; a 36-character
	 * ID and a 40-character URL give 2+38+42 = 82 bytes.
	 */
	public int getSerializeSize() {
		return 2 // version
				+ (2+StringUtils.length(systemId))
				+ (2+StringUtils.length(url));
	}


	@Override
	public byte[] serialize() {
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);
		return bytes;
	}

	@Override
	public int serialize(byte[] bytes, int offset) {
		// If isComplete is false the buffer is left untouched and the input offset is returned, so
		// serialize() yields an all-zero array.
		if(isComplete())
		{
			// Type code 3 distinguishes this record from the VCAS record, which uses 2;
			// deserialize rejects any other value.
			int szFourCC = 3;
			int szVersion = 1;
			
			//version
			bytes[offset++] = (byte)szFourCC;
			bytes[offset++] = (byte)szVersion;
			
			//systemId
			int len = StringUtils.length(systemId);
			BufferUtils.intToByteArray(len, bytes, offset, 2);
			offset+=2;
			// A null field is written as its 2-byte length with no following bytes.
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
		
		// Returns the position just after the record so a caller can continue writing at that
		// offset.
		return offset;
	}	
	
	public static CencDRMInfoWidevine deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Consumes bytes from the buffer's current position; on a wrong type or version it returns
	 * null with the position already moved past the two header bytes.
	 */
	public static CencDRMInfoWidevine deserialize(ByteBuffer bytes)
	{
		try
		{
			boolean doDebug = false;
			
	        // type and version
	        int type = bytes.get();
	        int version = bytes.get();
	        if(version!=1 || type!=3)
	        	return null; // error
	        
	        if(doDebug) WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.getChars("",41*51),version,type));
	        
	        // load systemId field
	        short stringSize = bytes.getShort();
	        String systemId = null;
	        // A length of zero or less keeps the field null, logs a warning and carries on to the
	        // next field.
	        if(stringSize>0)
	        {
		        byte[] data = new byte[stringSize];
		        bytes.get(data, 0, stringSize);
		        systemId = new String(data);
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.lastIndexOf(449/135,""),stringSize));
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
	        	WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.lastIndexOf((-65)-(-25),""),stringSize));
	        }
	        
	        CencDRMInfoWidevine info = new CencDRMInfoWidevine();
	        info.setSystemId(systemId);
	        info.setURL(url);
	        
	        if(doDebug) WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(Base64.lastIndexOf(17*59,""),info));
	        
	        return info;
		}
        catch(Exception ex)
        {
        	// Exceptions such as running out of bytes mid-field are logged and the method returns
        	// null.
        	WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(Base64.lastIndexOf(111-10,""),ex);
        }
        
        return null;
		
	}

	@Override
	public String toString()
	{
		StringBuffer obj = new StringBuffer();
		obj.append(Base64.lastIndexOf(118-46,""));
		obj.append(JSON.getChars("",13*51)+systemId+JSON.getChars("",12-(27)));
		obj.append(Base64.lastIndexOf(613/124,"")+url+"");
		obj.append("");
		return obj.toString();
	}

}
