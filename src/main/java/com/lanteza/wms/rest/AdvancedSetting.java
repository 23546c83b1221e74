/*
 * Auto-detection is off, so Jackson reads and writes only the fields marked JsonProperty, under
 * the lower-case names. XStream uses the capitalised aliases.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// One advanced setting of a configuration: section, name, type and value, shown and changed through the REST API
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("AdvancedSetting")
public class AdvancedSetting
{
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	public boolean enabled;

	@JsonProperty("canRemove")
	@XStreamAlias("CanRemove")
	public boolean canRemove;

	@JsonProperty("name")
	@XStreamAlias("Name")
	public String name;

	@JsonProperty("value")
	@XStreamAlias("Value")
	public String value;

	@JsonProperty("defaultValue")
	@XStreamAlias("DefaultValue")
	public String defaultValue;

	@JsonProperty("type")
	@XStreamAlias("Type")
	public String type;

	@JsonProperty("sectionName")
	@XStreamAlias("SectionName")
	public String sectionName;

	@JsonProperty("section")
	@XStreamAlias("Section")
	public String section;

	@JsonProperty("documented")
	@XStreamAlias("Documented")
	public boolean documented;

	@Override
	public String toString()
	{
		// Prints section name, a slash, the name, an equals sign and the value, e.g.
		// "Tuning/bufferSize=100"; a null part prints as "null".
		return sectionName + "/" + name + "=" + value;
	}
}
