/*
 * Idle tick for a session with an INetConnection attribute. It runs the connection's idle routine
 * when an idle handler is set and the idle frequency has passed since the last idle event. After
 * that, it always has the connection check its ping timeout and last idle ping; exceptions are
 * logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long elapsedTime) {
		try {
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(JSON.getChars("", 2301));

			// There is no positive-frequency guard here, so with a frequency of 0 doIdle runs on
			// each tick whose elapsedTime is at or after the last idle time.
			if (netConnection.getIdleHandler() != null && (elapsedTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= netConnection.getIdleFrequency())
				netConnection.doIdle();

			// These two checks run on every tick, whether or not doIdle ran.
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.lastIndexOf(-55, ""), e);
		}
	}

}
