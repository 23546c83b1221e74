// Stand-in for the Restlet API: org.restlet.data.ChallengeRequest (a WWW-Authenticate challenge)
package org.restlet.data;

public class ChallengeRequest extends ChallengeMessage
{
	public ChallengeRequest(ChallengeScheme scheme, String realm)
	{
		this.scheme = scheme;
		params.put("realm", realm);
	}

	private ChallengeRequest()
	{
	}

	public static ChallengeRequest parse(String header)
	{
		ChallengeRequest cr = new ChallengeRequest();
		cr.parseHeader(header);
		return cr.scheme == null ? null : cr;
	}

	public String getServerNonce()
	{
		return params.get("nonce");
	}

	public String toHeader()
	{
		return format("stale", "algorithm");
	}
}
