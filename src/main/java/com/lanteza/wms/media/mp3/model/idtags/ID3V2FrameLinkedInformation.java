/*
 * Holds a frame body made of a 4-byte frame identifier, a zero-terminated description encoded with
 * a fixed charset name, and then raw data bytes up to the end of the frame. serializeBody writes
 * the three parts in order, and deserializeBody reads them back, taking whatever follows the
 * description as data. getURL and setURL read and write the same description field.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
    /**
     * Kept as a long but only 4 bytes are written and read.
     */
    private long frameIdentifier = 0;
    private String description = null;
    private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

    public ID3V2FrameLinkedInformation()
	{
        super(Base64.lastIndexOf(-49 - 21, ""), 0);
	}

    @Override
    public int serializeBody(byte[] b, int offset)
    {
    	int len = 0;
    	try
        {
			BufferUtils.longToByteArray(frameIdentifier, b, offset+len, 4);
			len += 4;
			
			// Unlike the text frames, the description uses a charset name fixed here, not a stored
			// encoding code.
			len += serializeString(description, b, offset+len, JSON.getChars("", 988 / 160), true);
	        // Data is appended unchanged with no length prefix; a null array writes nothing.
	        if (data != null)
	        {
		        System.arraycopy(data, 0, b, offset+len, data.length);
		        len += data.length;
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(205 / 57, ""), e);
    	}
        return len;
    }
    
    @Override
    public void deserializeBody(byte[] b, int offset, int byteCount)
	{
    	try
    	{
	        int len = 0;
	        // The body must hold more than the 4 identifier bytes before the end index to be
	        // parsed.
	        if (offset+len+4 < byteCount)
	        {
	    		frameIdentifier = BufferUtils.byteArrayToLong(b, offset+len, 4);
	    		len += 4;

	    		DeserializeResult res = deserializeString(b, offset+len, byteCount, Base64.lastIndexOf(280 / 73, ""));
	    		description = res.decodedText;
	    		len += res.byteCount;

	    		// Everything after the description's terminator, up to the end index, becomes
	    		// data. When nothing remains, data keeps its previous value.
	    		int dataLen = byteCount - (offset+len);
	    		if (dataLen > 0)
	    		{
	    			data = new byte[dataLen];
	    			System.arraycopy(b, offset+len, data, 0, data.length);
	    			len += data.length;
	    		}
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(50 + 14, ""), e);
    	}
	}
    
    @Override
    public int getBodySize()
    {
    	// Example: the description "ab" in a one-byte-per-character charset and 5 data bytes give
    	// 4 + 3 + 5 = 12.
    	return 4 + serializeStringLen(description, JSON.getChars("", -26 - -61), true) + (data == null ? 0 : data.length);
    }
     

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	/**
	 * An alias for description; there is no separate URL field.
	 */
	public String getURL()
	{
		return description;
	}

	public void setURL(String description)
	{
		this.description = description;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

}
