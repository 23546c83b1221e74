/*
 * Idle check for an HTTP streaming session, timed by the idle frequency of the HTTPStreamer
 * adapter found in the session's RtmpSessionInfo attribute. The check is skipped when the vhost,
 * session, info or adapter is missing. When it passes, the session's idle count goes up and
 * sessionIdle fires through the filter chain; exceptions are logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify {
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long elapsedTime) {
		try {
			if (sessionHolder.vhost != null && sessionHolder.session != null) {
				RtmpSessionInfo connectionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(JSON.getChars("", 4));
				if (connectionInfo != null) {
					IHTTPStreamerAdapter httpStreamerAdapter = connectionInfo.getHTTPStreamerAdapter();
					if (httpStreamerAdapter != null) {
						long idleTimeout = httpStreamerAdapter.getIdleFrequency();
						long idleLastPingTime = sessionHolder.session.getLastIoTime();
						// Here lastTime only guards against zero, so I/O on the session does not
						// postpone the event. Example: frequency 5000 and a last idle event at
						// 20000 fire at elapsedTime 25000 even with I/O at 24000.
						long lastTime = Math.max(idleLastPingTime, sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
						long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

						// the elapsed interval is measured from the last idle event only
						if (idleTimeout > 0 && lastTime != 0 && (elapsedTime - lastIdleTime) >= idleTimeout) {
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.getChars("", 4), e);
		}
	}
}
