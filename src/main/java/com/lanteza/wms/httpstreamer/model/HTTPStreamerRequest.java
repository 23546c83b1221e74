/*
 * HTTP request whose Range header is parsed once at construction. A missing or unusable header
 * leaves the byte range null.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest extends HTTPRequest
{
	private HTTPStreamerByteRange byteRange = null;

	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
		byteRange = parseByteRange(getHeader("range"));
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	public HTTPStreamerByteRange getByteRange()
	{
		return byteRange;
	}

	public boolean isByteRangeRequest()
	{
		return byteRange != null;
	}

	/*
	 * Parses "bytes=start-end", "bytes=start-" (a length up to the end of any body) and "bytes=-suffixLen"
	 * (the suffix form gives a negative start).
	 * Several ranges are merged where they overlap or touch; the first range is kept otherwise.
	 */
	public static HTTPStreamerByteRange parseByteRange(String rangeStr)
	{
		if (rangeStr == null)
			return null;

		rangeStr = rangeStr.trim();
		int eqIdx = rangeStr.indexOf('=');
		// Only the "bytes" unit is accepted, in any case. Any other unit or a missing '=' means no
		// range.
		if (eqIdx < 0 || !rangeStr.substring(0, eqIdx).trim().equalsIgnoreCase("bytes"))
			return null;

		HTTPStreamerByteRange ret = null;
		String[] parts = rangeStr.substring(eqIdx + 1).split(",");
		for (int i = 0; i < parts.length; i++)
		{
			// A part that fails to parse is skipped; the whole header is not rejected.
			HTTPStreamerByteRange range = parseOneRange(parts[i].trim());
			if (range == null)
				continue;
			// The first valid part is the base. Later parts are offered to it only when both have
			// a real start, so suffix parts are never merged and a suffix base takes in nothing.
			if (ret == null)
				ret = range;
			else if (ret.getRangeStart() >= 0 && range.getRangeStart() >= 0)
				ret.testForOverlapAndExtend(range);
		}
		return ret;
	}

	private static HTTPStreamerByteRange parseOneRange(String part)
	{
		int dashIdx = part.indexOf('-');
		if (dashIdx < 0)
			return null;
		try
		{
			String startStr = part.substring(0, dashIdx).trim();
			String endStr = part.substring(dashIdx + 1).trim();
			HTTPStreamerByteRange range = new HTTPStreamerByteRange();
			if (startStr.length() == 0)
			{
				if (endStr.length() == 0)
					return null;
				range.setRangeStart(-1);
				// "-500" gives start -1 and length 500, meaning the last 500 bytes.
				range.setRangeLen(Long.parseLong(endStr));
			}
			else
			{
				long start = Long.parseLong(startStr);
				range.setRangeStart(start);
				if (endStr.length() > 0)
				{
					long end = Long.parseLong(endStr);
					if (end < start)
						return null;
					// The end is inclusive: "0-99" gives length 100.
					range.setRangeLen(end - start + 1);
				}
				else
					range.setRangeLen(Long.MAX_VALUE - start);
			}
			return range;
		}
		catch (NumberFormatException e)
		{
			// Non-numeric text drops only this part.
			return null;
		}
	}
}
