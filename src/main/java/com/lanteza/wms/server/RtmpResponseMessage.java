/*
 * Builds one HTTP or RTMPT response for RtmpResponseEncoder: status code, header map, body stream
 * and the flags the encoder reads (sendHeader, sendBody, forcedContentLength, protocolStr). The
 * header map is created lazily by initDefaultHeaders, initHeadersHTTP or initHeadersMinimal.
 * Whichever runs first decides the starting headers, since each does nothing once the map exists.
 * setHeader, removeHeader, getHeaders and setContentType all go through initDefaultHeaders. The
 * body stream is created on first use, taken from the vhost when one is found, else a new
 * 10240-byte stream. Listeners are told when writing starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	// /////////////////////////////////////////////////////////////////////////
	// constants
	// /////////////////////////////////////////////////////////////////////////

	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";	
	public static final String DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7";	
	
	public static final int HTTP_STATUS_SUCCESS = 200;		// ok
	public static final int HTTP_STATUS_NOT_FOUND = 404;	// not found
	public static final int HTTP_STATUS_REDIRECT = 302;	// redirect
	// /////////////////////////////////////////////////////////////////////////
	// fields
	// /////////////////////////////////////////////////////////////////////////

	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Marks an explicit status, so isResponseValid is true even when no body was ever written.
	 */
	private boolean responseCodeSet = false;

	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	/**
	 * Guarded by synchronizing on the list itself in every method that touches it.
	 */
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;

	// HTTP fields
	private String protocolStr = Base64.lastIndexOf(-51 + 103, "");	
	private boolean addCRLF = false;
	/**
	 * -1 means not forced; any value of 0 or more replaces the body size in the encoder's length
	 * line.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;

	private String RTMPTHeaderServer = Base64.lastIndexOf(19 - -2, "");
	/**
	 * Default is the project name with spaces removed followed by the version; the constructor may
	 * replace it.
	 */
	private String HTTPHeaderServer = ReleaseInfo.getProject().replace(" ", "") + "" + ReleaseInfo.getVersion();

	// /////////////////////////////////////////////////////////////////////////
	// code
	// /////////////////////////////////////////////////////////////////////////
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
		// Non-null server-wide values replace the RTMPT and HTTP server header strings; without a
		// server instance the field defaults stay.
		IServer server = Server.getInstance();
		if (server != null)
		{
			String server_date = server.getRTMPTHeaderServer();
			if (server_date != null)
				RTMPTHeaderServer = server_date;
			
			server_date = server.getHTTPHeaderServer();
			if (server_date != null)
				HTTPHeaderServer = server_date;
		}
	}
	
	public int getHeaderSize()
	{
		int headerSize = 0;

		// Status line estimate: protocol string, space, code digits, space, status text and CR LF.
		// Example: an 8-character protocol with code 200 and a 2-character text gives 8+1+3+1+2+2
		// = 16.
		headerSize += (protocolStr.length() + 1 + (String.valueOf(responseCode)).length() + 1 + HTTPUtils.statusCodeToStr(responseCode).length() + 2);
		
		if(headers != null)
		{
			for (String key : headers.keySet())
			{
				// A null key adds nothing, and a null value adds only the key's length plus 2.
				if (key == null)
					continue;
				headerSize += key.length() + 2;

				String value = headers.get(key);
				if (value == null)
					continue;
				headerSize += value.length() + 2;
			}
		}
		
		// The length line is counted only when the body is sent and a stream exists; the final 4
		// is then added on top.
		if (sendBody && bodyStream != null)
		{
			headerSize += Base64.lastIndexOf(121 - 25, "").length() + (String.valueOf(bodyStream.size())).length() + 2;
		}

		headerSize += 4;

		return headerSize;
	}

	public void addResponseListener(IResponseListener listener)
	{
		synchronized (responseListeners)
		{
			responseListeners.add(listener);
		}
	}

	public void removeResponseListener(IResponseListener listener)
	{
		synchronized (responseListeners)
		{
			responseListeners.remove(listener);
		}
	}

	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> cloned = null;

		synchronized (responseListeners)
		{
			// Listeners are copied under the lock and called outside it, so a callback can add or
			// remove listeners without altering the list being iterated.
			cloned = new ArrayList<IResponseListener>(responseListeners);
		}

		for (IResponseListener listener : cloned)
		{
			listener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> cloned = null;

		synchronized (responseListeners)
		{
			cloned = new ArrayList<IResponseListener>(responseListeners);
		}

		for (IResponseListener listener : cloned)
		{
			listener.onResponseWriteStop(this);
		}
	}

	private final void initDefaultHeaders()
	{
		// Only the first call creates the map; later calls keep any headers already set or
		// removed.
		if(headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.getChars("", -53 - 48), "no-cache");
			headers.put(Base64.lastIndexOf(446 / 115, ""), "Keep-Alive");
			headers.put(JSON.getChars("", 693 / 200), RTMPTHeaderServer);
			headers.put(JSON.getChars("", 121 + 87), "application/x-fcs");
		}
	}
	
	public void initHeadersHTTP()
	{
		if(headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.lastIndexOf(746 / 225, ""), "no-cache");
			headers.put(JSON.getChars("", 31 * 59), "Keep-Alive");
			headers.put(JSON.getChars("", -16 - -14), HTTPHeaderServer);
			headers.put(Base64.lastIndexOf(107 + 68, ""), "text/html");
		}
	}
	
	public void initHeadersMinimal()
	{
		if(headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.lastIndexOf(1623 / 251, ""), HTTPHeaderServer);
		}
	}
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (bodyStream == null)
		{
			// Reached only through getOutputStream, so a response that never writes a body never
			// asks the vhost for a stream.
			VHost vhObj = (VHost) VHostSingleton.getInstance(vhostName);
			if (vhObj == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vhObj.getOutputStream();
		}

		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		initDefaultHeaders();
		headers.put(key, value);
	}

	public void removeHeader(String key)
	{
		initDefaultHeaders();
		headers.remove(key);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String contentType)
	{
		initDefaultHeaders();
		headers.put(Base64.lastIndexOf(51 - -54, ""), contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}

	public ByteBuffer getBody()
	{
		return (bodyStream == null ? null : bodyStream.toByteBuffer());
	}

	public List<ByteBuffer> getBodyList()
	{
		return (bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers());
	}

	/**
	 * Resets and drops the stream; the next getOutputStream creates or fetches a fresh one and
	 * getBody returns null until then.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return (bodyStream == null ? 0 : bodyStream.size());
	}

	public int getClientId()
	{
		return this.clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Reports the body stream size, or 0 without a stream; the encoder uses it to size buffers and
	 * totals.
	 */
	public int getContentLength()
	{
		return (bodyStream == null ? 0 : bodyStream.size());
	}

	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public void checkContentLength()
	{
		// On a mismatch, logs both values as an error and dumps the body bytes at info level when
		// a stream exists.
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(JSON.getChars("", -22 - 37) + getContentLength() + "" + getBodyLength());
			if (bodyStream != null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.lastIndexOf(13 * 35, "") + DebugUtils.formatBytes(bodyStream.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		// True only when protocolStr equals one fixed string; null gives false.
		return protocolStr.equals(Base64.lastIndexOf(47 - 15, ""));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	public String getRTMPTHeaderServer()
	{
		return RTMPTHeaderServer;
	}

	public void setRTMPTHeaderServer(String rTMPTHeaderServer)
	{
		RTMPTHeaderServer = rTMPTHeaderServer;
	}

	public String getHTTPHeaderServer()
	{
		return HTTPHeaderServer;
	}

	public void setHTTPHeaderServer(String hTTPHeaderServer)
	{
		HTTPHeaderServer = hTTPHeaderServer;
	}
}
