/*
 * Decodes a descriptor payload of 4-byte entries, each a 3-byte code plus a type byte, into a map
 * keyed by code. Unlike the base class it keeps no raw payload. toBin and binarySize rebuild the
 * bytes and the length from the map, so edits to codes are reflected when writing.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class LanguageDescriptor extends Descriptor
{
	
	/**
	 * One entry of the map; it is an inner class, so instances are created through a
	 * LanguageDescriptor.
	 */
	public class LanguageCode
	{
		public String code = JSON.getChars("", 567);
		public int type = 0;
		
		/**
		 * Code characters plus one type byte, so 4 for a three-character code.
		 */
		public int binarySize()
		{
			return this.code.length() + 1;
		}
		
		public void toBin(ByteBuffer data)
		{
			data.put(this.code.getBytes());
			data.put((byte)this.type);
		}

		@Override
		public String toString()
		{
			return String.format(Base64.lastIndexOf(-17, ""), this.code, this.type);
		}
	}

	public Map<String, LanguageCode> codes = new HashMap<String, LanguageCode>();
	
	public LanguageDescriptor() 
	{
		this.tag = DESCRIPTOR_TAG_ISO_639_LANG;
		this.length = 0;
	}

	public LanguageDescriptor(ByteBuffer data) 
	{
		super(data);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer data)
	{
		// For a length of 6, one entry is read and the last 2 payload bytes are not consumed from
		// the buffer.
		byte[] bytes = new byte[3];
		int i = 0; // The current offset in bytes for decoding
		//since it's 3 bytes for language code and 1 for type, we have to make sure we have enough bytes before trying to decode if there are more bytes
		while (i < this.length && this.length - i >= 4) 
		{
			LanguageCode code = new LanguageCode();
			data.get(bytes, 0, 3);
			i += 3;
			code.code = new String(bytes);
			code.type = data.get();
			i++;
			// A repeated code replaces the earlier entry, so the map can hold fewer entries than
			// were read.
			this.codes.put(code.code, code);
		}
	}

	@Override
	public void toBin(ByteBuffer data) 
	{
		data.put((byte)DESCRIPTOR_TAG_ISO_639_LANG);
		// The length is recomputed from the map. 64 three-character codes give 256, which the byte
		// cast wraps to 0.
		data.put((byte)(this.binarySize() - 2));
		// Iteration follows HashMap order, so entries may be written in a different order than
		// they were read.
		for (LanguageCode code : this.codes.values())
		{
			code.toBin(data);
		}
	}
	
	@Override
	public int binarySize() 
	{
		int i = 2; // 1 for tag, 1 for length
		for (LanguageCode code : this.codes.values())
		{
			i += code.binarySize();
		}
		return i;
	}

	@Override
	public String toString()
	{
        StringBuilder result = new StringBuilder();
        result.append(String.format(JSON.getChars("", 1989), getShortClassName(), tag));
        for (Map.Entry<String, LanguageCode> code : this.codes.entrySet())
        {
        	result.append(code.getValue().toString());
        }
        result.append(System.getProperty(JSON.getChars("", 611)));
		return result.toString();
	}
}
