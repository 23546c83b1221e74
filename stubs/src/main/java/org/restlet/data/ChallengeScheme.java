// Stand-in for the Restlet API: org.restlet.data.ChallengeScheme (HTTP Basic and Digest)
package org.restlet.data;

public final class ChallengeScheme
{
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("Basic");
	public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("Digest");

	private final String technicalName;

	private ChallengeScheme(String technicalName)
	{
		this.technicalName = technicalName;
	}

	/**
	 * Only Basic and Digest are known here; Restlet defines more schemes, such as NTLM.
	 */
	public static ChallengeScheme valueOfTechnicalName(String name)
	{
		if (HTTP_BASIC.technicalName.equalsIgnoreCase(name))
			return HTTP_BASIC;
		if (HTTP_DIGEST.technicalName.equalsIgnoreCase(name))
			return HTTP_DIGEST;
		return null;
	}

	public String getTechnicalName()
	{
		return technicalName;
	}

	@Override
	public String toString()
	{
		return technicalName;
	}
}
