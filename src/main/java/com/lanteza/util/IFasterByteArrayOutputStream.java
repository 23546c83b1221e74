/*
 * Base for output streams that, besides the byte methods, carry a protocol number and a WOWZ
 * session for the code writing into them. The static helpers take any OutputStream, so callers can
 * pass a plain stream without checking its type.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * The output stream a response is written to; it carries the client's protocol and WOWZ session
 * so that the writers can frame for them.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	/**
	 * Stays 0 until setProtocol is called.
	 */
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	public abstract int size();
	public abstract void reset();
	public abstract byte[] toByteArray();
	public abstract ByteBuffer toByteBuffer();
	public abstract List<ByteBuffer> getBuffers();
	public abstract void encrypt(IRTMPEncrypt rtmpEncrypt, boolean doEncrypt);
	/**
	 * Returns the number of bytes taken; FasterByteArrayOutputStream takes all len bytes and
	 * ignores the other arguments.
	 */
	public abstract int write(byte[] b, int off, int len, int offset, int contentType, int dts);

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWOWZSession()
	{
		return wowzSession;
	}

	public void setWOWZSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	/**
	 * For a stream of another class the getters give 0 or null and the setters do nothing.
	 */
	public static int getProtocol(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getProtocol() : 0;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getWOWZSession() : null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWOWZSession(wowzSession);
	}
}
