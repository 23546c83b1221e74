/*
 * Holds one application module entry (name, description, implementation class and position) that
 * XStream maps to XML through its aliases and Jackson maps to JSON through only the fields marked
 * with JsonProperty. Equality depends only on the class name, so ModulesConfig's contains, add and
 * remove treat two entries with the same class as one module. Sorting depends only on the order
 * field. getFilename builds the XML path from two string variables held by the ConfigBase
 * machinery.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename="Application.xml")
public class ModuleConfig  extends ConfigBase implements Comparable<ModuleConfig> {
	/**
	 * Kept in memory only: XStreamOmitField keeps it out of XML, and because JsonAutoDetect is
	 * NONE and it has no JsonProperty, it never appears in JSON either.
	 */
	@XStreamOmitField
	protected boolean removed;

	/**
	 * Sort key used by compareTo. ModulesConfig renumbers it 0, 1, 2, … after loading, so a module
	 * built with the three-argument constructor (order 99) sorts after the loaded ones while fewer
	 * than 100 are loaded.
	 */
	@XStreamAlias("Order")
	@JsonProperty("order")
	protected int order;
	
	/**
	 * The {modulename} placeholder matches keyName in ModulesConfig's WMSXMLList, so each xpath
	 * selects this module's element by its Name.
	 */
	@XStreamAlias("Name")
	@JsonProperty("name")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Name/text()")	
	protected String name;

	@XStreamAlias("Description")
	@JsonProperty("description")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Description/text()")	
	protected String description;

	/**
	 * Sole basis of equals; an entry whose className is null equals nothing, not even itself.
	 */
	@XStreamAlias("Class")
	@JsonProperty("class")
	@WMSXMLVariable(xpath="/Root/Application/Modules/Module[Name='{modulename}']/Class/text()")	
	protected String className;

	public ModuleConfig()
	{
		String fieldName = Severity.getChars((1014 / 157), "");
		addFieldForKeyMap(fieldName, "");		
	}

	public ModuleConfig(String name, String description, String className)
	{
		this.name = name;
		this.description = description;
		this.className = className;
		order = 99;		
		
		String moduleName = Utils.indexOf("", (640 / 200));
		addFieldForKeyMap(moduleName, "");		
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	/**
	 * When the trimmed file variable equals the looked-up comparison string, the path is the vhost
	 * directory plus a looked-up string plus the XML filename. Otherwise the trimmed file value is
	 * inserted before the XML filename. The trailing "" adds nothing.
	 */
	@Override
	public String getFilename() {
		String fullPathFile = "";
		
		String fileName = getStringVariable(Severity.getChars((106 + 48), ""));
		String vhostName = getStringVariable(Severity.getChars((43 * 29), ""));
		
		if (fileName.trim().equals(Utils.indexOf("", (-44 - 40)))) {
			fullPathFile = VHostsConfig.getVHostDir(vhostName) + Severity.getChars((72 + 115), "") + getXMLFilename();
		} else {
			fullPathFile = VHostsConfig.getVHostDir(vhostName) + Severity.getChars((561 / 90), "") + fileName.trim() + "" + getXMLFilename();
		}
		
		return fullPathFile;
	}

	/**
	 * The exact-class checks mean subclass instances never match. Another ModuleConfig is compared
	 * on className case-sensitively, while a String is compared to className ignoring case. A null
	 * className on either side leaves the result false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o.getClass() == ModuleConfig.class)
		{
			ModuleConfig m = (ModuleConfig)o;
			
			if (className != null && m.className != null)
				result = className.equals(m.className);
		}

		if (o.getClass() == String.class)
		{
			String cn = (String)o;
			
			if (className != null && cn != null)
				result = className.equalsIgnoreCase(cn);
		}

		return result;
	}
	
	/**
	 * Sorts ascending by order; for example, orders 2 and 0 give 1 here, so 0 comes first. Equal
	 * orders return 0, and Collections.sort is stable, so ties keep their list order. Comparing
	 * rather than subtracting avoids int overflow at extreme values.
	 */
	public int compareTo(ModuleConfig o) {
		if (order > o.order)
			return 1;
		else if (order < o.order)
			return -1;
		else
			return 0;
	}

}
