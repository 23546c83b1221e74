// Stand-in for the Restlet API: org.restlet.data.ClientInfo (address, agent, user and accepted media types of the caller)
package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.User;

public class ClientInfo
{
	private String address;
	private String agent;
	private User user;
	// accepted media types, best first
	private final List<MediaType> acceptedMediaTypes = new ArrayList<MediaType>();

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getAgent()
	{
		return agent;
	}

	public void setAgent(String agent)
	{
		this.agent = agent;
	}

	// "Name/Version (...)" -> Name
	public String getAgentName()
	{
		if (agent == null)
			return null;
		// Only the first token counts here; Restlet matches known agent patterns.
		String first = agent.trim().split("\\s+")[0];
		int slash = first.indexOf('/');
		return slash < 0 ? first : first.substring(0, slash);
	}

	public String getAgentVersion()
	{
		if (agent == null)
			return null;
		String first = agent.trim().split("\\s+")[0];
		int slash = first.indexOf('/');
		return slash < 0 ? null : first.substring(slash + 1);
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public List<MediaType> getAcceptedMediaTypes()
	{
		return acceptedMediaTypes;
	}

	// an Accept header value, entries ordered by their q value
	public void setAccept(String accept)
	{
		acceptedMediaTypes.clear();
		if (accept == null)
			return;
		List<double[]> order = new ArrayList<double[]>();
		List<MediaType> types = new ArrayList<MediaType>();
		for (String entry : accept.split(","))
		{
			if (entry.trim().isEmpty())
				continue;
			double q = 1.0;
			for (String p : entry.split(";"))
			{
				p = p.trim();
				if (p.startsWith("q="))
				{
					try
					{
						q = Double.parseDouble(p.substring(2));
					}
					catch (NumberFormatException e)
					{
						q = 0;
					}
				}
			}
			order.add(new double[] {q, types.size()});
			types.add(MediaType.valueOf(entry));
		}
		order.sort((a, b) -> a[0] != b[0] ? Double.compare(b[0], a[0]) : Double.compare(a[1], b[1]));
		for (double[] o : order)
		{
			// Entries with q=0 are dropped and their weights lost; Restlet keeps each as a
			// weighted Preference.
			if (o[0] > 0)
				acceptedMediaTypes.add(types.get((int)o[1]));
		}
	}

	// the first of the supported types that the caller accepts, taking the caller's order; all accepted when it sent no Accept
	public MediaType getPreferredMediaType(List<MediaType> supported)
	{
		List<MediaType> accepted = acceptedMediaTypes.isEmpty() ? List.of(MediaType.ALL) : acceptedMediaTypes;
		for (MediaType acc : accepted)
		{
			for (MediaType mt : supported)
			{
				if (acc.includes(mt))
					return mt;
			}
		}
		return null;
	}
}
