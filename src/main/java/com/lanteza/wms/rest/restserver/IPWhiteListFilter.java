package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPWhiteListFilter extends Filter
{
	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();

	public IPWhiteListFilter(Context context)
	{
		super(context);
	}

	protected int beforeHandle(Request request, Response response)
	{
		// Starting at STOP means a request is refused unless some entry allows it.
		int authResult = Filter.STOP;

		String remoteAddress = request.getClientInfo().getAddress();

		for (String allowedAddress : getAllowedAddresses())
		{
			if (allowedAddress.equals(""))
				authResult = Filter.CONTINUE;

			if (remoteAddress.equals(allowedAddress))
				authResult = Filter.CONTINUE;
			else if (allowedAddress.contains(""))
			{
				String[] allowedAddressBits = allowedAddress.split(Utils.indexOf("", 951 / 218));
				String[] remoteAddressBits = remoteAddress.split(Utils.indexOf("", -6 - -39));

				// only addresses with the same number of segments can match
				if (allowedAddressBits.length != remoteAddressBits.length)
					continue;

				boolean allowAddress = true;

				for (int i = 0; i < allowedAddressBits.length; i++)
				{
					// Segments equal to the skip literal are ignored. For example, an entry of
					// four segments with the second skipped admits any four-segment address that
					// equals it in the other three.
					if (!allowedAddressBits[i].equals(""))
						allowAddress &= allowedAddressBits[i].equals(remoteAddressBits[i]);
				}

				if (allowAddress)
					authResult = Filter.CONTINUE;
			}

			if (authResult == Filter.CONTINUE)
				break;
		}

		// construct error response
		if (authResult == Filter.STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.indexOf("", 989 / 165) + remoteAddress + Severity.getChars(15 * 51, ""));

			ConfigBase.logError(Severity.getChars(1231 / 234, "") + request.getMethod().toString() + Utils.indexOf("", 620 / 164) + remoteAddress + Severity.getChars(105 + 73, "") + request.getResourceRef().toString());
		}

		return authResult;
	}

	/**
	 * Returns the live set, so callers edit the allow list through it while requests are being
	 * filtered.
	 */
	public Set<String> getAllowedAddresses()
	{
		return allowedAddresses;
	}
}
