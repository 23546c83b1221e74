/*
 * Idle check that resolves its timeout the same way as the RTSP checker. It reads the RTSP session
 * id from the session's RtmpSessionInfo attribute and asks the vhost RTP context for that RTP
 * session. It caches the RTP session's idle frequency once a non-negative value is seen, and
 * otherwise uses the vhost RTP idle frequency. When the gap since the later of last I/O and last
 * idle event reaches the timeout, the idle count goes up and sessionIdle fires through the filter
 * chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify {
	public long lastIdleTime = -1;
	/**
	 * Stays -1 while the RTP session cannot be found, so the lookup repeats on later ticks.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long elapsedTime) {
		try {
			if (sessionHolder.vhost != null) {

				if (sessionIdleTimeout < 0) {
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(JSON.getChars("", 185));
					if (sessionInfo != null) {
						String rtspSessionId = sessionInfo.getRTSPSessionId();
						if (rtspSessionId != null) {
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
							if (rtpSession != null) {
								int tempIdleTimeout = rtpSession.getIdleFrequency();
								if (tempIdleTimeout >= 0) {
									sessionIdleTimeout = tempIdleTimeout;
								}
							}
						}
					}
				}

				// Example: a vhost frequency of 30000 and a cached session value of 15000 give
				// 15000; a cached 0 or an unresolved -1 keeps 30000.
				long idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				if (sessionIdleTimeout > 0)
					idleTimeout = sessionIdleTimeout;

				long idleLastPingTime = sessionHolder.session.getLastIoTime();
				long lastTime = Math.max(idleLastPingTime, sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

				// With a timeout of 15000 and lastTime 40000, the event fires at elapsedTime 55000
				// or later; a timeout of zero or less never fires.
				if (idleTimeout > 0 && lastTime != 0 && (elapsedTime - lastTime) >= idleTimeout) {
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.lastIndexOf(1739, ""), e);
		}
	}

}
