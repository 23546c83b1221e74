package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.security.User;
import org.restlet.security.Verifier;

// HTTP Basic: the name and password sent must be those of a REST user; the user then goes with the call
public class HTTPVerifierWowzaBasic implements Verifier
{
	/**
	 * Checks HTTP Basic credentials against the configured REST users.
	 */
	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		// MISSING, not INVALID, when nothing was sent, so the client is challenged for
		// credentials.
		if (cr == null || cr.getIdentifier() == null)
			return RESULT_MISSING;
		UserConfig user = UsersConfig.getUser(cr.getIdentifier());
		// Unknown user, no stored password, no secret or a different password all give INVALID;
		// user is null-checked before it is read.
		if (user == null || user.getPrivatePassword() == null || cr.getSecret() == null || !user.getPrivatePassword().equals(new String(cr.getSecret())))
			return RESULT_INVALID;
		// The client is recorded under the stored user's name, not the identifier that was sent.
		request.getClientInfo().setUser(new User(user.getName()));
		return RESULT_VALID;
	}
}
