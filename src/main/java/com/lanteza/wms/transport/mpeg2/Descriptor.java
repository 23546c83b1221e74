/*
 * Holds a tag-length-payload descriptor and chooses the subclass that decodes it. decodeDescriptor
 * peeks at the tag and builds the matching class through its ByteBuffer constructor, which
 * consumes the tag and length bytes. It then calls decodeDescriptorData to consume the payload.
 * Tags without a case fall back to this class, which keeps the payload as raw bytes. toBin and
 * binarySize write and size the same layout, and getDescriptorName maps tag values to display
 * names.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor
{	
    public final static int DESCRIPTOR_TAG_VIDEO = 2;
    public final static int DESCRIPTOR_TAG_AUDIO = 3;
    public final static int DESCRIPTOR_TAG_HIERARCHY = 4;
    public final static int DESCRIPTOR_TAG_REGISTRATION = 5;
    public final static int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 6;
    public final static int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 7;
    public final static int DESCRIPTOR_TAG_VIDEO_WINDOWS = 8;
    public final static int DESCRIPTOR_TAG_CA = 9;
    public final static int DESCRIPTOR_TAG_ISO_639_LANG = 10;
    public final static int DESCRIPTOR_TAG_SYSTEM_CLOCK = 11;
    public final static int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 12;
    public final static int DESCRIPTOR_TAG_COPYRIGHT = 13;
    public final static int DESCRIPTOR_TAG_MAX_BITRATE = 14;
    public final static int DESCRIPTOR_TAG_PRIVATE_DATA = 15;
    public final static int DESCRIPTOR_TAG_SMOOTHING_BUF = 16;
    public final static int DESCRIPTOR_TAG_STD = 17;
    public final static int DESCRIPTOR_TAG_IBP = 18;
    public final static int DESCRIPTOR_TAG_MP4_VIDEO = 27;
    public final static int DESCRIPTOR_TAG_MP4_AUDIO = 28;
    public final static int DESCRIPTOR_TAG_IOD = 29;
    public final static int DESCRIPTOR_TAG_SL = 30;
    public final static int DESCRIPTOR_TAG_FMC = 31;
    public final static int DESCRIPTOR_TAG_EXT_ES_ID = 32;
    public final static int DESCRIPTOR_TAG_MUXCODE = 33;
    public final static int DESCRIPTOR_TAG_FMX_BUFSIZE = 34;
    public final static int DESCRIPTOR_TAG_MULTIPLE_BUF = 35;
    public final static int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 36;
    public final static int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 0x52;
    public final static int DESCRIPTOR_TAG_AC3 = 106;
    public final static int DESCRIPTOR_TAG_ENHANCED_AC3 = 122;
    public final static int DESCRIPTOR_TAG_CUE_IDENTIFIER = 0x8a;

    /**
     * tag and length hold unsigned values from 0 to 255 when parsed; data holds the raw payload or
     * stays null.
     */
    public int tag = 0;
    public int length = 0;
    public byte[] data = null;
	
	public Descriptor() 
	{
		this.tag = 0;
		this.length = 0;
		this.data = null;
	}
	
	/**
	 * Consumes exactly two bytes and masks each one. A byte 0x8a therefore gives 138 rather than
	 * -118, which is what lets DESCRIPTOR_TAG_CUE_IDENTIFIER match.
	 */
	public Descriptor(ByteBuffer data) 
	{
		this.tag = data.get() & 0xFF;
		this.length = data.get() & 0xFF;
	}

	/**
	 * Reads exactly length bytes; a buffer with fewer bytes remaining throws
	 * BufferUnderflowException.
	 */
	public void decodeDescriptorData(ByteBuffer data)
	{
		this.data = new byte[this.length]; 
		data.get(this.data, 0, this.length);
	}
	
	/**
	 * The length byte comes from the length field, not from data.length, so the two must agree for
	 * the output to match binarySize.
	 */
	public void toBin(ByteBuffer data) 
	{
		data.put((byte)(this.tag & 0xff));
		data.put((byte)(this.length & 0xff));
		if (this.data != null)
		{
			for (int i = 0; i < this.data.length; i++)
			{
				data.put(this.data[i]);
			}					
		}
	}
	
	/**
	 * Two header bytes plus the declared payload length.
	 */
	public int binarySize() 
	{
		return 2 + this.length;
	}

	/**
	 * Returns the decoded descriptor with the buffer positioned after it. If decoding throws, it
	 * returns null (failure in a constructor) or a partly decoded object (failure in
	 * decodeDescriptorData).
	 */
	public static Descriptor decodeDescriptor(ByteBuffer data) 
	{
		Descriptor result = null;
		
		try
		{
			//	save the position
			data.mark();
					
			//	get the tag, and then reset the position
			int tag = data.get() & 0xFF;
			// mark and reset put the tag byte back, because each constructor reads the tag and
			// length itself. This also replaces any mark the caller had set on the buffer.
			data.reset();
			
			switch(tag)
			{
				case DESCRIPTOR_TAG_VIDEO:
		            result = new VideoStreamDescriptor(data);
		            break;
		        case DESCRIPTOR_TAG_REGISTRATION:
		            result = new RegistrationDescriptor(data);
		            break;
		        case DESCRIPTOR_TAG_ISO_639_LANG:
		        	result = new LanguageDescriptor(data);
		        	break;
		        case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
		        	result = new StreamIdentifierDescriptor(data);
		        	break;
		        case DESCRIPTOR_TAG_AC3:
		        	result = new AC3Descriptor(data);
		        	break;
		        case DESCRIPTOR_TAG_ENHANCED_AC3:
		        	result = new EnhancedAC3Descriptor(data);
		        	break;    	
		        case DESCRIPTOR_TAG_CUE_IDENTIFIER:
		        	result = new CUEIdentifierDescriptor(data);
		        	break;    	
		        // Unknown tags still decode and keep their payload raw, so a run of descriptors
		        // can be walked past them.
		        default:
		        	result = new Descriptor(data);
		            break;
			}
			
			// Runs the payload decoding of whichever class was built, so the buffer advances past
			// the payload.
			result.decodeDescriptorData(data);
		}
		catch (Exception e)
		{
			 // Exceptions are only logged, and the buffer position is left wherever decoding
			 // stopped.
			 WMSLoggerFactory.getLogger(null).warn(JSON.getChars("", -80)+e);
		}

		return result;
	}
	
	public String getShortClassName()
	{
        // Keeps the last piece of the fully qualified class name after the split.
        String[] classNameParts = getClass().getName().split(JSON.getChars("", -13));
        return classNameParts[classNameParts.length-1];
	}

	/**
	 * Maps a tag value to a display name, with a default name for tags that have no case. Several
	 * tags, such as DESCRIPTOR_TAG_AUDIO, have a name here but no decoding case in
	 * decodeDescriptor.
	 */
	public static String getDescriptorName(int tag)
	{
		String name = null;
		switch(tag)
		{
			case DESCRIPTOR_TAG_VIDEO:
	            name = JSON.getChars("", 5);
	            break;
	        case DESCRIPTOR_TAG_AUDIO:
	        	name = Base64.lastIndexOf(216, "");
	        	break;
	        case DESCRIPTOR_TAG_HIERARCHY:
	        	name = JSON.getChars("", 145);
	        	break;
	        case DESCRIPTOR_TAG_REGISTRATION:
	        	name = JSON.getChars("", 437);
	        	break;
	        case DESCRIPTOR_TAG_DATA_STREAM_ALIGN:
	        	name = Base64.lastIndexOf(81, "");
	        	break;
	        case DESCRIPTOR_TAG_TGT_BACKGRD_GRID:
	        	name = JSON.getChars("", -48);
	        	break;
	        case DESCRIPTOR_TAG_VIDEO_WINDOWS:
	        	name = JSON.getChars("", 18);
	        	break;
	        case DESCRIPTOR_TAG_CA:
	        	name = JSON.getChars("", 1265);
	        	break;
	        case DESCRIPTOR_TAG_ISO_639_LANG:
	        	name = Base64.lastIndexOf(64, "");
	        	break;
	        case DESCRIPTOR_TAG_SYSTEM_CLOCK:
	        	name = Base64.lastIndexOf(121, "");
	        	break;
        	case DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:
        		name = Base64.lastIndexOf(3, "");
        		break;
        	case DESCRIPTOR_TAG_COPYRIGHT:
        		name = Base64.lastIndexOf(-43, "");
        		break;
        	case DESCRIPTOR_TAG_MAX_BITRATE:
        		name = JSON.getChars("", 855);
        		break;
        	case DESCRIPTOR_TAG_PRIVATE_DATA:
        		name = Base64.lastIndexOf(1517, "");
        		break;
		    case DESCRIPTOR_TAG_SMOOTHING_BUF:
		    	name = JSON.getChars("", 5);
		    	break;
		    case DESCRIPTOR_TAG_STD:
		    	name = JSON.getChars("", -12);
		    	break;
		    case DESCRIPTOR_TAG_IBP:
		    	name = JSON.getChars("", 40);
		    	break;
		    case DESCRIPTOR_TAG_MP4_VIDEO:
		    	name = Base64.lastIndexOf(14, "");
		    	break;
		    case DESCRIPTOR_TAG_MP4_AUDIO:
		    	name = Base64.lastIndexOf(-28, "");
		    	break;
		    case DESCRIPTOR_TAG_IOD:
		    	name = JSON.getChars("", 39);
		    	break;
		    case DESCRIPTOR_TAG_SL:
		    	name = JSON.getChars("", 36);
		    	break;
		    case DESCRIPTOR_TAG_FMC:
		    	name = JSON.getChars("", 59);
		    	break;
		    case DESCRIPTOR_TAG_EXT_ES_ID:
		    	name = JSON.getChars("", 108);
		    	break;
		        case DESCRIPTOR_TAG_MUXCODE:
		        	name = Base64.lastIndexOf(72, "");
		        	break;
		        case DESCRIPTOR_TAG_FMX_BUFSIZE:
		        	name = JSON.getChars("", 37);
		        	break;	
		        case DESCRIPTOR_TAG_MULTIPLE_BUF:
		        	name = Base64.lastIndexOf(-119, "");
		        	break;
		        case DESCRIPTOR_TAG_FLEX_MUX_TIMING:
		        	name = Base64.lastIndexOf(39, "");
		        	break;
		        case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
		        	name = JSON.getChars("", 4);
		        	break;
		        case DESCRIPTOR_TAG_AC3:
		        	name = Base64.lastIndexOf(3, "");
		        	break;
		        case DESCRIPTOR_TAG_ENHANCED_AC3:
		        	name = JSON.getChars("", 30);
		        	break;
		        case DESCRIPTOR_TAG_CUE_IDENTIFIER:
		        	name = JSON.getChars("", 1197);
		        	break;
		        default:
		        	name = JSON.getChars("", -17);
		            break;
			}
		
		// The tag number is always appended after the name and a separator text.
		return name + JSON.getChars("", 3) + tag + ""; 
	}

    @Override
    public String toString()
    {
        // Prints the class name, tag and length, but not the payload bytes.
        return String.format(JSON.getChars("", 26), getShortClassName(), tag, length, System.getProperty(Base64.lastIndexOf(12, "")));
    }	


}
