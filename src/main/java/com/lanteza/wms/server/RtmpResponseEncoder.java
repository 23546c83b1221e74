/*
 * Turns RtmpResponseMessage objects into bytes for the MINA demux codec. outputHeader writes the
 * status line, one line per header entry, an optional length line and the blank line ending the
 * header. encode reads the RtmpSessionInfo stored on the session. SSL sessions go through
 * encodeExpand, which copies header and body into one growable buffer. Other sessions get a list
 * of buffers, header first, handed to a FastMinaMessage carried on a one-byte buffer.
 * getMessageTypes registers only RtmpResponseMessage with the demux encoder.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{

	// /////////////////////////////////////////////////////////////////////////
	// constants
	// /////////////////////////////////////////////////////////////////////////

	private static final Set messageTypes;

	static
	{
		Set set = new HashSet();
		set.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(set);
	}

	/**
	 * CR LF pair ending each header line; one extra pair after the headers ends the header block.
	 */
	private final static byte[] crlfBytes = new byte[] { 13, 10 };

	// /////////////////////////////////////////////////////////////////////////
	// code
	// /////////////////////////////////////////////////////////////////////////

	public static int outputHeader(RtmpResponseMessage rtmpResMsg, ByteBuffer outHeaderBuf)
	{
		// Returns the buffer position after writing. A null buffer is replaced by a local
		// 1024-byte auto-expanding one. When sendHeader is false, nothing is written and 0 is
		// returned. An exception is printed and the position reached so far is returned.
		if (outHeaderBuf == null)
		{
			outHeaderBuf = ByteBuffer.allocate(1024);
			outHeaderBuf.setAutoExpand(true);
		}

		if (!rtmpResMsg.isSendHeader())
			return 0;

		try
		{
			// Strings are encoded with the platform default charset.
			CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();

			outHeaderBuf.putString(rtmpResMsg.getProtocolStr() + " ", ce);
			outHeaderBuf.putString(String.valueOf(rtmpResMsg.getResponseCode()), ce);
			String ret = HTTPUtils.statusCodeToStr(rtmpResMsg.getResponseCode());
			outHeaderBuf.putString(" " + ret, ce);
			outHeaderBuf.put(crlfBytes);

			// Each entry is written as key, a fixed separator, value and CR LF, in the map's
			// iteration order.
			Map<String, String> headers = rtmpResMsg.getHeaders();
			Iterator<Entry<String, String>> headersIt = headers.entrySet().iterator();
			while (headersIt.hasNext())
			{
				Entry<String, String> entry = headersIt.next();
				outHeaderBuf.putString(entry.getKey(), ce);
				outHeaderBuf.putString(JSON.getChars("", 109 + 64), ce);
				outHeaderBuf.putString(entry.getValue(), ce);
				outHeaderBuf.put(crlfBytes);
			}

			// The length is the body length when sendBody is set, else 0; a forcedContentLength of
			// 0 or more replaces it. Example: forced 0 writes no length line, while unforced with
			// sendBody false writes a line with 0. An unforced length is never negative, so its
			// line is always written.
			long length = 0;
			boolean forceContentLength = false;
			if (rtmpResMsg.isSendBody())
				length = rtmpResMsg.getBodyLength();

			long forcedContentLength = rtmpResMsg.getForcedContentLength();
			if (forcedContentLength >= 0)
			{
				length = forcedContentLength;
				forceContentLength = true;
			}

			if ((!forceContentLength && length >= 0) || (forceContentLength && length > 0))
			{
				outHeaderBuf.putString(Base64.lastIndexOf(45 * 17, ""), ce);
				outHeaderBuf.putString(String.valueOf(length), ce);
				outHeaderBuf.put(crlfBytes);
			}

			outHeaderBuf.put(crlfBytes); // body crlf
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return outHeaderBuf.position();
	}

	@SuppressWarnings("unchecked")
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage rtmpResMsg = (RtmpResponseMessage) message;
		// Capacity is the body size plus 1024 bytes of room for the header, and auto-expand covers
		// any overflow.
		ByteBuffer buf = ByteBuffer.allocate(rtmpResMsg.getContentLength()+1024);
		buf.setAutoExpand(true);

		try
		{
			outputHeader(rtmpResMsg, buf);

			// Body buffers are appended after the header in list order, so the output is one
			// contiguous copy.
			if (rtmpResMsg.isSendBody())
			{
				List<ByteBuffer> sendBufList = rtmpResMsg.getBodyList();
				int outLen = 0;
				for(ByteBuffer sendBuf : sendBufList)
				{
					int chunkSize = buf.limit()-buf.position();
					buf.put(sendBuf);
					outLen+=chunkSize;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Flip so the write covers the bytes from 0 up to the end of what was written.
		buf.flip();
		out.write(buf);
	}

	@SuppressWarnings({})
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		// The session attribute under this fixed key must hold an RtmpSessionInfo; an SSL session
		// takes the copying path and returns.
		RtmpSessionInfo sessionInfo=(RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(491 / 78, ""));
		if(sessionInfo.isSSL())
		{
			encodeExpand(session,message,out);
			return;
		}

		try
		{
			RtmpResponseMessage rtmpResMsg = (RtmpResponseMessage) message;
			ByteBuffer baseHeaderBuf = ByteBuffer.allocate(1024);
			baseHeaderBuf.setAutoExpand(true);
			outputHeader(rtmpResMsg, baseHeaderBuf);

			// totalOutputSize is the header bytes plus the content length, or the header bytes
			// alone when the body is not sent.
			int headerOutputSize = baseHeaderBuf.position();
			int bodyOutputSize = rtmpResMsg.isSendBody() ? rtmpResMsg.getContentLength() : 0;
			int totalOutputSize = headerOutputSize + bodyOutputSize;

			baseHeaderBuf.flip();

			List<ByteBuffer> sendBufList = rtmpResMsg.getBodyList();
			// Without a body the buffer list is emptied so only the header, if any, is sent.
			if (!rtmpResMsg.isSendBody())
				sendBufList.clear();

			// Index 0 places the header ahead of every body buffer.
			if (rtmpResMsg.isSendHeader())
				sendBufList.add(0, baseHeaderBuf);

			// The one byte written here is a carrier: the real data travels as the FastMinaMessage
			// attached through setExtra.
			ByteBuffer chunkedBuf = ByteBuffer.allocate(1, false);
			FastMinaMessage fmm = new FastMinaMessage(sendBufList, totalOutputSize);
			chunkedBuf.setExtra(fmm);
			chunkedBuf.put((byte) 0);
			chunkedBuf.flip();
			out.write(chunkedBuf);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}
}
