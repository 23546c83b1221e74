/*
 * Holds a comment-style frame body: one text-encoding byte, 3 language bytes, then a short
 * description and a text, each zero-terminated and encoded with that encoding. serializeBody
 * writes the fields in this order and deserializeBody reads them back in the same order.
 * getBodySize adds the fixed 4 bytes to the two terminated string lengths, so it matches what
 * serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
    /**
     * The same code is used for both strings, so changing it changes getBodySize and the
     * serialized bytes together.
     */
    protected int textEncoding = TEXTENCODING_UTF8;
    protected String language;
    protected String shortDescription = null;
    protected String text = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
		language = JSON.getChars("", -31 - -35);
	}
	
    public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
		language = JSON.getChars("", 27 * 3);
	}
	
    public ID3V2FrameComment()
	{
		super(Base64.lastIndexOf(51 * 15, ""), 0);
		language = Base64.lastIndexOf(61 - 53, "");
	}
	
    @Override
    public int serializeBody(byte[] b, int offset)
    {
    	int len = 0;

        try
        {
	        // Only the low 8 bits of the code are stored.
	        b[offset + len] = (byte)(textEncoding & 0xff);
	        len++;
	
	        // Up to 3 language bytes are copied, but len always advances by 3. This keeps the
	        // strings at body offset 4, as getBodySize assumes; a shorter language leaves the
	        // buffer's existing bytes in the gap.
	        byte[] bl = language.getBytes(Base64.lastIndexOf(44 - 10, ""));
	        System.arraycopy(bl, 0, b, offset + len, Math.min(bl.length, 3));
	        len += 3;
	
	        len += serializeString(shortDescription, b, offset + len, textEncoding, true);
	        len += serializeString(text, b, offset + len, textEncoding, true);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(13 * 23, ""), e);   
        }
        
        return len;
    }
    
    @Override
    public void deserializeBody(byte[] b, int offset, int byteCount)
	{
    	DeserializeResult res = null;
    	try
        {
	        int len = 0;
	        // Parsing needs more than one byte between offset and the end index; otherwise every
	        // field keeps its previous value.
	        if (offset+len+1 < byteCount)
	        {
	            textEncoding = b[offset] & 0xff;
	            len += 1;
	
	            language = BufferUtils.byteArrayToString(b, offset + len, 3);
	            len += 3;
	
	            // The description's consumed byte count, including its zero, moves len to where
	            // the text starts; the text then runs to its own zero or to the end index.
	            res = deserializeString(b, offset + len, byteCount, textEncoding);
	            shortDescription = res.decodedText;
	            len += res.byteCount;
	
	            res = deserializeString(b, offset + len, byteCount, textEncoding);
	            text = res.decodedText;
	            len += res.byteCount;
	        }
        }
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 38 + 40), e);
    	}
	}
    
    @Override
    public int getBodySize()
    {
        // 4 is the encoding byte plus the 3 language bytes. Example: a null description and the
        // text "hi" in a one-byte-per-character charset give 4 + 1 + 3 = 8.
        return 4 + serializeStringLen(shortDescription, textEncoding, true) + serializeStringLen(text, textEncoding, true);
    }
     
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
    

}
