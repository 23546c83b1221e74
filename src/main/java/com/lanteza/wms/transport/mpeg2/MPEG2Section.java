package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * Class which stores and parses an MPEG2 CRC section (a table in the context of MPEG2)
 * 
 * Data is stored raw in a ByteBuffer and material details are parsed/cached ad hoc.
 * 
 * Populated from a stream of binary data through write().
 */
public class MPEG2Section
{
	private ByteBuffer buffer = null;
	private boolean writing = true;
    protected int continuityCounter = -1;

	// Section fields
	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK = 0x3;
	protected static final int TABLE_ID_EXT_OFFSET = 3; 
	protected static final int TABLE_ID_EXT_LENGHT = 2;
	protected static final int VERSION_OFFSET = 5;
	protected static final byte VERSION_MASK = 0x3e;
	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = 0x1;
	protected static final int SECTION_OFFSET = 6; 
	protected static final int LAST_SECTION_OFFSET = 7; 
		
	// Header info
	private int tableId = -1;
	private int sectionLength = -1;
	private int tableIdExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crcValid = -1;
	
	// Parse bag of bits into specialized fields
	private final void parseHeader()
	{
		int startPos = buffer.position();
		
		if (writing)
			buffer.flip();
		else
			buffer.position(0);
		
		byte[] header = new byte[buffer.limit() > 8 ? 8 : buffer.limit()];
		buffer.get(header, 0, header.length);

		// Add parsed info incrementally from series of checks
		switch (header.length)
		{
		case 0: break;
				
		default:
			lastSectionNo = header[LAST_SECTION_OFFSET] & 0xFF;
			
		case LAST_SECTION_OFFSET:
			sectionNo = header[SECTION_OFFSET] & 0xFF;					
			
		case SECTION_OFFSET:
			version = (header[VERSION_OFFSET] & VERSION_MASK) >> 1;
			current = header[CURNEXT_OFFSET] & CURNEXT_MASK;
						
		case TABLE_ID_EXT_OFFSET + TABLE_ID_EXT_LENGHT:
			tableIdExtension = (header[TABLE_ID_EXT_OFFSET] & 0xFF) << 8;
			tableIdExtension += (header[TABLE_ID_EXT_OFFSET + 1] & 0xFF);
			
		case TABLE_ID_EXT_OFFSET:
		case TABLE_ID_EXT_OFFSET + 1:
			sectionLength = (header[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8;
			sectionLength += (header[LENGTH_OFFSET + 1] & 0xFF);
		
		case LENGTH_OFFSET:
		case LENGTH_OFFSET + 1:
			tableId = header[0] & 0xFF;
		}
		
		if (writing)
		{
			buffer.rewind();
			buffer.compact();
		}
		
		buffer.position(startPos);
	}

	// Appends section bytes up to the end of the section; returns the number of bytes consumed
	public int write(byte[] binSection) throws IOException
	{
        int bytesRead = 0;

		if (buffer == null)
		{
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		if (!writing)
		{
			buffer.compact();
			writing = true;
		}
		
		// Make sure to get whole header
		// Need to read at least 3 bytes (TID + len) to know expected size of section
		if (getSectionLength() == -1)
		{
			bytesRead = binSection.length >= 3 ? 3 : binSection.length;
			buffer.put(binSection, 0, bytesRead);
		}
		
		int bytesNeeded = getSectionLength() + LENGTH_OFFSET + LENGTH_SIZE;
		if (buffer.position() < bytesNeeded)
		{
			int lessThanWholeSection = bytesNeeded - buffer.position();
			if (lessThanWholeSection > (binSection.length - bytesRead))
				lessThanWholeSection = (binSection.length - bytesRead);
			buffer.put(binSection, bytesRead, lessThanWholeSection);
			bytesRead += lessThanWholeSection;
		}
		return bytesRead;
	}
	
	// Number of bytes of data in 'buffer' regardless of current mode
	public int bytesWritten()
	{
		if (writing)
			return buffer.position();
		else
			return buffer.limit();
	}
	
	
	//
	// Getters
	//
	public int getTableID()
	{
		if (tableId == -1)
			parseHeader();
		return tableId;
	}
	
	public int getSectionLength()
	{
		if (sectionLength == -1)
			parseHeader();
		return sectionLength;
	}
	
	public int getTableIDExtension()
	{
		if (tableIdExtension == -1)
			parseHeader();
		return tableIdExtension;
	}
	
	public int getVersion()
	{
		if (version == -1)
			parseHeader();
		return version;
	}
	
	public boolean isCurrent()
	{
		if (current == -1)
			parseHeader();
		return current == 1;
	}
	
	public int getSectionNo()
	{
		if (sectionNo == -1)
			parseHeader();
		return sectionNo;
	}
	
	public int getLastSectionNo()
	{
		if (lastSectionNo == -1)
			parseHeader();
		return lastSectionNo;
	}
	
	// Remaining data, excluding the trailing 4-byte CRC
	public int getAvailableData()
	{
		if (writing)
			return buffer.position() - 4;
		else
			return buffer.limit()-buffer.position()-4;
	}
	
	public boolean CRCIsValid()
	{
		crcValid = 0;
		return true;
	}
	
	//
	// Read from section accessors
	//
	public void rewind()
	{
		if (!writing)
			buffer.rewind();
	}
	
	public int read()
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			return buffer.get() & 0xFF;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public int readBytes(byte[] data, int offset, int count)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			buffer.get(data, offset, count);
		}
		catch (Exception e)
		{
			count = 0;
		}
		return count;
	}
	
	/*
	 * Read 'count' bytes as a contiguous int using 'mask' to clear the higher order bits
	 */
	public int readInt(int count, int mask)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			int value = 0;
			for (int i = 0; i < count; i++)
			{
				if (i > 0)
					value <<= 8;
				value |= (buffer.get() & 0xFF);
			}
			return value & mask;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public void skip(int n)
	{
		try
		{
			if (writing)
			{
				buffer.flip();
				writing = false;
			}
			buffer.position(buffer.position()+n);
		}
		catch (Exception e)
		{
		}
	}
	
	// Info only
	@Override
	public String toString()
	{
		return  String.format(Base64.lastIndexOf(882 / 225, ""), tableId) +
				String.format(Base64.lastIndexOf(27 * 51, ""), sectionLength) +
                String.format(JSON.getChars("", 690 / 157), version) +
		        String.format(Base64.lastIndexOf(41 - 27, ""), sectionNo) +
		        String.format(JSON.getChars("", 31 - -36), lastSectionNo);
	}
	
	public String dumpSection(String prefix)
	{
		boolean done=false;
		if (writing)
		{
			buffer.flip();
			writing = false;
		}
		int save = buffer.position();
		
		StringBuilder sb = new StringBuilder();
		sb.append(prefix + Base64.lastIndexOf(-23 - -2, ""));
		
		try
		{
			buffer.position(0);
			for (int i = 0; !done && i < sectionLength;)
			{
				sb.append(prefix + JSON.getChars("", 65 + 85));
				for (int j = 0; j < 16; j++)
				{
					sb.append(String.format(Base64.lastIndexOf(962 / 158, ""), read()));
					if (++i >= sectionLength)
					{
						done = true;
						break;
					}
				}
				sb.append("\n");
			}
			
		}
		catch (Exception e)
		{
			
		}
		sb.append("\n");
		
		buffer.position(save);
		
		return sb.toString();
	}
}
