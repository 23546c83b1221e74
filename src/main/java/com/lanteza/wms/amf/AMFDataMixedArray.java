/*
 * Reads and writes a keyed collection, held in the inherited members map and order list, that
 * mixes string keys with numeric index keys, using one of two layouts chosen by context.isAMF0().
 * In the non-AMF0 layout, the run of keys "0", "1", … is written as a counted block after the
 * named pairs, and a back-reference replaces the whole body when the context already knows this
 * object. In the AMF0 layout, all keys are written in order as length-prefixed strings after a
 * count and before a terminator. Deserializing registers the object with the context before
 * reading members, so nested references to it can resolve.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
 
	public AMFDataMixedArray()
	{
		super();
		type = 8;
	}

	public AMFDataMixedArray(byte[] data)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int offset, int length)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataMixedArray(ByteBuffer buffer)
	{
		super();
		type = 8;
		deserialize(buffer);
	}

	
	public AMFDataMixedArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		super();
		type = 8;
		deserialize(buffer, context);
	}
 
	// Serializable methods
	@Override
	public void deserialize(ByteBuffer input)
	{
		deserialize(input, createContextDeserialize());			
	}

	@Override
	public void deserialize(ByteBuffer input, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{            	
				// The header is either left in the context by the caller and consumed with
				// clearIntData, or read here. A low bit of 0 is only logged. The bits above it
				// give the dense count, e.g. header 7 gives 3.
				int length = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(input);
				
				if((length & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(JSON.getChars("", -57 - 1));

				length = length >> 1;
				
				// Registered before any child is read, so a child that refers back to this object
				// finds it.
				context.addObject(this);
				
	        	while(true)
	        	{
	        		// Named pairs end at the first empty key; the remove-then-add moves a repeated
	        		// key to the end of order.
	        		String key = AMF3Utils.deserializeString(input, context);
	        		if(key.length() == 0)
	        			break;
	        		
	        		AMFData value = deserializeInnerObject(input, context);
	    			if (value != null) 
	    			{
	    				members.put(key, value);
	    				order.remove(key);
	    				order.add(key);
	    			}
	        	}
	        	// Dense values get keys "0" up to length-1, inserted at position i of order so
	        	// they come before the named keys.
	        	for (int i = 0; i < length; i++) 
	        	{
	        		AMFData value = deserializeInnerObject(input, context);
	        		if (value != null) 
	        		{
	        			String key = new String(""+i); 
	        			members.put(key, value); 
	        			order.remove(key);
	        			order.add(i, key);
	        		}
	        	}            	
	 
	        	return;
			}
			context.addObject(this);
			// In this layout the count is skipped, and pairs are read only while at least 3 bytes
			// remain.
			input.getInt(); // array length is ignored
    		while (input.remaining()>=3)
    		{
    			int len = BufferUtils.getUnsignedShort(input);
    			// A zero-length key ends the loop only when isObjEnd confirms it; otherwise the
    			// empty string is kept as an ordinary key.
    			if ( len == 0 && isObjEnd(input, context))
    				break;
    				
    			String key = null;
    			if (len > 0) 
    			{	 
    				byte[] b = new byte[len];
    				input.get(b);
    				key = new String(b, Base64.lastIndexOf(813 / 176, ""));
    			} else {
    				key = new String();
    			}
    
  				AMFData value = deserializeInnerObject(input, context);
    			if (value != null) 
    			{
    				members.put(key, value);
    				order.add(key);
    			} else {
    				WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.lastIndexOf(47 * 17, ""));
    			}
    		}
		}
		catch(Exception e)
		{
			// Members read before an exception remain in the map.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.getChars("", 60 - 44) + input.capacity() + "" + input.position() + Base64.lastIndexOf(88 + 45, ""), e);
		}
	}
 

	@Override
	public void serialize(DataOutputStream output)
	{
		serialize(output, createContextSerialize(0));
	}
	@Override
	public void serialize(DataOutputStream output, int objectEncoding)
	{
		serialize(output, createContextSerialize(objectEncoding));
	}	
	
 
	@Override
	public void serialize(DataOutputStream output, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				output.write(9);
				
				// A known object is written as its reference shifted left with the low bit 0, e.g.
				// ref 2 gives 4.
				int ref = context.getObjectReference(this);
				if(ref >= 0)
				{
		    		AMF3Utils.serializeInt(output, ref << 1);
				}
				else 
				{
					// Counts the run of keys "0", "1", … in order, stopping at the first gap, and
					// removes them from the copy so keyList keeps the rest. Example: [a, "0", "1",
					// "3"] gives sizeArray 2 and keyList [a, "3"], so "3" goes out as a named
					// pair.
					List keyList = new ArrayList(order);
					int sizeArray = 0;
					int maxKeyList = keyList.size();
				    for (int i = 0; i < maxKeyList; i++) 
				    { 
				    	String key = ""+i;
				    	if(!keyList.contains(key))
				    		break;
				    	sizeArray++;
				    	keyList.remove(key);
				    }
				    
			    	// The low bit 1 marks an inline body, e.g. 2 dense values give 5.
			    	AMF3Utils.serializeInt(output, (sizeArray<<1) | 1);
			    	for (Iterator it = keyList.iterator(); it.hasNext(); ) {
			    		String key = (String)it.next();
			    		context.writeString(output, key);
			    		AMFData value = (AMFData)members.get(key);
			    		value.serialize(output, context);
			    	}
			    	
			    	// The empty string ends the named section, which is where deserialize's key
			    	// loop stops.
			    	AMF3Utils.serializeZeroLengthString(output);
			    	
			    	for (int i = 0; i < sizeArray; i++)
			    	{
			    		String key = ""+i;
			    		AMFData value = (AMFData)members.get(key);
			    		value.serialize(output, context);
			    	}
			    	return;
				}
			}
			else 
			{
				output.write(8);  
				boolean isMap = false;
		    	int highestIndex = 0;
		    	// The header becomes the largest numeric key plus one when any key parses as an
		    	// int, else 0. Example: "0", "5", "x" gives 6.
		    	for (Iterator it = order.iterator(); it.hasNext(); ) {
		    		String key = (String)it.next();
		    		try
		    		{
		    			int num = Integer.parseInt(key);
		    			if (num>highestIndex)
		    				highestIndex = num;
		    			isMap = true;
		    		} catch (Exception e) {
		    		}
		    	}
		    	if (isMap)
		    		highestIndex++;
		 
		    	
		    	output.writeInt(highestIndex);
		    	for (Iterator it = order.iterator(); it.hasNext(); ) {
		    		String key = (String)it.next();
		    		// writeUTF writes a 2-byte length and then the bytes, which is the layout
		    		// deserialize reads with getUnsignedShort.
		    		output.writeUTF(key);
		    		AMFData value = (AMFData)members.get(key);
		    		value.serialize(output, context);
		    	}
		    	// A zero-length key followed by byte 9 terminates the pairs; deserialize
		    	// recognises this with isObjEnd.
		    	output.writeShort(0);
				output.write(9);
			}
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.getChars("", 181 / 46), e);
		}
	}
 

	@Override
	public String toString()
	{
		int n=0;
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf(458 / 87, ""));
    	for (Iterator it = order.iterator(); it.hasNext(); ) {
    		String key = (String)it.next();
    		AMFData value = (AMFData)members.get(key);
    		if (n > 0)
    			sb.append(Base64.lastIndexOf(419 / 94, ""));
    		// Values of types 2, 11, 15 and 34 are joined to their key with a different separator
    		// from all other types.
    		switch (value.getType()) {
    		case 2:
    		case 11:
    		case 15:    		
    		case 34:
    			sb.append(key + JSON.getChars("", 3 - -35) + value.toString() + "");
    			break;
    		default:
    			sb.append(key + JSON.getChars("", 61 + 42) + value.toString());
    			break;
    		}
    		n++;
    	}
    	sb.append("");
    	return sb.toString();
	} 
}
