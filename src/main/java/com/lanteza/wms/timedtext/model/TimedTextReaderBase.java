/*
 * Base for timed-text file readers. It holds the application, stream and media names set by init,
 * and wraps an IRandomAccessReader to which open, close, exists and getPath delegate. Helpers
 * detect a text encoding from the first bytes, read lines with byte order marks stripped, and map
 * language tags to three-letter ISO 639 codes. Calls run setMediaReaderItem, then init, then open;
 * fileStream is not assigned in this class, so it must be set before open or getPath.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected final static String CHARSET_UTF_32LE = "";
	protected final static String CHARSET_UTF_32BE = "";
	protected final static String CHARSET_UTF_16LE = "";
	protected final static String CHARSET_UTF_16BE = "";
	protected final static String CHARSET_UTF_8 = "";
	
	
	private static final Class<TimedTextReaderBase> ownClass = TimedTextReaderBase.class;
	
	/**
	 * 1024 × 1024 = 1,048,576 bytes, the starting value of maxFileLength.
	 */
	public static final long MAXFILELENGTH = 1024L * 1024L;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Monitor for open and close. init swaps it for the stream when one is given, so readers of
	 * one stream share it.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.lastIndexOf(85-12,"");
	protected String mediaReaderExt = JSON.getChars("",7*5);
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = JSON.getChars("",-44 - -23);
	
	/**
	 * Set after a failed open so that repeated failures log once, and cleared by the next
	 * successful open.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = (MAXFILELENGTH);
	protected String contextStr = "";
	/**
	 * Returned by resolveLanguage when a tag can't be resolved; taken from the JVM default locale.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.lastIndexOf(23*7,"");// default

	protected boolean debugParsing = false;

	/**
	 * mediaReaderItem must already be set and appInstance must be non-null, or this throws
	 * NullPointerException. mediaReaderType is lower-cased and copied into mediaReaderExt.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		lock = stream != null ? stream : this.lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = this.mediaReaderItem.getFileExtension();
		contextStr = appInstance.getContextStr() + "" + mediaName;
	}

	@Override
	public boolean exists()
	{
		if (fileStream == null)
			return false;
		return fileStream.exists();
	}

	@Override
	public void open()
	{
		synchronized (lock)
		{
			// An already open reader is closed before it is opened again.
			if (fileStream.isOpen())
			{
				close();
			}
			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{	
				if(!errorReported)
				{
					WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(35+62,"") + contextStr + JSON.getChars("",19*39),e);
				
				}
				errorReported = true;
			}
		}
	}

	/**
	 * Failures are logged with contextStr and not rethrown.
	 */
	@Override
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(57+110,"") + contextStr + JSON.getChars("",73+88),e);
			}

		}
	}
	
	@Override
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}
	
	@Override
	public String getPath()
	{	
		return fileStream.getPath();
	}
	
	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	@Override
	public String getMediaExtension()
	{	
		return mediaExtension;
	}
	
	/**
	 * Reads up to four leading bytes, so a shorter array can throw ArrayIndexOutOfBoundsException.
	 * Each test matches a byte order mark or, lacking one, the way a leading XML declaration or
	 * '<' encodes in that encoding. The first match wins, and unmatched input returns charSet.
	 */
	protected String determineCharSet(byte[] barray, String charSet)
	{
		if (
				(barray[0]==(byte)0xef&&barray[1]==(byte)0xbb&&barray[2]==(byte)0xbf) // UTF-8
				||(barray[0]==(byte)0x3c&&barray[1]==(byte)0x3f&&barray[2]==(byte)0x78&&barray[3]==(byte)0x6d) // "<?xm" without BOM
		)
			return JSON.getChars("",-18 - -57);
		if (
			   (barray[0]==(byte)0xfe&&barray[1]==(byte)0xff) //UTF-16BE
			||(barray[0]==(byte)0x00&&barray[1]==(byte)0x3c&&barray[2]==(byte)0x00&&barray[3]==(byte)0x3f) // "<?" without BOM
		)
			return Base64.lastIndexOf(1475/219,"");
		if (
				(barray[0]==(byte)0xff&&barray[1]==(byte)0xfe) // UTF-16LE
				||(barray[0]==(byte)0x3c&&barray[1]==(byte)0x00&&barray[2]==(byte)0x3f&&barray[3]==(byte)0x00) // "<?" without BOM
		)
			return JSON.getChars("",59+72);
		if (
				   (barray[0]==(byte)0x00 && barray[1]==(byte)0x00 && barray[2]==(byte)0xfe && barray[3]==(byte)0xff ) // UTF-32BE
				|| (barray[0]==(byte)0x00 && barray[1]==(byte)0x00 && barray[2]==(byte)0x00 && barray[3]==(byte)0x3c ) // "<" without BOM
		)
			return JSON.getChars("",-29-51);
		if (
				   (barray[0]==(byte)0xff && barray[1]==(byte)0xfe && barray[2]==(byte)0x00 && barray[3]==(byte)0x00) // UTF-32LE
				|| (barray[0]==(byte)0x3c && barray[1]==(byte)0x00 && barray[2]==(byte)0x00 && barray[3]==(byte)0x00) // "<" without BOM
		)
			return JSON.getChars("",46 - -47);
		return charSet;
	}

	/**
	 * Returns null at end of stream, and otherwise the line with any byte order mark removed.
	 */
	protected String readLine(BufferedReader br, String charSetEncoding) throws IOException
	{
		String txt = null;
		txt =  br.readLine();
		if(txt != null)
		{
			txt = removeBOMs(txt, charSetEncoding);			
		}
		return txt;
	}
	
    /**
     * Encodes the line in the given charset, looks for a byte order mark at the front, drops those
     * bytes and decodes the rest. A UTF-8 line starting with U+FEFF encodes to ef bb bf, so three
     * bytes go. Unknown charsets and lines without a mark come back unchanged.
     */
    protected String removeBOMs(String input, String charSetEncoding)
    {
    	byte[] barray;
    	try
    	{
    		barray = input.getBytes(charSetEncoding);
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		return input; // give up if encoding unrecognized
    	}
    	
    	int bomLengthToRemove = 0;
    	if (barray.length>1&& barray[0]==(byte)0xff&&barray[1]==(byte)0xfe) // UTF-16LE
    	{
    		bomLengthToRemove = 2;
    	}
    	else if (barray.length>1&& barray[0]==(byte)0xfe&&barray[1]==(byte)0xff) // UTF-16BE
    	{
    		bomLengthToRemove = 2;
    	}
    	else if (barray.length>3&& barray[0]==(byte)0xff&&barray[1]==(byte)0xfe&&barray[2]==(byte)0x00&&barray[3]==(byte)0x00) // UTF-32LE
    	{
    		bomLengthToRemove = 4;
    	}
    	else if (barray.length>3&& barray[0]==(byte)0x00&&barray[1]==(byte)0x00&&barray[2]==(byte)0xfe&&barray[3]==(byte)0xff) // UTF-32BE
    	{
    		bomLengthToRemove = 4;
    	}
    	else if (barray.length>2&& barray[0]==(byte)0xef&&barray[1]==(byte)0xbb&&barray[2]==(byte)0xbf) // UTF-8
    	{
    		bomLengthToRemove = 3;
    	}
    	
    	if (bomLengthToRemove==0)
    	{
	        return input;    		
    	}
    	
    	// copy the bytes after the BOM and decode them again
    	byte[] outarray = new byte[barray.length-bomLengthToRemove];
    	System.arraycopy(barray, bomLengthToRemove, outarray, 0, barray.length-bomLengthToRemove);

    	try
    	{
			input =  new String(outarray,charSetEncoding);
		}
    	catch (UnsupportedEncodingException e)
    	{
			return input; // give up if encoding unrecognized
		}
        return input;
    }
    
    /**
     * Delegates to TimedTextLanguageUtils, and an unresolved tag falls back to
     * undefinedLanguageId. With debugParsing set, both outcomes are logged with the context
     * string.
     */
    protected String resolveLanguage(String language)
    {
    	String resolved = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
    	if (resolved == null)
    	{
    		if (debugParsing)
    			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.getChars("",21 - -55),JSON.getChars("",119-86),getContextStr(), undefinedLanguageId));
    		return undefinedLanguageId;
    	}
		if (debugParsing)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.getChars("",49*61),Base64.lastIndexOf(22 - -44,""),getContextStr(), language, resolved));
    	return resolved;
    }

    /**
     * Falls back to a fixed string if contextStr is null; init sets contextStr from the
     * application context and media name.
     */
    protected String getContextStr()
    {
    	return contextStr != null ? contextStr :Base64.lastIndexOf(463/141,"");
    }
	
}
