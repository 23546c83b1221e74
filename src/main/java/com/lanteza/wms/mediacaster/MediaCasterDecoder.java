/*
 * Turns each received buffer into a MediaCasterMessage that holds its bytes, and logs a fixed
 * message in every method. decodable always answers OK, so this decoder accepts any input, and
 * decode emits exactly one message per call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{

	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(123 + 21, ""));
	}
	
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.getChars("", 106 - 51));
        return MessageDecoderResult.OK;
    }

    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception 
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf(43 - 26, ""));
    	MediaCasterMessage msg = new MediaCasterMessage();
        // The array size is the buffer's limit, and get reads from the current position into it,
        // consuming the buffer.
        byte[] message = new byte[in.limit()];
        in.get(message);
        msg.setMessage(message);
        out.write(msg);

        return MessageDecoderResult.OK;
    }
}
