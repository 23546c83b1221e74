// Stand-in for the Restlet API: org.restlet.data.ChallengeResponse (an Authorization header: Basic, or Digest with its response hash)
package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import org.restlet.Request;
import org.restlet.Response;

public class ChallengeResponse extends ChallengeMessage
{
	private String identifier;
	private char[] secret;
	private ChallengeRequest challengeRequest;
	private int nonceCount = 0;

	public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		this.scheme = scheme;
		this.identifier = identifier;
		this.secret = secret == null ? null : secret.toCharArray();
	}

	// the answer to a challenge the server sent; the digest is computed when the request is sent
	public ChallengeResponse(ChallengeRequest challengeRequest, Response response, String identifier, char[] secret)
	{
		this.scheme = challengeRequest.getScheme();
		this.challengeRequest = challengeRequest;
		this.identifier = identifier;
		this.secret = secret;
	}

	private ChallengeResponse()
	{
	}

	public static ChallengeResponse parse(String header)
	{
		ChallengeResponse cr = new ChallengeResponse();
		cr.parseHeader(header);
		if (cr.scheme == ChallengeScheme.HTTP_BASIC)
		{
			try
			{
				String decoded = new String(Base64.getDecoder().decode(cr.params.get("").trim()), StandardCharsets.UTF_8);
				int colon = decoded.indexOf(':');
				cr.identifier = colon < 0 ? decoded : decoded.substring(0, colon);
				cr.secret = colon < 0 ? new char[0] : decoded.substring(colon + 1).toCharArray();
			}
			catch (RuntimeException e)
			{
				return null;
			}
		}
		else if (cr.scheme == ChallengeScheme.HTTP_DIGEST)
			cr.identifier = cr.params.get("username");
		return cr.scheme == null ? null : cr;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	public String getServerNonce()
	{
		return params.get("nonce");
	}

	public String getDigestRef()
	{
		return params.get("uri");
	}

	// the Authorization header value for this request
	public String toHeader(Request request)
	{
		if (scheme == ChallengeScheme.HTTP_BASIC)
		{
			String pair = identifier + ":" + (secret == null ? "" : new String(secret));
			return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
		}
		if (challengeRequest == null)
			return null;
		String realm = challengeRequest.getRealm();
		String nonce = challengeRequest.getServerNonce();
		String qop = challengeRequest.getParameter("qop");
		String uri = request.getResourceRef().getPath();
		if (request.getResourceRef().getQuery() != null)
			uri += "?" + request.getResourceRef().getQuery();
		String ha1 = md5Hex(identifier + ":" + realm + ":" + new String(secret));
		String ha2 = md5Hex(request.getMethod().getName() + ":" + uri);
		params.clear();
		params.put("username", identifier);
		params.put("realm", realm);
		params.put("nonce", nonce);
		params.put("uri", uri);
		if (qop != null)
		{
			String nc = String.format("%08x", ++nonceCount);
			String cnonce = Long.toHexString(new SecureRandom().nextLong());
			params.put("qop", "auth");
			params.put("nc", nc);
			params.put("cnonce", cnonce);
			params.put("response", md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2));
		}
		else
			params.put("response", md5Hex(ha1 + ":" + nonce + ":" + ha2));
		if (challengeRequest.getParameter("opaque") != null)
			params.put("opaque", challengeRequest.getParameter("opaque"));
		return format("qop", "nc");
	}

	public static String md5Hex(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
