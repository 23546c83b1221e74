package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Represents Timed Text DataSet
 * This class uses Object Composition {@link TimedTextWebVTT}.
 */
public class TimedTextWebVTTDataSet
{
	private final static Object header = JSON.getChars("", -2 - -53);
	private final static Class dataSetClass = TimedTextWebVTTDataSet.class;
	
	// Timed text entries in a map for returning (timeCode -> TimedTextEntry)
	private SortedMap<Long, TimedTextWebVTT> timedTextMap = new TreeMap<Long, TimedTextWebVTT>();
	
	// Language ID of the entries
	private String languageID = null;
	
	public TimedTextWebVTTDataSet(String languageID, List<TimedTextWebVTT> timedTextEntries)
	{
		synchronized(this)
		{
			this.languageID = languageID;
			if (timedTextEntries != null)
			{
				for (TimedTextWebVTT timedTextEntry : timedTextEntries)
				{
					this.timedTextMap.put(timedTextEntry.getStartTime(), timedTextEntry);
				}
			}
		}
	}

	public String getLanguageID()
	{
		return this.languageID;
	}
	/**
	 * Inserts a {@link TimedTextWebVTT} into Timed Text DataSet
	 * @param timedText
	 */
	public synchronized void add(TimedTextWebVTT timedText)
	{
		timedTextMap.put(timedText.getStartTime(), timedText);
	}
	
	public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
	{
		return this.timedTextMap;
	}
	
	/**
	 * DataSet is Empty or not
	 * @return
	 */
	public synchronized boolean isEmpty()
	{
		if (this.timedTextMap == null)
			return true;
		return this.timedTextMap.isEmpty();
	}

	
	@Override
	public String toString()
	{
		return String.format(JSON.getChars("", 877 / 138), header, languageID, timedTextMap);
	}

	
	public byte[] serialize()
	{
		  ByteArrayOutputStream baos = new ByteArrayOutputStream();
		  DataOutputStream dos = new DataOutputStream(baos);

		  // write the body
		  writeBody(dos);
		
		  return baos.toByteArray();
	}
	
    private final void writeBody(DataOutputStream os)
    {
		try
		{
			// version
			os.writeByte((byte) 1);
	
			writeText(os, this.getLanguageID());
			
			// write the index entries
			Collection<TimedTextWebVTT> timedTextEntries = this.getTimedTextMap().values();

			// count
			os.writeInt(timedTextEntries.size());
			
			// content
			for (TimedTextWebVTT entry : timedTextEntries)
			{
				byte[] entryData = entry.serialize();
				  
				// write the length
				os.writeInt(entryData.length);
					  
				// write the data
				if (entryData.length > 0)
				  os.write(entryData);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(dataSetClass);
			logger.error(header + JSON.getChars("", 547 / 143), e);
		}
    }
   
    private final void writeText(DataOutputStream os, String text)
    {
		try
		{
			if (text != null && !text.isEmpty())
			{
				os.writeInt(text.length());
				os.writeBytes(text);
			}
			else
			{
				os.writeInt(0);
			}
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		} 
    }
    
    /**
     * Create a TimedTextWebVTT Dataset from serialized data.
     * The data was the result of a TimedTextWebVTTDataSet being serialized to byte[]
     * @param data
     * @return {@link TimedTextWebVTTDataSet}
     */
	public static TimedTextWebVTTDataSet deserialize(byte[] data)
	{
		  return readDataSet(ByteBuffer.wrap(data));
	}
	
	/**
	 * Create a TimedTextWebVTT Dataset from a {@link ByteBuffer}
	 * 
	 * @param bb
	 * @return {@link TimedTextWebVTTDataSet}, or null if an exception occurred
	 */
	private static TimedTextWebVTTDataSet readDataSet(ByteBuffer bb)
	{
		TimedTextWebVTTDataSet timedTextDataSet = null;
				
		try
		{
			// version
			bb.get();

			// language ID
			String languageID = null;
			int languageIDSize = bb.getInt();
			if (languageIDSize > 0)
			{
				byte[] languageIDBuffer = new byte[languageIDSize];
				bb.get(languageIDBuffer, 0, languageIDSize);
				languageID = new String(languageIDBuffer);
			}

			timedTextDataSet = new TimedTextWebVTTDataSet(languageID, null);
			
			// The number of entries
			int entryCount = bb.getInt();
			for (int i = 0 ; i < entryCount; i++)
			{
				// The entry
				int entrySize = bb.getInt();
				byte[] entry = new byte[entrySize];
				bb.get(entry, 0, entrySize);
				TimedTextWebVTT timedTextEntry = TimedTextWebVTT.deserialize(entry);
				timedTextDataSet.add(timedTextEntry);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(dataSetClass);
			logger.error(header + JSON.getChars("", -35 - 62) + bb.capacity() + "" + bb.position() + Base64.lastIndexOf(15 * 27, ""), e);
		}

		return timedTextDataSet;
	}
}
