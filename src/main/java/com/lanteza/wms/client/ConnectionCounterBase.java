/*
 * Read-only view of a connection counter's figures: current, total, accepted and rejected counts,
 * and the moments of the last accept, reject, reject for a given reason, and disconnect. Each
 * moment comes in four forms: a long stamp, that stamp as a string, a Date, and that Date as a
 * string.
 */
package com.lanteza.wms.client;

import java.util.Date;

/**
 * The counts every connection counter keeps (ConnectionCounter, ConnectionCounterSimple,
 * LicenseCounter).
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();
	public abstract long getTotal();
	public abstract long getTotalAccepted();
	public abstract long getTotalRejected();
	public abstract long getLastConnectAcceptedStamp();
	public abstract String getLastConnectAcceptedStampString();
	public abstract Date getLastConnectAcceptedTime();
	public abstract String getLastConnectAcceptedTimeString();
	public abstract long getLastConnectRejectedStamp();
	public abstract String getLastConnectRejectedStampString();
	public abstract Date getLastConnectRejectedTime();
	public abstract String getLastConnectRejectedTimeString();
	/**
	 * The ByReason methods take a reject reason code and report only the last rejection with that
	 * code.
	 */
	public abstract long getLastConnectRejectedByReasonStamp(int rejectReason);
	public abstract String getLastConnectRejectedByReasonStampString(int rejectReason);
	public abstract Date getLastConnectRejectedByReasonTime(int rejectReason);
	public abstract String getLastConnectRejectedByReasonTimeString(int rejectReason);
	public abstract long getLastDisconnectStamp();
	public abstract String getLastDisconnectStampString();
	public abstract Date getLastDisconnectTime();
	public abstract String getLastDisconnectTimeString();
}
