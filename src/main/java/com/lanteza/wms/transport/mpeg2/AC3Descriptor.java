/*
 * Parses a descriptor whose payload is a flags byte followed by optional one-byte fields.
 * decodeDescriptorData first keeps a raw copy of the payload. readFlags then takes the first
 * payload byte, and readData reads one byte for each flag that is set, in flag order. The two
 * protected steps are separate so that EnhancedAC3Descriptor can extend both. toString calls
 * toStringAddFlags and then toStringAddData.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class AC3Descriptor extends Descriptor
{
	// flags
	public boolean componentTypeFlag = false;
	public boolean bsidFlag = false;
	public boolean mainIdFlag = false;
	public boolean asvcFlag = false;

	// data
	public int componentType = 0;
	public int bsid=0;
	public int mainId=0;
	public int asvc=0;


	/**
	 * Builds an empty descriptor whose single payload byte is zero, so every flag reads as clear.
	 */
	public AC3Descriptor() 
	{
		this.tag = DESCRIPTOR_TAG_AC3;
		this.length = 1;
		this.data = new byte[1];
	}
	
	public AC3Descriptor(ByteBuffer data) 
	{
		super(data);
	}

	/**
	 * Bits 7 to 4 set the four flags, and the whole byte is returned so that a subclass can decode
	 * the low four bits.
	 */
	protected byte readFlags(ByteBuffer inp)
	{
		byte flags = inp.get();
        componentTypeFlag = (flags & 0x80) == 0x80;
        bsidFlag = (flags & 0x40) == 0x40;
        mainIdFlag = (flags & 0x20) == 0x20;
        asvcFlag = (flags & 0x10) == 0x10;
        return flags;
	}

	/**
	 * Reads in the same order as the flag bits and returns the number of bytes consumed. Bytes are
	 * signed, so values 0x80 to 0xFF are stored as negative ints.
	 */
	protected int readData(ByteBuffer inp)
	{
		int offs = 0;
        if(componentTypeFlag) {
        	componentType = inp.get();
        	offs++;
        }
        if(bsidFlag) {
        	bsid = inp.get();
        	offs++;
        }
        if(mainIdFlag) {
        	mainId = inp.get();
        	offs++;
        }
        if(asvcFlag) {
        	asvc = inp.get();
        	offs++;
        }
        return offs;
	}	
	

	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		// The duplicate has its own position, so the raw copy leaves data at the payload start for
		// the reads below.
		this.data = new byte[length];
		data.duplicate().get(this.data);

		// one byte for the flags
		int offs = 1;
		readFlags(data);
		offs += readData(data);
		
		// Skips any trailing payload so the buffer ends at the next descriptor. For example, flags
		// 0xC0 reads two fields, giving offs 3, and a length of 5 then skips 2 more bytes.
		if(offs<length)
			data.get(new byte[length-offs]);
	}

	protected void toStringAddFlags(StringBuilder result)
	{
        result.append(JSON.getChars("", 86)+componentTypeFlag+Base64.lastIndexOf(106, "")+bsidFlag+JSON.getChars("", 175)+mainIdFlag+JSON.getChars("", 1519)+asvcFlag);	
	}

	protected void toStringAddData(StringBuilder result)
	{
        if(componentTypeFlag)
            result.append(JSON.getChars("", 403)+componentType+System.getProperty(JSON.getChars("", 289)));
        if(bsidFlag)
            result.append(Base64.lastIndexOf(1035, "")+bsid+System.getProperty(JSON.getChars("", 136)));
        if(mainIdFlag)
            result.append(JSON.getChars("", 36)+mainId+System.getProperty(JSON.getChars("", 162)));
        if(asvcFlag)
            result.append(JSON.getChars("", 837)+asvc+System.getProperty(Base64.lastIndexOf(105, "")));
	}
	
	@Override
	public String toString()
	{
        StringBuilder result = new StringBuilder();
        result.append(String.format(JSON.getChars("", 86), getShortClassName(), tag));
        toStringAddFlags(result);
        result.append(System.getProperty(JSON.getChars("", 6)));
        toStringAddData(result);
        return result.toString();
	}
	

}
