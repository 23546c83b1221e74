/*
 * Carries the parameters of a caption request: the query-parameter names for language and file
 * name, the raw language string, the requested file name and the parsed language ids.
 * parseTimedTextLanguageIDs splits a delimited list into ids. It replaces any entry equal to a
 * fixed token with the default locale's three-letter ISO language code.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> logClass = TimedTextRequest.class;
	private static final Object marker = Base64.lastIndexOf(1328 / 207, "");
	protected List<String> languageIDs = new ArrayList<String>();
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	/**
	 * The file name parameter starts as an empty string, while the file name itself starts as
	 * null. toString prints a null file name as empty.
	 */
	protected String filenameQueryParameter = "";
	protected String filename = null;

	public TimedTextRequest()
	{
	}

	public String getLanguageUrlRequestName()
	{
		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String queryParameter)
	{
		captionLanguageQueryParameter = queryParameter;
	}

	public String getLanguageRequestStr()
	{
		return captionLanguageStr;
	}

	public void setLanguageRequestStr(String languageId)
	{
		captionLanguageStr = languageId;
	}

	public void setFilenameQueryParam(String queryParameter)
	{
		filenameQueryParameter = queryParameter;
	}

	public String getFilenameQueryParameter()
	{
		return filenameQueryParameter;
	}

	public void setFilename(String file)
	{
		filename = file;
	}

	public String getFilename()
	{
		return filename;
	}

	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	/**
	 * A null list is ignored and the current one kept. A non-null list is stored by reference, so
	 * later changes made by the caller show up here.
	 */
	public void setLanguageIDs(List<String> languages)
	{
		if(languages != null)
			languageIDs = languages;
	}

	public static List<String> parseTimedTextLanguageIDs(String listIds)
	{
		ArrayList<String> list = new ArrayList<String>();

		try
		{
			// Null, empty or blank input gives an empty list. Every space is removed before
			// splitting, so ids cannot contain spaces, and padding around separators disappears.
			if(StringUtils.isEmpty(listIds) || StringUtils.isBlank(listIds))
				return list;

			listIds = listIds.replaceAll(" ", "");
			if(StringUtils.isEmpty(listIds) || StringUtils.isBlank(listIds))
				return list;

			String[] languageIds = listIds.split(JSON.getChars("", 49 * 41));
			for (int i = 0; i < languageIds.length; i++)
			{
				String lang = languageIds[i];
				String defaultLang = JSON.getChars("", 476 / 103);
				// For an English default locale, getISO3Language gives "eng". Other entries pass
				// through unchanged. String.split keeps empty entries between adjacent separators
				// but drops trailing ones.
				if (defaultLang.equals(lang))
					lang = Locale.getDefault().getISO3Language();
				list.add(lang);
			}
		}
		catch (Exception e)
		{}

		return list;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(843 / 146, ""), marker, languageIDs, filename == null ? "" : filename);
	}
}
