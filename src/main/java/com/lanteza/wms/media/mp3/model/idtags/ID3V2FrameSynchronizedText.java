/*
 * Models a synchronized-text frame: a header of encoding, 3-byte language, timestamp format and
 * content type, followed by a list of text entries, each paired with a 4-byte timecode.
 * serializeBody writes the header and then each entry's terminated string and timecode.
 * getBodySize adds up the same pieces through descriptorsSize, so the two must change together.
 * deserializeBody reads the same order back and replaces the list.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;

	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;

	/**
	 * 1 $xx text encoding
	 */
	private int textEncoding = 3;
	/**
	 * 3 $xx xx xx language
	 */
	private String language;
	/**
	 * 1 $xx time stamp format
	 */
	private byte timeStampFormat;
	private byte contentType;
	/**
	 * Entries are written in list order; getContentDescriptors returns this same list, so changes
	 * made through it alter what is serialized.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;

	public ID3V2FrameSynchronizedText(String name, int flags)
	{
		super(name, flags);
		language = Base64.lastIndexOf(30 + 114, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.lastIndexOf(2 - 37, ""), 0);
		language = Base64.lastIndexOf(-46 - 27, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();

	}

	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int ndx = 0;

		try
		{
			// encoding
			data[offset + ndx] = (byte) (textEncoding & 0x0ff);
			ndx++;

			// language
			System.arraycopy(language.getBytes(), 0, data, offset + ndx, 3);
			ndx += 3;

			// time stamp format
			data[offset + ndx] = (byte) (timeStampFormat & 0x0ff);
			ndx++;

			data[offset + ndx] = (byte) (contentType & 0x0ff);
			ndx++;

			// With no entries, a single zero byte is written in place of the list; descriptorsSize
			// counts that byte too.
			if (contentDescriptors.size() > 0)
			{
				for (ID3V2FrameSynchronizedTextDescriptor entry : contentDescriptors)
				{
					ndx += serializeString(entry.getValue(), data, offset + ndx, textEncoding, true);
					BufferUtils.longToByteArray(entry.getTimecode(), data, offset + ndx, 4);
					ndx += 4;
				}
			}
			else
			{
				data[offset + ndx] = 0;
				ndx++;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.lastIndexOf(-11 - -32, ""), e);
		}

		return ndx;
	}

	/**
	 * Mirrors the list part of serializeBody: for each entry, the terminated string length plus 4,
	 * or 1 when the list is empty. Example: two entries whose serializeStringLen values are 6 and
	 * 4 give 6+4 + 4+4 = 18.
	 */
	private final int descriptorsSize()
	{
		int ndx = 0;

		if (contentDescriptors.size() > 0)
		{
			for (ID3V2FrameSynchronizedTextDescriptor entry : contentDescriptors)
			{
				ndx += serializeStringLen(entry.getValue(), textEncoding, true);
				ndx += 4;
			}
		}
		else
		{
			ndx += 1;
		}

		return ndx;
	}

	@Override
	public void deserializeBody(byte[] data, int offset, int frameEnd)
	{
		try
		{
			// Header fields are read one at a time, each only if the remaining range passes its
			// check. When a check fails, the later fields and the list keep their previous values.
			if (offset + 1 < frameEnd)
			{
				this.textEncoding = (int) (data[offset] & 0x0ff);
				offset += 1;
				if (offset + 3 < frameEnd)
				{
					this.language = BufferUtils.byteArrayToString(data, offset, 3);
					offset += 3;
					if (offset + 1 < frameEnd)
					{
						this.timeStampFormat = (byte) (data[offset] & 0x0ff);
						offset += 1;
						if (offset + 1 < frameEnd)
						{
							this.contentType = (byte) (data[offset] & 0x0ff);
							offset += 1;

							// The list is cleared only after the full header was read, so parsed
							// entries replace any added before rather than joining them.
							this.contentDescriptors.clear();

							// Each pass reads one string and then its 4-byte timecode. The loop
							// ends when fewer than 4 bytes follow a string, and that last string
							// is dropped, so the lone zero byte written for an empty list yields
							// no entry.
							while (true)
							{
								DeserializeResult ret = deserializeString(data, offset, frameEnd, textEncoding);
								String value = ret.decodedText;
								offset += ret.byteCount;
								if (offset + 4 <= frameEnd)
								{
									long timecode = BufferUtils.byteArrayToLong(data, offset, 4);
									offset += 4;
									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
								}
								else
									break;
							}

						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.getChars("", -54 - 46), e); //$NON-NLS-1$
		}

	}

	@Override
	public int getBodySize()
	{
		// Encoding, language, timestamp format and content type take 1+3+1+1 bytes ahead of the
		// list. With no entries this gives 6 + 1 = 7.
		return 1 + 3 + 1 + 1 + descriptorsSize();
	}

	/**
	 * @return the textEncoding
	 */
	public int getTextEncoding()
	{
		return textEncoding;
	}

	/**
	 * @param textEncoding
	 *            the textEncoding to set
	 */
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	/**
	 * @return the language
	 */
	public String getLanguage()
	{
		return language;
	}

	/**
	 * @param language
	 *            the language to set
	 */
	public void setLanguage(String language)
	{
		this.language = language;
	}

	/**
	 * @return the timeStampFormat
	 */
	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	/**
	 * @param timeStampFormat
	 *            the timeStampFormat to set
	 */
	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	/**
	 * @return the contentType
	 */
	public byte getContentType()
	{
		return contentType;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * @return the contentDescriptors
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	/**
	 * @param entry
	 *            the content descriptor to add
	 */
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor entry)
	{
		this.contentDescriptors.add(entry);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}


}
