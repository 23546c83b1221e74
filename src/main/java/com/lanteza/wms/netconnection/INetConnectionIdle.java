package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Told when an outgoing connection's session opens, goes idle and closes.
 */
public interface INetConnectionIdle
{
	/**
	 * Each method gets the MINA session along with the connection it belongs to.
	 */
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
