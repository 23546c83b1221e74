/*
 * Idle check for an RTMP client. The client's idle frequency is compared with the time since the
 * later of the session's last I/O and its last idle event. When it is reached, the client's own
 * doIdle runs instead of a filter-chain event; exceptions are logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long elapsedTime) {
		try {
			long idleTimeout = sessionHolder.client.getIdleFrequency();

			long idleLastPingTime = sessionHolder.session.getLastIoTime();
			long lastTime = Math.max(idleLastPingTime, sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A zero or negative frequency turns the check off; a lastTime of zero means nothing
			// has been recorded yet.
			if (idleTimeout > 0 && lastTime != 0 && (elapsedTime - lastTime) >= idleTimeout) {
				sessionHolder.client.doIdle();
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.lastIndexOf(567, ""), e);
		}
	}

}
