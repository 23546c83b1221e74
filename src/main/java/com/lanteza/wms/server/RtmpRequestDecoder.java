/*
 * Frames incoming bytes on a MINA session and turns them into request messages. The constructor
 * packs the first four bytes of each entry in a token table into an int signature. decodable
 * compares the first four bytes of a new session against those signatures to pick protocol code 32
 * or 1. It then answers OK, NEED_DATA or NOT_OK per protocol code, parsing a header block and
 * tracking chunked bodies for HTTP-like codes. decode copies the fields that decodable stored in
 * the RtmpSessionInfo session attribute into a RtmpRequestMessage, so decodable must run first for
 * each message.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)'$';

	/**
	 * Distinct big-endian four-byte signatures, tested with a linear contains on every detection.
	 */
	List<Integer> methodSignatures = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		// Only the first four characters of each token matter for detection.
		String methodTokens[] = {
			JSON.getChars("", 1000/227),
			JSON.getChars("",17+119),
			JSON.getChars("",57-(-46)),
			JSON.getChars("",354/88),
			JSON.getChars("",140/43),
			Base64.lastIndexOf(97+81, ""),
			JSON.getChars("",16+12),
			JSON.getChars("",54+99),
			Base64.lastIndexOf(55+41, ""),
			JSON.getChars("",33*41),
			JSON.getChars("",-17-(-51)),
			Base64.lastIndexOf(51*9, ""),
			JSON.getChars("",480/97),
			JSON.getChars("",61-30),
			Base64.lastIndexOf(676/98, ""),
			JSON.getChars("",242/56),
			JSON.getChars("",401/79),
			Base64.lastIndexOf(-39-(-32), ""),
			JSON.getChars("",312/78),
			Base64.lastIndexOf(46-5, ""),
			Base64.lastIndexOf(108-14, ""),
			Base64.lastIndexOf(61*59, ""),
			Base64.lastIndexOf(37*15, ""),
			Base64.lastIndexOf(109+47, ""),
			Base64.lastIndexOf(-44-(-26), ""),
			JSON.getChars("",468/120),
			Base64.lastIndexOf(716/121, ""),
			Base64.lastIndexOf(-60-(-2), ""),
			JSON.getChars("",21*33)
		};
		// pack the first four bytes of each token (space padded) into an int signature
		for(int i=0; i<methodTokens.length; i++)
		{
			String t = methodTokens[i];
			// Tokens are cut or space-padded to four characters, so "ab" becomes "ab  ".
			if(t.length() > 4)
				t = t.substring(0,4);
			while(t.length() < 4)
				t += " ";
			// getBytes uses the platform charset, so only tokens with single-byte characters give
			// exactly four bytes.
			byte[] b = t.getBytes();
			int signature = 0;
			// Shifts each byte in from the right: "ab  " gives 0x61, 0x62, 0x20, 0x20, which packs
			// to 0x61622020.
			for(int j=0; j<b.length; j++)
				signature = (signature << 8) | ((byte)(b[j] & 0xff));
			Integer signatureInt = new Integer(signature);
			// Tokens that share their first four characters produce a single entry.
			if (!methodSignatures.contains(signatureInt))
			{
				methodSignatures.add(signatureInt);
			}
		}	
	}
	
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		// Only logs a fixed message and writes nothing to out.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.lastIndexOf(543/91, ""));
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			// If the attribute is missing, getProtocol throws and the catch below turns this into
			// NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 492/90));
			int protocol = sessionInfo.getProtocol();
			// Code 0 means not yet detected, and detection runs once per session because the
			// result is stored back.
			if (protocol == 0)
			{
				// Uses limit and absolute reads at indexes 0 to 3, so the buffer position does not
				// move while probing.
				if(in.limit() < 4)
				{
					return MessageDecoderResult.NEED_DATA;
				}
				// detect the protocol from the first four bytes of the stream
				int signature = 0;
				for(int i=0; i<4; i++)
					signature = (signature << 8) | ((byte)(in.get(i) & 0xff));
				Integer signatureInt = new Integer(signature);
				if (methodSignatures.contains(signatureInt))
					protocol = 32;
				else
					protocol = 1;
				sessionInfo.setProtocol(protocol);
			}
			switch(protocol)
			{
				// Codes 1 and 4 accept the whole buffer as one message whose content length is its
				// limit.
				case 1:
				case 4:
					sessionInfo.setContentLength(in.limit());		
					return MessageDecoderResult.OK;
				case 3:
				case 32:
				case 33:
				case 37:
				{
					// Continues a chunked body from an earlier header, starting at offset 0.
					// Results 0 or 3 mark the body done and 2 waits for more data. Any other
					// result still yields OK.
					if (sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						int chunkResult = chunkedInfo.processBytes(in, 0);
						switch(chunkResult)
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
						sessionInfo.setContentLength(in.limit());		
						return MessageDecoderResult.OK;
					}
					
					// The header block is parsed only once. On success, it advances the buffer
					// position past the header.
					if (sessionInfo.gotHeader() == false)
						parseHttpHeaders(session, in);
						
					// When a chunked body follows the header in the same buffer, chunk processing
					// starts at the header length.
					if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage())
					{
						RtmpChunkedInfo chunkedInfo = sessionInfo.getChunkedInfo();
						int chunkResult = chunkedInfo.processBytes(in, sessionInfo.getHeaderLength());
						switch(chunkResult)
						{
							case 0:
							case 3:
								sessionInfo.setChunkedMsgDone(true);
								break;
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}
					}

					// Re-read because parseHttpHeaders may have switched the code to 38 or 39.
					protocol = sessionInfo.getProtocol();
					if (sessionInfo.gotHeader())
					{
						// Completes once the buffer holds getReqSize bytes, or at once for 38 and
						// 39. Without a full header it stays NEED_DATA.
						if (in.limit() >= sessionInfo.getReqSize() || protocol == 38 || protocol == 39)
							return MessageDecoderResult.OK;
					}
					return MessageDecoderResult.NEED_DATA;
				}
				case 34:
				{
					sessionInfo.setContentLength(in.limit());		
					return MessageDecoderResult.OK;
				}
				case 38:
				case 39:
					sessionInfo.setContentLength(in.limit());		
					return MessageDecoderResult.OK;
				case 40:
					sessionInfo.setContentLength(in.limit());		
					return MessageDecoderResult.OK;
			}
		} catch(Exception ex) {ex.printStackTrace();}
		
		// Reached on any exception or on a protocol code with no case above, such as 2.
		return MessageDecoderResult.NOT_OK;
	}
	
	/**
	 * If no blank-line terminator is found, neither the session info nor the buffer position is
	 * touched.
	 */
	private final void parseHttpHeaders(IoSession session, ByteBuffer in)
	{
		int inLimit = in.limit();
		int headerLength = -1;
		
		// look for the blank line that ends the header block
		for(int i=0; i<inLimit; i++)
		{
			if (in.get(i) == '\r')
			{
				if ((i + 3) < inLimit)
				{
					if (in.get(i) == '\r')
					{
						if (in.get(i + 1) == '\n')
						{
							if (in.get(i + 2) == '\r')
							{
								if (in.get(i + 3) == '\n')
								{
									headerLength = i + 4;
									break;
								}
							}
						}
					}
				}
			}
		}
				
		if (headerLength > 0)
		{
			byte[] headerBytes = new byte[headerLength];
			// Relative read of headerLength bytes, which advances the position. It matches the
			// absolute scan only when the position starts at 0.
			in.get(headerBytes);
			
			String header = new String(headerBytes);
			// Strips leading CR and LF bytes, for example ones left over before the request line.
			while (header.length() > 0)
			{
				String leadingChar = header.substring(0, 1);
				if (!leadingChar.equals("\n") && !leadingChar.equals("\r"))
					break;
				header = header.substring(1);
				if (header.length() == 0)
					break;
			}
			
			// normalize line breaks
			header = header.replace(Base64.lastIndexOf(1646/245, ""), "\n");
			// After this step every CR is an LF, so CRLF yields an empty row that the loop skips.
			header = header.replace("\r", "\n");
			
			String[] headerRows = header.split("\n");
			int contentLength = 0;
			String path = "";
			String method = "";
			String protocolStr = Base64.lastIndexOf(-13-25, "");
			String userAgent = null;
			String contentType = "";
			String accept = "";
			boolean chunkedFlag = false;
			for(int j=0; j<headerRows.length; j++)
			{
				if (headerRows[j].length() == 0)
					continue;
				// The first row is split on single spaces into method, path and protocol string.
				// Missing parts keep their defaults.
				if (j == 0)
				{
					String[] parts = headerRows[j].split(" ");
					if (parts.length > 0)
						method = parts[0];
					if (parts.length > 1)
					{
						path = parts[1];
						if (path.length() >= 1 && path.startsWith(""))
							path = path.substring(1); // drop leading character
					}
					if (parts.length > 2)
					{
						protocolStr = parts[2];
					}
					continue;
				}
				// Rows that split into anything other than exactly two parts are ignored.
				String[] parts = headerRows[j].split(JSON.getChars("", 38+106));
				if (parts.length == 2)
				{
					if (parts[0].equalsIgnoreCase(JSON.getChars("", 54-26)))
					{
						try
						{
							// A value that does not parse leaves contentLength unchanged, which is
							// 0 unless an earlier row set it.
							contentLength = Integer.parseInt(parts[1].trim());
						} catch(Exception ex) {}
					}
					else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(174/35, "")))
					{
						userAgent = parts[1];
					}
					else if (parts[0].equalsIgnoreCase(JSON.getChars("", 54-33)))
					{
						contentType = parts[1];
					}
					else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(97-60, "")))
					{
						accept = parts[1];
					}
					else if (parts[0].equalsIgnoreCase(Base64.lastIndexOf(496/121, "")))
					{
						// The flag is set when the trimmed, lower-cased value contains the token.
						if (parts[1].trim().toLowerCase().indexOf(Base64.lastIndexOf(-49-(-3), "")) >= 0)
							chunkedFlag = true;
					}
				}
			}
			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(117-73, ""));

			sessionInfo.setHeaderLength(headerLength);
			sessionInfo.setContentLength(contentLength);
			sessionInfo.setPath(path);
			sessionInfo.setUserAgent(userAgent);
			sessionInfo.setProtocolStr(protocolStr);
			sessionInfo.setContentType(contentType);
			sessionInfo.setAccept(accept);
			sessionInfo.setMethod(method);
			
			// A chunk tracker is created only for this one method with the flag set.
			if (method.equalsIgnoreCase(Base64.lastIndexOf(122+46, "")))
			{
				if (chunkedFlag)
				{
					sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
				}
			}

			// These two content-type or accept and method pairs switch the code to 39 or 38.
			// Header length becomes 0 and the whole buffer counts as content.
			if (contentType.equals(Base64.lastIndexOf(-67+81, "")) && method.equals(JSON.getChars("", 33+62)))
			{
				sessionInfo.setProtocol(39);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(inLimit);
			}
			else if (accept.equals(Base64.lastIndexOf(-48-(-17), "")) && method.equals(Base64.lastIndexOf(78+43, "")))
			{
				sessionInfo.setProtocol(38);
				sessionInfo.setHeaderLength(0);
				sessionInfo.setContentLength(inLimit);				
			}
		}
	}
	
	/**
	 * Any failure while populating the message is reported as NEED_DATA rather than thrown.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result;
		
		result = MessageDecoderResult.OK;
		RtmpRequestMessage message = buildMessage(session, in);

		if (message == null)
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		else
		{
			out.write(message);
		}
		
		return result;
	}
	
	private final RtmpRequestMessage buildMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		
		if (populateMessage(session, in, message))
			return message;
		return null;
	}
	
	private final boolean populateMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
	{
		boolean parseOk = true;
		boolean chunkedMsg = false;
		
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.getChars("", 789/197));
			int protocol = sessionInfo.getProtocol();
			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);
			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
			
			// Raises the buffer's reference count because the message keeps it as its body.
			in.acquire();
			message.setBody(in);
			
			switch (protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
					chunkedMsg = sessionInfo.inChunkedMessage();
					message.setChunkedMsg(chunkedMsg);
					// A chunk continuation with no header bytes skips header decoding.
					if (chunkedMsg && sessionInfo.getHeaderLength() <= 0)
						break;
					message.decodeHeader(sessionInfo.getVHost(), message, sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
					// decodeHeader may change the protocol, and storing it back lets the next
					// decodable call act on the new code.
					sessionInfo.setProtocol(message.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
					// The client id is recorded only for code 3 and only when it is positive.
					if(message.getProtocol() == 3)
					{
						int clientId = message.getClientId();
						if (clientId > 0)
							sessionInfo.setClientId(clientId);
					}
					break;
				case 34:
				case 38:
				case 39:
					message.setType(2);
					break;
				case 40:
					message.setType(2);
					break;
			}
			
			// Marks the whole buffer as consumed, then resets the session's header state before
			// the next request.
			in.position(in.limit());
			sessionInfo.resetHeader();
		}
		catch (Exception ex)
		{
			// Any exception makes decode return NEED_DATA without writing a message.
			parseOk = false;
		}
		
		return parseOk;
	}
}
