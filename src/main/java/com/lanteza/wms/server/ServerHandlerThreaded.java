/*
 * Wraps one ServerHandler as a MINA handler. sessionCreated, sessionOpened, sessionClosed,
 * exceptionCaught and messageSent call the matching ServerHandler method directly and pass on any
 * exception it throws. messageReceived and sessionIdle wrap the call in a Runnable and return once
 * the ThreadPool's execute returns. How pooled calls are ordered against each other and against
 * the direct calls depends on that ThreadPool.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.ThreadPool;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

// A host port handler that hands received messages and idle events of its ServerHandler to a
// thread pool, so the I/O threads don't wait on request handling; session events stay on the I/O thread.
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	/**
	 * Receives every event, either directly or from a pool task; only the constructor sets it.
	 */
	private ServerHandler serverHandler = null;
	private ThreadPool threadPool = null;

	public ServerHandlerThreaded(ServerHandler serverHandler, ThreadPool threadPool)
	{
		this.serverHandler = serverHandler;
		this.threadPool = threadPool;
	}

	public ServerHandler getServerHandler()
	{
		return this.serverHandler;
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		this.serverHandler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		this.serverHandler.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		this.serverHandler.sessionClosed(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		this.serverHandler.exceptionCaught(session, cause);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception
	{
		this.serverHandler.messageSent(session, message);
	}

	@Override
	public void messageReceived(final IoSession session, final Object message)
	{
		// run() declares no checked exceptions and there is no try block here, so anything the
		// delegate throws stays with the pool task and is never passed to exceptionCaught by this
		// code.
		this.threadPool.execute(new Runnable()
		{
			public void run()
			{
				serverHandler.messageReceived(session, message);
			}
		});
	}

	@Override
	public void sessionIdle(final IoSession session, final IdleStatus status)
	{
		this.threadPool.execute(new Runnable()
		{
			public void run()
			{
				serverHandler.sessionIdle(session, status);
			}
		});
	}
}
