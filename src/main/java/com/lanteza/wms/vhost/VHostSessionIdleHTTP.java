/*
 * Idle check for an HTTP session. On each tick it compares the vhost keep-alive timeout with the
 * time since the later of the session's last I/O and its last idle event. Once that gap reaches
 * the timeout, it increases the idle count and fires sessionIdle down the filter chain; any
 * exception is logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long elapsedTime) {
		try {
			long idleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			long idleLastPingTime = sessionHolder.session.getLastIoTime();
			long lastTime = Math.max(idleLastPingTime, sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A timeout of zero or less turns the check off, and a lastTime of zero means nothing
			// is recorded yet. Example: timeout 30000 and lastTime 100000 fire at elapsedTime
			// 130000 but not at 129999.
			if (idleTimeout > 0 && lastTime != 0 && (elapsedTime - lastTime) >= idleTimeout) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(JSON.getChars("", 1653), e);
		}
	}
}
