package com.lanteza.wms.client;

import java.util.Date;

/**
 * Told when a connection counter accepts, rejects or lets go of a connection.
 */
public interface IConnectionNotify
{
	/**
	 * Every call carries the counter and holder involved, plus the counter's key date and value.
	 */
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, Date keyDate, long keyVal);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, int rejectReason, Date keyDate, long keyVal);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder holder, boolean success, Date keyDate, long keyVal);
}
