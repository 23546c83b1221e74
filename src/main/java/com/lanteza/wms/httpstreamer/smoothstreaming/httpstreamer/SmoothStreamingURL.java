package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

/*
 * Splits a Smooth Streaming request path "[/]app[/appInstance]/streamName[/Manifest | /QualityLevels(..)/Fragments(..)][?query]"
 * into its application, application instance, stream name and query. With hasSmoothSuffix the trailing Manifest,
 * QualityLevels(..), Fragments(..), FragmentInfo(..) or KeyFrames(..) parts are not part of the stream name.
 * Two parts are application and stream name; an absent application instance is null (the default instance).
 */
public class SmoothStreamingURL
{
	/**
	 * Compared case-insensitively with the start of each path part. The first match ends the
	 * stream name, so anything after it is dropped as well.
	 */
	private static final String[] SUFFIXSTARTS = {"manifest", "qualitylevels(", "fragments(", "fragmentinfo(", "keyframes("};

	private String appName = null;
	private String appInstanceName = null;
	private String streamName = "";
	private String queryStr = "";

	public SmoothStreamingURL(String url, boolean hasSmoothSuffix)
	{
		decode(url, hasSmoothSuffix);
	}

	private void decode(String path, boolean hasSmoothSuffix)
	{
		// With a null path the application and instance stay null, and the stream name and query
		// stay empty.
		if (path == null)
			return;

		// The query is cut off before splitting so that a '/' inside it never makes a part. For
		// example, "live/cam?x=a/b" keeps the query "x=a/b".
		int qPos = path.indexOf('?');
		if (qPos >= 0)
		{
			queryStr = path.substring(qPos + 1);
			path = path.substring(0, qPos);
		}

		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			part = part.trim();
			// Empty parts from leading, trailing or doubled slashes are skipped.
			if (part.length() == 0)
				continue;
			if (hasSmoothSuffix && isSmoothSuffix(part))
				break;
			parts.add(part);
		}

		int qty = parts.size();
		// A single part is the stream name alone, and the application stays null.
		if (qty == 1)
			streamName = parts.get(0);
		else if (qty == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (qty > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuffer name = new StringBuffer();
			// Every part from the third on is joined back with '/'. For example,
			// "live/inst/a/b.mp4" gives app "live", instance "inst" and stream "a/b.mp4".
			for (int i = 2; i < qty; i++)
			{
				if (name.length() > 0)
					name.append('/');
				name.append(parts.get(i));
			}
			streamName = name.toString();
		}
	}

	private static boolean isSmoothSuffix(String part)
	{
		String lower = part.toLowerCase();
		for (String start : SUFFIXSTARTS)
		{
			if (lower.startsWith(start))
				return true;
		}
		return false;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
