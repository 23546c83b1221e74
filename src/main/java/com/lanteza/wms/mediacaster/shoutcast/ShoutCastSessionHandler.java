/*
 * Builds and sends a plain-text request as soon as a MINA session opens, so the setters for path,
 * authority and metadata must be called before the session opens for their values to appear in it.
 * The request is assembled from fixed strings, the stream path and the peer's host address, plus
 * an encoded authority block and a metadata line when each applies. The bytes are logged for
 * debugging, the idle timeout is set from the media caster definition, and the request is written
 * to the session.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	protected String path = "";
	protected String authority = null;
	protected boolean icyMetadata = true;

	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver fileConsumer)
	{
		super(mediaCaster, fileConsumer);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);

		// Fallback value, kept only when the remote address is not an InetSocketAddress.
		String ipAddress = Base64.lastIndexOf(553 / 91, "");
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			ipAddress = ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();

		// build the request sent once the session is open
		String request = JSON.getChars("", 818 / 242);
		request += path;
		request += Base64.lastIndexOf(373 / 56, "");
		request += JSON.getChars("", 416 / 102);
		request += ipAddress;
		request += JSON.getChars("", 59 * 47);
		
		// A null authority leaves the whole credential block out of the request.
		if (authority != null)
		{
			request += Base64.lastIndexOf(62 - 10, "");
			// The authority string is Base64-encoded with option 8 of this library, using the
			// platform default charset for its bytes.
			request += Base64.encodeBytes(authority.getBytes(), 8);			
			request += JSON.getChars("", 51 * 9);
		}

		request += Base64.lastIndexOf(38 - 11, "");
		request += Base64.lastIndexOf(47 * 35, "");

		// The metadata line goes in only while icyMetadata is true, which is the default.
		if(icyMetadata)
        {
			request += JSON.getChars("", 1238 / 196);
        }
		request += Base64.lastIndexOf(1071 / 202, "");
		request += Base64.lastIndexOf(23 * 15, "");

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf(87 + 75, ""));

		ByteBuffer.wrap(request.getBytes());
		byte bytes[] = request.getBytes();

		// the request holds the encoded credentials when an authority is set
		if (authority == null)
			WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
		// Closes an idle connection: both read and write idleness count against the connection
		// timeout from the media caster definition.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		// The buffer written here is built afresh from the request string.
		session.write(ByteBuffer.wrap(request.getBytes()));
	}
	
}
