package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Looks up users and their passwords (a password file, or a class of the user's). The
 * connection being checked is set before the lookup.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	/**
	 * Both lookups may read the client, RTP session or virtual host set below for the current
	 * connection.
	 */
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setClient(IClient client);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
