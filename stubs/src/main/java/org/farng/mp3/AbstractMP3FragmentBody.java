// Stand-in for jid3lib's org.farng.mp3.AbstractMP3FragmentBody: called members only.
package org.farng.mp3;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of an ID3v2 frame: its fields by name (as jid3lib names them: "Text Encoding", "Text", "Description",
 * "MIME Type", "Picture Type", "Picture Data", "URL", ...) and a short description.
 */
public class AbstractMP3FragmentBody
{
	private Map<String, Object> objects = new LinkedHashMap<String, Object>();
	private String briefDescription = null;

	public void setObject(String name, Object value)
	{
		objects.put(name, value);
	}

	public Object getObject(String name)
	{
		return objects.get(name);
	}

	public String getBriefDescription()
	{
		return briefDescription;
	}

	public void setBriefDescription(String briefDescription)
	{
		this.briefDescription = briefDescription;
	}
}
