// Stand-in for the Restlet API: org.restlet.ext.crypto.DigestAuthenticator (HTTP Digest: challenges carry a time-stamped nonce signed with the server key)
package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.restlet.Context;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;

public class DigestAuthenticator extends ChallengeAuthenticator
{
	// how long a nonce stays good
	private static final long NONCE_LIFESPAN_MS = 300000;

	private final String serverKey;

	public DigestAuthenticator(Context context, String realm, String serverKey)
	{
		super(context, ChallengeScheme.HTTP_DIGEST, realm);
		this.serverKey = serverKey;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	@Override
	protected ChallengeRequest createChallengeRequest()
	{
		ChallengeRequest cr = super.createChallengeRequest();
		cr.setParameter("qop", "auth");
		cr.setParameter("nonce", makeNonce(System.currentTimeMillis()));
		cr.setParameter("algorithm", "MD5");
		return cr;
	}

	// base64("time:md5(time:serverKey)")
	public String makeNonce(long time)
	{
		String s = time + ":" + ChallengeResponse.md5Hex(time + ":" + serverKey);
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	// a nonce this authenticator made, not older than its lifespan
	public boolean isNonceValid(String nonce)
	{
		try
		{
			String s = new String(Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8);
			long time = Long.parseLong(s.substring(0, s.indexOf(':')));
			return makeNonce(time).equals(nonce) && System.currentTimeMillis() - time <= NONCE_LIFESPAN_MS;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
}
