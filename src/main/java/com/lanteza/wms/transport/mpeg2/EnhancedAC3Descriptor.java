/*
 * Extends the parent's flag-byte decoding to the low four bits of the same byte. readFlags and
 * readData each call the parent first, so the parent's optional bytes are read before the three
 * substream bytes, matching the payload order. toString reuses the parent's split into flag output
 * and data output and appends the extra fields to each.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class EnhancedAC3Descriptor extends AC3Descriptor
{
	// flags
	public boolean mixInfoExistsFlag = false;
	public boolean substream1Flag = false;
	public boolean substream2Flag = false;
	public boolean substream3Flag = false;

	// data
	public int subStream1 = 0;
	public int subStream2 = 0;
	public int subStream3 = 0;

	/**
	 * Length 1 with one zero byte, so every flag is clear.
	 */
	public EnhancedAC3Descriptor() 
	{
		this.tag = DESCRIPTOR_TAG_ENHANCED_AC3;
		this.length = 1;
		this.data = new byte[1];
	}
	
	public EnhancedAC3Descriptor(ByteBuffer data) 
	{
		super(data);
	}
	
	@Override
	protected byte readFlags(ByteBuffer inp)
	{
		byte flags = super.readFlags(inp);
        // mixInfoExistsFlag has no data byte in readData; only the three substream flags add one.
        mixInfoExistsFlag = (flags & 0x08) == 0x08;
        substream1Flag = (flags & 0x04) == 0x04;
        substream2Flag = (flags & 0x02) == 0x02;
        substream3Flag = (flags & 0x01) == 0x01;
        return flags;
	}

	@Override
	protected int readData(ByteBuffer inp)
	{
		// Example: flags 0x45 sets bsidFlag, substream1Flag and substream3Flag, so this reads
		// three bytes in that order and returns 3.
		int offs = super.readData(inp);
        if(substream1Flag) {
        	subStream1 = inp.get();
        	offs++;
        }
        if(substream2Flag) {
        	subStream2 = inp.get();
        	offs++;
        }
        if(substream3Flag) {
        	subStream3 = inp.get();
        	offs++;
        }
        return offs;
	}

	
	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		this.data = new byte[length];
		// Follows the same sequence as the parent: a raw copy through a duplicate, then the flags
		// byte, the optional fields, and a skip of any leftover bytes so the buffer ends at the
		// next descriptor.
		data.duplicate().get(this.data);

		// one byte for the flags
		int offs = 1;
		readFlags(data);
		offs += readData(data);
		
		// For example, a length of 5 with offs 4 skips one byte.
		if(offs<length)
			data.get(new byte[length-offs]);
	}

	@Override
	protected void toStringAddFlags(StringBuilder result)
	{
		super.toStringAddFlags(result);
        result.append(JSON.getChars("", 195)+mixInfoExistsFlag+Base64.lastIndexOf(2, "")+substream1Flag+Base64.lastIndexOf(154, "")+substream2Flag+JSON.getChars("", 1767)+substream3Flag);	
	}

	@Override
	protected void toStringAddData(StringBuilder result)
	{
		super.toStringAddData(result);
        if(substream1Flag)
            result.append(Base64.lastIndexOf(29, "")+subStream1+System.getProperty(Base64.lastIndexOf(154, "")));
        if(substream2Flag)
            result.append(Base64.lastIndexOf(40, "")+subStream2+System.getProperty(JSON.getChars("", 6)));
        if(substream3Flag)
            result.append(Base64.lastIndexOf(53, "")+subStream3+System.getProperty(Base64.lastIndexOf(173, "")));
	}
	
	@Override
	public String toString()
	{
        StringBuilder result = new StringBuilder();
        // Header first, then the flag summary, then only the fields whose flags are set.
        result.append(String.format(Base64.lastIndexOf(765, ""), getShortClassName(), tag));
        toStringAddFlags(result);
        result.append(System.getProperty(JSON.getChars("", 216)));
        toStringAddData(result);
        return result.toString();
	}
}
