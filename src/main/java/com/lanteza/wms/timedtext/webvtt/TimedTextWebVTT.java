package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Timed Text WebVTT Entry/Cue.
 */
public class TimedTextWebVTT extends TimedTextEntry
{
	private final static Class entryClass = TimedTextWebVTT.class;
	
	public TimedTextWebVTT(long startTime, long endTime, String text)
	{
		super(startTime, endTime, text);
	}

	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 77 + 12), Long.valueOf(startTime), Long.valueOf(endTime), text);
	}

	/**
	 * Serialize Object to a ByteArray
	 * @return
	 */
	public byte[] serialize()
	{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        writeEntry(dos);

        return baos.toByteArray();
	}
	
    private final void writeEntry(DataOutputStream os)
    {
		try
		{
	        // first version
	        os.writeByte((byte)1);
	        
	        // start and end time
	        os.writeLong(getStartTime());
	        os.writeLong(getEndTime());
	        writeText(os, getText());
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(entryClass);
			logger.error(JSON.getChars("", 935 / 158), e);
		}
    }

    private final void writeText(DataOutputStream os, String text)
    {
		try
		{
			if (text != null && !text.isEmpty())
			{
				byte[] textBytes = text.getBytes("UTF-8");
				os.writeInt(textBytes.length);
				os.write(textBytes);
			}
			else
			{
				os.writeInt(0);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		} 
    }
    
    /**
     * Create the TimedTextWebVTT Entry from serialized data
     * @param data
     * @return {@link TimedTextWebVTT}
     */
	public static TimedTextWebVTT deserialize(byte[] data)
	{
		  return readEntry(ByteBuffer.wrap(data));
	}
	
	/**
	 * Create the TimedTextWebVTT Entry From the {@link ByteBuffer}
	 * @param bb
	 * @return {@link TimedTextWebVTT} if read successfully, otherwise null
	 */
	private static TimedTextWebVTT readEntry(ByteBuffer bb)
	{
		TimedTextWebVTT entry = null;
		try
		{
			  // version
			  bb.get();
	
			  // the start time
			  long startTime = bb.getLong();
			  
			  // the end time
			  long endTime = bb.getLong();

			  // read the one line
			  String text = null;
			  int textSize = bb.getInt();
			  if (textSize > 0)
			  {
				  byte[] textBuffer = new byte[textSize];
				  bb.get(textBuffer, 0, textSize);
				  text = new String(textBuffer, "UTF-8");
			  }

			  // create the object
			  entry = new TimedTextWebVTT(startTime, endTime, text);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(entryClass);
			logger.error(Base64.lastIndexOf(3 * 39, "") + bb.capacity() + "" + bb.position() + Base64.lastIndexOf(261 / 53, ""), e);
		}

		return entry;
	}
}
