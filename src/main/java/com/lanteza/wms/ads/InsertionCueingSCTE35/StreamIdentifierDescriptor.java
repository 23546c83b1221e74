/*
 * Models the one-byte stream identifier descriptor with tag 0x52, carrying a component tag. It is
 * decoded from a buffer, written back as three bytes and formatted with its class name, tag,
 * component tag and a system property value.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;

	public StreamIdentifierDescriptor()
	{
		tag = 0x52;
		length = 1;
		componentTag = -1;
	}
	
	public StreamIdentifierDescriptor(ByteBuffer bb)
	{
		super(bb);
	}	
	
	@Override
	public void decodeDescriptorData(ByteBuffer bb)
	{
		// The 0xFF mask keeps the component tag unsigned, from 0 to 255.
		componentTag = bb.get() & 0xFF;
	}

	@Override
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)0x52);
		bb.put((byte)1);
		bb.put((byte)componentTag);
	}

	@Override
	public int binarySize()
	{
		return 3;
	}

	@Override
	public String toString()
	{
		return String.format(com.lanteza.util.Base64.lastIndexOf(33 * 39, ""), getShortClassName(), tag, componentTag, System.getProperty(com.lanteza.util.Base64.lastIndexOf(29 * 43, "")));
	}
}
