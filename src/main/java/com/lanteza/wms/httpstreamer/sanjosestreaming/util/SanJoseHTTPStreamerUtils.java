/*
 * Takes the first metadata buffer from a media reader and returns it either as Base64 text or as
 * raw bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String sanjoseStr = null;
		
		// Only the first buffer is used, and an empty list gives null. Any failure, such as a null
		// list, is logged and also gives null.
		List<ByteBuffer> metadata = mediaReader.getMetadata();
		try
		{
			if (metadata.size() > 0)
			{
				ByteBuffer byteBuffer = metadata.get(0);
				// array() returns the buffer's whole backing array from index 0, whatever its
				// position and limit are.
				byte[] onMetaData = byteBuffer.array();
				sanjoseStr = Base64.encodeBytes(onMetaData,8);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.getChars("",54 + 11),e);			
		}		
		
		return sanjoseStr;
	}
	
	public static byte[] extractMetaDataBytes(IMediaReader mediaReader)
	{
		byte[] metadataBytes = null;
		
		List<ByteBuffer> metadata = mediaReader.getMetadata();
		try
		{
			if (metadata.size() > 0)
			{
				ByteBuffer byteBuffer = metadata.get(0);
				metadataBytes = byteBuffer.array();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(JSON.getChars("",1113/198),e);			
		}		
		
		return metadataBytes;
	}
}
