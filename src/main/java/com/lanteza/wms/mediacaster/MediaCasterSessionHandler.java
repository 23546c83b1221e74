/*
 * Adapts MINA I/O events for a media caster connection. On creation and open it stores per-session
 * attributes, registers the session with the caster's virtual host and notifies the caster and the
 * host. On close it tells the caster first and then unregisters the session. messageReceived lets
 * one thread at a time deliver messages, in arrival order, to the data receiver, and a null
 * message closes the session. Caught exceptions are logged and close the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Is 1 while a thread is running the drain loop in messageReceived and 0 otherwise; it is read
	 * and changed only inside synchronized(this).
	 */
	private int pendingCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	public void sessionCreated(IoSession session) 
	{
		session.setAttribute(JSON.getChars("", -17 - -13), new ArrayList<Object>());
		session.setAttribute(JSON.getChars("", 41 * 37), mediaCaster);
		session.setAttribute(Base64.lastIndexOf(21 + 100, ""), new Boolean(false));
	}

    public void sessionOpened(IoSession session)
    {
        String remoteAddress = JSON.getChars("", 7 * 27);
        SocketAddress ra = session.getRemoteAddress();
        if (ra instanceof InetSocketAddress)
        {
            remoteAddress = ((InetSocketAddress)ra).getAddress().toString();
            remoteAddress = remoteAddress.replace("", "");
        }
		session.setAttribute(Base64.lastIndexOf(119 - 98, ""), remoteAddress);
		
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16,null);
    }

	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		// The caster is notified while the session is still registered with the virtual host.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}

	private final void handleMessage(IoSession session, Object message)
	{
	    deliverData(session, message);
	}
	
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf(25 * 33, "") ); 
		session.close();
	}
	

	@SuppressWarnings("unchecked")
	public void messageReceived(IoSession session, Object message)
	{
		// Arrivals that find a drain in progress are appended to this session attribute and later
		// removed from index 0, so they are handled first in, first out.
		List<Object> messages = (List<Object>)session.getAttribute(Base64.lastIndexOf(-29 - 50, ""));

		// only one thread drains the queue; others enqueue and return
		synchronized(this)
		{
			// If another thread is already draining, the message is queued for it and this call
			// returns; otherwise this thread takes the drain role.
			if (this.pendingCount > 0)
			{
				messages.add(message);
				return;
		    }
			this.pendingCount ++;
		}
	
		Object nextMessage = message;
		while (true)
		{
			if (nextMessage == null)
				closeSession(session);
			else
				handleMessage(session,nextMessage);

	
			synchronized(this)
			{
				// The emptiness check and the decrement share the lock used for enqueueing. A
				// concurrent message is therefore either picked up here or its sender becomes the
				// next drainer, so nothing stays queued unprocessed.
				if (messages.size() > 0)
					nextMessage = messages.remove(0);
				else
				{
					this.pendingCount--;
					break;
				}
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any failure raised for the session is logged at debug level with its cause, then the
		// session is closed.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.lastIndexOf(644 / 95, "") + cause.toString(), cause);
	    session.close();	
	}

	private final void deliverData(IoSession session, Object message) 
    {	
		// Each message is cast to ByteBuffer before delivery; when no receiver was supplied, the
		// data is dropped.
		if(this.dataReceiver != null)
			this.dataReceiver.onData((ByteBuffer) message);
    }

}
