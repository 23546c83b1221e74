/*
 * Builds an outgoing RTSP-style request from a command, a target, a protocol, ordered headers and
 * an optional body, and turns it into bytes. Header values are kept in a map for lookup. A
 * separate list keeps the names in first-insertion order, and both toString and getMessage write
 * header lines in that order. getMessage changes the header set before it writes anything: it adds
 * a header holding the body length when content is set. It also adds a header built from
 * MediaStreamBase.p and the release version and build number when the header it checks for is
 * absent. clone copies the state into a new request with handled reset to false.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Value per header name; adding a name again overwrites its value here.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Header names in first-insertion order, without duplicates; addHeader keeps this list in step
	 * with the map.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.lastIndexOf(26 + 48, "");
	String target = "";
	String protocol = Base64.lastIndexOf(10 + 16, "");
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPRequest()
	{
		
	}
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		// The map and list are copied into new collections, but the content array itself is
		// shared, so changing its bytes affects both requests.
		RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		rtspRequest.headers.putAll(this.headers);
		rtspRequest.headerNames.addAll(this.headerNames);
		rtspRequest.content = this.content;
		rtspRequest.command = this.command;
		rtspRequest.target = this.target;
		rtspRequest.protocol = this.protocol;
		// handled always starts false on the copy, whatever the source holds.
		rtspRequest.handled = false;
		rtspRequest.authResponse = this.authResponse;
		rtspRequest.initialReq = this.initialReq;
		rtspRequest.trackId = this.trackId;
		return rtspRequest;
	}
	
	/**
	 * A repeated name keeps its original position and takes the new value; for example, adding A,
	 * then B, then A again gives order A, B with A's second value.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
		{
			headerNames.add(name);
		}
	}

	/**
	 * Names are added in the given map's key iteration order, which is unspecified for a HashMap.
	 */
	public void addHeaders(Map<String, String> headers)
	{
		Iterator<String> it = headers.keySet().iterator();
		while (it.hasNext())
		{
			String name = it.next();
			String value = headers.get(name);
			addHeader(name, value);
		}
	}

	public void setCSeq(int cseq)
	{
		// The number is stored as a decimal string; calling again replaces the value in place.
		addHeader(Base64.lastIndexOf(22 - -39, ""), cseq + "");
	}
	
	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// Encoded with the platform default charset.
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored upper-cased, so "describe" becomes "DESCRIBE"; a null argument throws
		// NullPointerException.
		this.command = command.toUpperCase();
	}
	
	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	@Override
	public String toString()
	{
		// Unlike getMessage, this adds no headers, includes no body and ends each line with "\n".
		StringBuffer msg = new StringBuffer();
		msg.append(command+" "+target+" "+protocol+"\n");
		Iterator<String> it = headerNames.iterator();
		while (it.hasNext())
		{
			String headerName = it.next();
			String value = headers.get(headerName);
			msg.append(headerName+Base64.lastIndexOf(461 / 100, "")+value+"\n");
		}
		return msg.toString();
	}
	
	/**
	 * Each call may add headers to this request. Repeated calls overwrite those values rather than
	 * duplicating them, because addHeader reuses the name. Returns null if an exception is caught
	 * and logged.
	 */
	public byte[] getMessage()
	{
		byte[] packet = null;
		
		try
		{
			if (content != null)
			{
				// The value is the body size in bytes, so a 10-byte body gives "10".
				addHeader(JSON.getChars("", -18 - 29), ""+content.length);
			}
			
			if (!containsHeader(JSON.getChars("", -45 - 16)))
			{
				addHeader(Base64.lastIndexOf(685 / 173, ""), Base64.lastIndexOf(21 - 1, "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.lastIndexOf(46 - -31, "")+ReleaseInfo.getBuildNumber()+"");
			}
			
			StringBuffer msg = new StringBuffer();
			msg.append(command+" "+target+" "+protocol+JSON.getChars("", 988 / 159));
			Iterator<String> it = headerNames.iterator();
			while (it.hasNext())
			{
				String headerName = it.next();
				String value = headers.get(headerName);
				msg.append(headerName+JSON.getChars("", -13 + 85)+value+JSON.getChars("", 622 / 201));
			}
			msg.append(JSON.getChars("", 496 / 124));
			
			// Header text is encoded with the platform default charset.
			byte[] headerPacket = msg.toString().getBytes();
			
			int contentLen = content==null?0:content.length;
			
			// The body follows the header bytes directly; for example, 120 header bytes and a
			// 10-byte body give a 130-byte packet with the body starting at offset 120.
			packet = new byte[headerPacket.length + contentLen];
			
			int pos = 0;
			System.arraycopy(headerPacket, 0, packet, pos, headerPacket.length);
			pos += headerPacket.length;
			
			if (content != null)
			{
				System.arraycopy(content, 0, packet, pos, content.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.getChars("", 63 * 35), e);
		}
		return packet;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
	
}
