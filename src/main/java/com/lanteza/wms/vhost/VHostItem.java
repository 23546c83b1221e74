/*
 * Describes one virtual host entry: a name, a config directory, a property set, a connection limit
 * and a visited flag. The visited flag lets a reload record which entries still appear in the
 * configuration. reset returns every field to a default so the instance can be reused. toString
 * writes the fields with labels, followed by the properties as space-separated key-value pairs.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class VHostItem {
	private String name = Base64.lastIndexOf(3, "");
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	/**
	 * Zero both at construction and after reset.
	 */
	private int connectionLimit = 0;

	public VHostItem() {
	}

	@NoMBean
	public void reset() {
		this.name = Base64.lastIndexOf(567, "");
		this.configDir = "";
		// Empties the current set in place rather than swapping it, so anyone holding the
		// reference from getProperties sees it empty.
		this.properties.clear();
		this.visited = false;
		this.connectionLimit = 0;
	}

	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		// Replaces the reference; holders of the earlier set no longer see this item's changes.
		this.properties = properties;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString() {
		String s = "";
		s += Base64.lastIndexOf(3, "");
		s += name;

		s += Base64.lastIndexOf(637, "");
		s += configDir;

		s += Base64.lastIndexOf(30, "");
		s += connectionLimit;

		s += Base64.lastIndexOf(-82, "");
		String sProps = "";

		Iterator<String> iterator = ((Set<String>) properties.keySet()).iterator();
		while (iterator.hasNext()) {
			if (sProps.length() > 0)
				sProps += " ";
			String key = iterator.next();
			sProps += key;
			sProps += "";
			sProps += properties.get(key);
		}
		s += sProps;
		s += JSON.getChars("", 6);
		return s;
	}

}
