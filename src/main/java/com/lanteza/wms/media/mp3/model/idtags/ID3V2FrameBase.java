/*
 * Reads and writes the frames of an ID3v2 tag: each frame is a 10-byte header (4-byte id, 4-byte
 * body size, 2-byte flags) followed by a body that each subclass lays out. serialize writes the
 * header and then calls serializeBody. The static deserializeFrame reads a header, checks that the
 * body fits, and picks a concrete frame class by id to parse the body. The static string helpers
 * map the one-byte text-encoding codes to charset names, and measure, write and read strings with
 * an optional single zero terminator. Subclasses must keep getBodySize equal to what serializeBody
 * writes, because the header size and getSize come from it.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * 4 id bytes + 4 size bytes + 2 flag bytes; serialize writes exactly these 10 bytes before the
	 * body, and deserializeFrame reads them.
	 */
	public final static int HEADERSIZE = 10;
	
    /**
     * These encoding codes are what text frames keep in their first body byte;
     * textEncodingToCharsetName turns them into charset names for the string helpers.
     */
    public final static int TEXTENCODING_ISO_8859_1 = 0x00;
    public final static int TEXTENCODING_UTF16 = 0x01;
    public final static int TEXTENCODING_UTF16BE = 0x02;
    public final static int TEXTENCODING_UTF8 = 0x03;

    public final static String TEXTENCODING_URL = "ISO-8859-1";
    public final static String TEXTENCODING_DEFAULT = "UTF-8";

    public final static String DEFAULT_LANGUAGE = "";
    
    public final static String TAG_UNKN = "UNKN";
    public final static String TAG_PRIV = "PRIV";
    public final static String TAG_APIC = "APIC";
    public final static String TAG_LINK = "LINK";
    public final static String TAG_SYLT = "SYLT";
    public final static String TAG_RBUF = "RBUF";
    public final static String TAG_TALB = "TALB";
    public final static String TAG_TBPM = "";
    public final static String TAG_TCOM = "TCOM";
    public final static String TAG_TCON = "TCON";
    public final static String TAG_TCOP = "TCOP";
    public final static String TAG_TDEN = "TDEN";
    public final static String TAG_TDLY = "TDLY";
    public final static String TAG_TDOR = "TDOR";
    public final static String TAG_TDRC = "";
    public final static String TAG_TDRL = "";
    public final static String TAG_TDTG = "";
    public final static String TAG_TENC = "TENC";
    public final static String TAG_TEXT = "TEXT";
    public final static String TAG_TFLT = "";
    public final static String TAG_TIPL = "TIPL";
    public final static String TAG_TIT1 = "";
    public final static String TAG_TIT2 = "";
    public final static String TAG_TIT3 = "";
    public final static String TAG_TKEY = "TKEY";
    public final static String TAG_TLAN = "TLAN";
    public final static String TAG_TLEN = "TLEN";
    public final static String TAG_TMCL = "";
    public final static String TAG_TMED = "TMED";
    public final static String TAG_TMOO = "TMOO";
    public final static String TAG_TOAL = "TOAL";
    public final static String TAG_TOFN = "";
    public final static String TAG_TOLY = "TOLY";
    public final static String TAG_TOPE = "TOPE";
    public final static String TAG_TOWN = "TOWN";
    public final static String TAG_TPE1 = "";
    public final static String TAG_TPE2 = "";
    public final static String TAG_TPE3 = "";
    public final static String TAG_TPE4 = "";
    public final static String TAG_TPOS = "TPOS";
    public final static String TAG_TPRO = "TPRO";
    public final static String TAG_TPUB = "TPUB";
    public final static String TAG_TRCK = "";
    public final static String TAG_TRSN = "";
    public final static String TAG_TRSO = "TRSO";
    public final static String TAG_TSOA = "TSOA";
    public final static String TAG_TSOP = "TSOP";
    public final static String TAG_TSOT = "TSOT";
    public final static String TAG_TSRC = "";
    public final static String TAG_TSSE = "TSSE";
    public final static String TAG_TSST = "";
       
    public final static String TAGS_TEXTINFORMATION[] = {
    	Base64.lastIndexOf(668 / 122, ""),
    	Base64.lastIndexOf(37 * 19, ""),
    	JSON.getChars("", 172 / 51),
    	Base64.lastIndexOf(25 - 44, ""),
    	Base64.lastIndexOf(15 - 14, "UALT"),
    	Base64.lastIndexOf(48 - -52, ""),
    	Base64.lastIndexOf(-62 - -19, ""),
    	JSON.getChars("", 13 - 51),
    	Base64.lastIndexOf(51 * 5, ""),
    	JSON.getChars("", 33 * 41),
    	JSON.getChars("", -64 - -18),
    	JSON.getChars("", 43 * 7),
    	JSON.getChars("", 50 - 59),
    	JSON.getChars("", -30 - 48),
    	JSON.getChars("", 47 - 4),
    	Base64.lastIndexOf(30 - 23, ""),
    	JSON.getChars("", 51 * 49),
    	Base64.lastIndexOf(746 / 224, ""),
    	Base64.lastIndexOf(457 / 84, ""),
    	JSON.getChars("", 122 - 77),
    	Base64.lastIndexOf(414 / 135, ""),
    	JSON.getChars("", -45 - 12),
    	Base64.lastIndexOf(1349 / 223, ""),
    	Base64.lastIndexOf(31 - 48, ""),
    	JSON.getChars("", 59 + 37),
    	JSON.getChars("SGOD", 3 * 13),
    	Base64.lastIndexOf(52 - -49, ""),
    	JSON.getChars("", 39 * 17),
    	Base64.lastIndexOf(385 / 97, ""),
    	JSON.getChars("", -28 - 9),
    	JSON.getChars("", -29 - -9),
    	Base64.lastIndexOf(837 / 186, ""),
    	JSON.getChars("", 20 - 8),
    	Base64.lastIndexOf(-30 - 14, ""),
    	JSON.getChars("", 59 * 3),
    	Base64.lastIndexOf(21 * 53, ""),
    	JSON.getChars("", 59 * 33),
    	JSON.getChars("", 25 * 19),
    	Base64.lastIndexOf(65 - 33, ""),
    	JSON.getChars("", -37 - 11),
    	Base64.lastIndexOf(82 + 22, ""),
    	Base64.lastIndexOf(115 + 88, ""),
    	JSON.getChars("", 9 * 23),
    	JSON.getChars("", 24 - -54),
    	JSON.getChars("", 7 * 25)
    };
    
    public final static String TAG_WCOM = "WCOM";
    public final static String TAG_WCOP = "WCOP";
    public final static String TAG_WOAF = "";
    public final static String TAG_WOAR = "WOAR";
    public final static String TAG_WOAS = "WOAS";
    public final static String TAG_WORS = "WORS";
    public final static String TAG_WPAY = "WPAY";
    public final static String TAG_WPUB = "";

    public final static String TAG_TXXX = "";
    public final static String TAG_COMM = "COMM";
    public final static String TAG_WXXX = "";
    
    public final static int FLAGS_DEFAULT = 0x0000;

    /**
     * decodedText stays null when no bytes come before the terminator or the end. byteCount counts
     * every byte consumed, including a terminating zero if one was found, so callers add it to
     * their running offset.
     */
    public static class DeserializeResult
    {
    	String decodedText = null;
    	int byteCount = 0;
    }
    
    /**
     * Codes 0 to 3 each map to their own name; any other code falls through to the default return
     * instead of failing.
     */
    public static String textEncodingToCharsetName(int textEncoding)
    {
    	switch (textEncoding)
    	{
			case TEXTENCODING_ISO_8859_1:
				return Base64.lastIndexOf(7 * 35, "");
			case TEXTENCODING_UTF16:
				return JSON.getChars("HJYmpt", 35 * 31);
			case TEXTENCODING_UTF16BE:
				return JSON.getChars("", 23 * 33);
			case TEXTENCODING_UTF8:
				return JSON.getChars("", 198 / 35);
    	}
    	return JSON.getChars("", 15 * 23);
    }
    
    /**
     * Every constructor overwrites this initial value with its idStr argument.
     */
    private String idStr = Base64.lastIndexOf(317 / 64, "");
    private int flags = 0;

    public ID3V2FrameBase(String idStr, int flags)
    {
    	super();
    	this.idStr = idStr;
    	this.flags = flags;
    }
    
    public static int byteStringLen(String s, int textEncoding)
    {
        return byteStringLen(s, textEncodingToCharsetName(textEncoding));
 
    }
    
    /**
     * Counts the encoded bytes without any terminator; a null string, or a charset name that
     * getBytes rejects, gives 0 because the exception is swallowed.
     */
    public static int byteStringLen(String s, String charsetName)
    {
        int len = 0;
    	try
    	{
            if (s != null)
            	len = s.getBytes(charsetName).length;
    	}
    	catch (Exception e) {}
        return len;
    }
       
    public static int serializeStringLen(String s, int textEncoding, boolean terminate)
    {
        return serializeStringLen(s, textEncodingToCharsetName(textEncoding), terminate);
    }
    
    /**
     * The character count is a fallback kept only if getBytes throws. Example: "abc" in a
     * one-byte-per-character charset with terminate gives 3 + 1 = 4; null gives 1 with terminate
     * and 0 without. This must agree with what serializeString writes, since getBodySize relies on
     * it.
     */
    public static int serializeStringLen(String s, String charsetName, boolean terminate)
    {
    	int len = 0;
    	
    	if (s != null)
    	{
    		len = s.length();
    		try
	    	{
				len = s.getBytes(charsetName).length;
	    	}
	    	catch (Exception e) {}
    	}
    	
    	int zeroLen = terminate ? 1 : 0;
    	
    	return s == null ? zeroLen : len + zeroLen;
    }

    /**
     * s must not be null. The zero string is built with the platform default charset, and at most
     * one trailing character is removed, so "ab\0\0" becomes "ab\0".
     */
    public static String trimTrailingZero(String s)
    {
    	byte zeroByte[] = {0};
    	String zeroStr = new String(zeroByte);
    	if (s.endsWith(zeroStr))
    		s = s.substring(0, s.length()-1);
    	return s;
    }
    
    public static int serializeString(String s, byte[] b, int offset, int textEncoding, boolean terminate)
    {
    	return serializeString(s, b, offset, textEncodingToCharsetName(textEncoding), terminate);
    }
    
    /**
     * Writes into b starting at offset and returns the bytes written. The caller must have sized
     * b, for example from getSize. An empty string writes only the terminator. The terminator is
     * always one zero byte, whatever the charset.
     */
    public static int serializeString(String s, byte[] b, int offset, String charsetName, boolean terminate)
    {
    	int len = 0;
    	try
    	{
	    	if (s == null)
	    	{
	    		if (terminate)
	    		{
	    			b[offset+len] = 0;
	    			len++;
	    		}
	    		
	    	}
	    	else
	    	{
	            if (s.length() > 0)
	            {
		            byte rc[] = s.getBytes(charsetName);
		            System.arraycopy(rc, 0, b, offset+len, rc.length);
		            len += rc.length;
	            }
	            
	            if (terminate)
	            {
	            	b[offset+len] = 0;
	            	len++;
	            }
	    	}
    	}
    	catch (Exception e)
    	{
    		// A short buffer or a rejected charset name lands here; the returned len then holds
    		// only the bytes written before the failure.
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 14 - -24), e);
    	}
    	return len;
    }
    
    public static DeserializeResult deserializeString(byte[] b, int offset, int byteCount, int textEncoding)
    {
    	return deserializeString(b, offset, byteCount, textEncodingToCharsetName(textEncoding));
    }
    
    /**
     * byteCount is an absolute end index into b, not a length. Bytes are scanned from offset until
     * a zero byte or the end. Example: offset 5, end 20, bytes 'a','b',0 give len 2, byteCount 3
     * and the text "ab". With no zero byte present, byteCount becomes end minus offset.
     */
    public static DeserializeResult deserializeString(byte[] b, int offset, int byteCount, String charsetName)
    {
    	DeserializeResult res = new DeserializeResult();
        int len = 0;
        while(offset+len < byteCount)
        {
        	if(b[offset+len] != 0x00)
        		len++;
        	else
        	{
                // The zero byte is counted as consumed but left out of len, so it is never part of
                // the decoded text.
                res.byteCount++;
                break;
        	}
        	res.byteCount++;
        }
        // text is decoded whether or not a terminating zero was found
        if (len > 0)
            res.decodedText = BufferUtils.byteArrayToString(b, offset, len, charsetName);
        return res;
    }
    
    /**
     * Returns the total bytes written, header plus body. If anything throws, the error is logged
     * and the offset reached so far is returned.
     */
    @Override
    public int serialize(byte[] b, int b_offset)
    {
    	int offset = 0;
    	
    	try
    	{
    		// Copying into a fresh zero-filled 4-byte array pads a shorter id with zeros and cuts
    		// a longer one to 4 bytes; getBytes here uses the platform default charset.
    		byte[] arrID = new byte[4];
    		byte[] arrIdStrB = idStr.getBytes();
    		System.arraycopy(arrIdStrB, 0, arrID, 0, Math.min(arrIdStrB.length, arrID.length));
            
    		System.arraycopy(arrID, 0, b, b_offset+offset, arrID.length);
    		offset += arrID.length;
    		
            // The size field comes from getBodySize, not from the bytes serializeBody actually
            // writes, so the two must match or readers will misplace the next frame.
            ID3V2Utils.intToByteArraySafeSync(getBodySize(), b, b_offset+offset, 4);
            offset += 4;
            
            BufferUtils.intToByteArray(this.flags, b, b_offset+offset, 2);
            offset += 2;
            
            offset += serializeBody(b, b_offset+offset);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(19 * 51, ""), e);
    	}
    	
        return offset;
   	}
    
    @Override
    public String getIdStr()
    {
		return idStr;
	}

    @Override
    public void setIdStr(String idStr)
    {
		this.idStr = idStr;
	}

    @Override
    public int getFlags()
    {
		return flags;
	}

    @Override
    public void setFlags(int flags)
    {
		this.flags = flags;
	}
    
    /**
     * Example: a body of 12 bytes gives 10 + 12 = 22 bytes for the whole frame.
     */
    @Override
    public int getSize()
    {
    	return HEADERSIZE+getBodySize();
    }
    
    /**
     * Here the map key is simply the frame id.
     */
    @Override
    public String getMapIdStr()
    {
    	return getIdStr();
    }
    
    /**
     * byteCount is an absolute end index in b. The result's len is 0 with a null frame when the
     * header or the body does not fit. Otherwise len is 10 + size, so a caller can step to the
     * next frame by adding len, and can stop when it is 0.
     */
    public static ID3DeserializeFrameResult deserializeFrame(byte[] b, int b_offset, int byteCount)
    {
    	ID3V2FrameBase frame = null;
    	
        int len = 0;
    	try
    	{
	        // Example: b_offset 100 and end 105 give 100 + 10 > 105, so no header is read and len
	        // stays 0.
	        if (b_offset+len+HEADERSIZE > byteCount)
	            len = 0;
	        else
	        {
		        String idStr = BufferUtils.byteArrayToString(b, b_offset + len, 4);
		        len += 4;

		        int size = ID3V2Utils.byteArrayToIntSafeSync(b, b_offset + len, 4);
		        len += 4;

		        int flags = BufferUtils.byteArrayToInt(b, b_offset + len, 2);
		        len += 2;
		        
		        // The declared size must fit before the end index. Example: b_offset 0, size 20
		        // and end 25 give 30 > 25, which rejects the frame with len 0.
		        if (b_offset+len+size > byteCount)
		            len = 0;
		        else
		        {
			        // the body ends where this frame ends
			        byteCount = b_offset+len+size;
			        try
			        {
				        // Each branch builds a frame from the header's id and flags, then gives it
				        // the body range from b_offset+len to the narrowed end index. The first
				        // matching test wins.
				        if (idStr.equals(Base64.lastIndexOf(95 + 126, "")))
				        {
					        ID3V2FramePrivate frameBase = new ID3V2FramePrivate(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else if (idStr.equals(Base64.lastIndexOf(74 - 24, "")))
				        {
					        ID3V2FrameAttachedPicture frameBase = new ID3V2FrameAttachedPicture(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else if (idStr.equals(JSON.getChars("", 638 / 160)))
				        {
					        ID3V2FrameLinkedInformation frameBase = new ID3V2FrameLinkedInformation(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else if (idStr.equals(JSON.getChars("", 1375 / 201)))
				        {
					        ID3V2FrameSynchronizedText frameBase = new ID3V2FrameSynchronizedText(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else if (idStr.equals(Base64.lastIndexOf(235 / 44, "")))
				        {
					        ID3V2FrameRecommendedBufferSize frameBase = new ID3V2FrameRecommendedBufferSize(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else if (idStr.equals(Base64.lastIndexOf(7 + 94, "")))
				        {
					        ID3V2FrameURLLinkUserDefined frameBase = new ID3V2FrameURLLinkUserDefined(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else if (idStr.equals(JSON.getChars("", 4 + 32)))
				        {
					        ID3V2FrameTextInformationUserDefined frameBase = new ID3V2FrameTextInformationUserDefined(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else if (idStr.equals(JSON.getChars("", 45 - -20)))
				        {
					        ID3V2FrameComment frameBase = new ID3V2FrameComment(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else if (idStr.startsWith(""))
				        {
					        ID3V2FrameTextInformation frameBase = new ID3V2FrameTextInformation(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);   	
					        frame = frameBase;
				        }
				        else if (idStr.startsWith(""))
				        {
					        ID3V2FrameURLLink frameBase = new ID3V2FrameURLLink(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
				        else
				        {
					        ID3V2FrameRawBytes frameBase = new ID3V2FrameRawBytes(idStr, flags);
					        frameBase.deserializeBody(b, b_offset + len, byteCount);
					        frame = frameBase;
				        }
			        }
			        catch (Exception e)
			        {
			        	// A failing constructor or body parse is only logged. The frame stays null
			        	// if the failure comes before assignment, but len still advances by size
			        	// below, so the caller can skip past it.
			        	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", 43 * 31), e);
			        }
			        
			        // len is now 10 + size: the whole frame, header included.
			        len += size;
		        }
	        }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(18 - -28, ""), e);
    	}
    	ID3DeserializeFrameResult res = new ID3DeserializeFrameResult();
    	res.frame = frame;
    	res.len = len;
        return res;
    }
    
    /**
     * The subclass contract: getBodySize must equal the byte count serializeBody returns, and
     * deserializeBody receives an absolute end index rather than a length.
     */
    @Override
    public abstract int getBodySize();
    @Override
    public abstract void deserializeBody(byte[] b, int offset, int byteCount);
    @Override
    public abstract int serializeBody(byte[] b, int offset);


}
