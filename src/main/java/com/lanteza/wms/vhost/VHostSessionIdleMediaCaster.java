/*
 * Idle check for a session that carries an IMediaCaster attribute. The caster's idle timeout is
 * compared with the time since the later of the session's last I/O and its last idle event. When
 * the timeout is reached, the idle count rises and sessionIdle fires down the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public void onIdle(long elapsedTime) {
		try {
			// If the attribute is missing, the calls below throw and the catch block logs it,
			// ending this tick.
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(JSON.getChars("", 3));

			long idleTimeout = mediaCaster.getIdleTimeout();
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A zero or negative timeout means the event never fires.
			if (idleTimeout > 0 && lastTime != 0 && (elapsedTime - lastTime) >= idleTimeout) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(JSON.getChars("", 5), e);
		}
	}

}
