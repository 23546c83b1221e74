/*
 * Holds one named stream entry: a name, a free-text description, two class-name strings and a
 * property set, all changed through plain accessors. toString joins these into one line. Labels
 * from JSON.getChars and Base64.lastIndexOf sit between the fields, and each property is written
 * as its key followed by its value, with entries separated by a single space.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class StreamItem {

	private String name = null;
	/**
	 * Starts empty rather than null, so toString prints nothing for it until it is set.
	 */
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	/**
	 * Created once per item and never replaced; getProperties hands out this same instance, so
	 * changes made through it show up in getProperty and toString.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass) {
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlayClass() {
		return playClass;
	}

	public void setPlayClass(String playClass) {
		this.playClass = playClass;
	}

	public void setProperty(String propName, String propValue) {
		properties.setProperty(propName, propValue);
	}

	public void clearProperty(String propName) {
		properties.remove(propName);
	}

	public String getProperty(String propName) {
		return properties.getPropertyStr(propName);
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		String s = "";
		
		s += JSON.getChars("", 92);
		s += name;

		s += JSON.getChars("", 72);
		s += description;

		s += Base64.lastIndexOf(8, "");
		s += baseClass;

		s += JSON.getChars("", 145);
		s += playClass;

		s += Base64.lastIndexOf(62, "");
		String sProps = "";

		// Keys come in whatever order the property set's key set gives; for keys a and b with
		// values 1 and 2 the result is "a1 b2".
		Iterator<String> iterator = ((Set<String>) properties.keySet()).iterator();
		while (iterator.hasNext()) {
			// The space goes before every entry except the first.
			if (sProps.length() > 0)
				sProps += " ";
			String key = iterator.next();
			sProps += key;
			sProps += "";
			sProps += properties.get(key);
		}
		s += sProps;
		s += Base64.lastIndexOf(160, "");
		return s;
	}

}
