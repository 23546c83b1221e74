/*
 * Checks an HTTP Digest reply against the password of the named REST user. Replies without a
 * nonce, URI or response, or with a nonce the authenticator rejects, fail first. The expected hash
 * is then recomputed with MD5DigestUtils from the request method, URI, name, password, realm,
 * nonce and the qop, cnonce and nc parameters, and compared with the one sent. On a match the
 * user's name is set on the request's client info.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.security.User;
import org.restlet.security.Verifier;

// HTTP Digest (RFC 2617, MD5): the response hash must be the one the REST user's password gives, on a nonce the authenticator made
public class HTTPVerifierWowzaDigest implements Verifier
{
	private final DigestAuthenticator digestAuthenticator;
	private final Verifier wrappedVerifier;
	private final String wrappedAlgorithm;

	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, Verifier wrappedVerifier, String wrappedAlgorithm)
	{
		this.digestAuthenticator = digestAuthenticator;
		this.wrappedVerifier = wrappedVerifier;
		this.wrappedAlgorithm = wrappedAlgorithm;
	}

	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		// No challenge or no user name counts as credentials not given (RESULT_MISSING), unlike
		// wrong ones (RESULT_INVALID).
		if (cr == null || cr.getIdentifier() == null)
			return RESULT_MISSING;
		String nonce = cr.getServerNonce();
		String uri = cr.getDigestRef();
		String sent = cr.getParameter("response");
		if (nonce == null || uri == null || sent == null || !digestAuthenticator.isNonceValid(nonce))
			return RESULT_INVALID;
		UserConfig user = UsersConfig.getUser(cr.getIdentifier());
		if (user == null || user.getPrivatePassword() == null)
			return RESULT_INVALID;
		// qop, cnonce and nc are passed exactly as the client sent them, null when absent.
		String expected = MD5DigestUtils.generateAuth(request.getMethod().getName(), uri, cr.getIdentifier(), user.getPrivatePassword(), digestAuthenticator.getRealm(), nonce, cr.getParameter("qop"), cr.getParameter("cnonce"), cr.getParameter("nc"));
		// The match is an exact, case-sensitive string comparison.
		if (!expected.equals(sent))
			return RESULT_INVALID;
		request.getClientInfo().setUser(new User(user.getName()));
		return RESULT_VALID;
	}
}
