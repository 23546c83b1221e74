/*
 * Holds one transcoder definition: a name, a description, a property set and the class name that
 * LiveStreamTranscoderFactory loads with Class.forName.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem {

	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so getProperties returns null only after setProperties is
	 * given null.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * The constructor overwrites this empty default with the class name the factory loads.
	 */
	private String baseClass = "";

	public LiveStreamTranscoderItem(String name, String baseClass) {
		this.name = name;
		this.baseClass = baseClass;
	}
	
	@Override
	public String toString()
	{
		// Builds a single string from name, description and base class, each placed after its own
		// label.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.getChars("",-38-6));
		sb.append(JSON.getChars("",45*17)+name+Base64.lastIndexOf(-14-2,""));
		sb.append(Base64.lastIndexOf(61*5,"")+description+JSON.getChars("",45-28));
		sb.append(Base64.lastIndexOf(32-18,"")+baseClass+"");
		sb.append("");
		return sb.toString();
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
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	
	public String getBaseClass() {
		return baseClass;
	}
	
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
}
