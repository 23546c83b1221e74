// Stand-in for the Restlet API: org.restlet.security.ChallengeAuthenticator (lets a call pass when its verifier accepts the credentials, else answers 401 with a challenge)
package org.restlet.security;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Unlike Restlet, this stub has no optional mode and, on valid credentials, neither flags the
 * client info as authenticated nor runs an enroler.
 */
public class ChallengeAuthenticator extends Filter
{
	private final ChallengeScheme scheme;
	private final String realm;
	private volatile Verifier verifier;

	public ChallengeAuthenticator(Context context, ChallengeScheme scheme, String realm)
	{
		super(context);
		this.scheme = scheme;
		this.realm = realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public Verifier getVerifier()
	{
		return verifier;
	}

	public void setVerifier(Verifier verifier)
	{
		this.verifier = verifier;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		boolean valid = request.getChallengeResponse() != null && request.getChallengeResponse().getScheme() == scheme
				&& verifier != null && verifier.verify(request, response) == Verifier.RESULT_VALID;
		if (valid)
			return CONTINUE;
		challenge(response);
		return STOP;
	}

	protected void challenge(Response response)
	{
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		response.getChallengeRequests().add(createChallengeRequest());
	}

	protected ChallengeRequest createChallengeRequest()
	{
		return new ChallengeRequest(scheme, realm);
	}
}
