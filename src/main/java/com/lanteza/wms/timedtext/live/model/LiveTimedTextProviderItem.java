/*
 * Holds one live timed-text provider definition: its name, type, ingest type, the provider class
 * name, a description, output types and a property set. LiveTimedTextUtils picks an item by its
 * ingest type. LiveTimedTextProviderFactory uses its base class name to instantiate the provider,
 * and uses its name when initialising it.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem {

	private static final Class<LiveTimedTextProviderItem> logClass = LiveTimedTextProviderItem.class;

	private String name = null;

	private String type = null;
	private String ingestType = null;

	private String description = "";
	private String baseClass = null;

	/**
	 * Starts empty and is replaced only by setOutputTypes with a non-empty array.
	 */
	private ArrayList<String> outputTypes = new ArrayList<>();

	/**
	 * Each item owns its own property set; setProperty, clearProperty and getProperty all go
	 * through it.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass) {
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
		this.baseClass = baseClass;
	}

	public String getBaseClass() {
		return this.baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperty(String key, String value) {
		this.properties.setProperty(key, value);
	}

	public void clearProperty(String key) {
		this.properties.remove(key);
	}

	public String getProperty(String key) {
		return this.properties.getPropertyStr(key);
	}

	public WMSProperties getProperties() {
		return this.properties;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A null or empty array leaves the current list as it is. Otherwise the list is replaced by a
	 * new one holding the array's entries in order, duplicates included.
	 */
	public void setOutputTypes(String[] types) {
		if (ArrayUtils.isEmpty(types)) {
			return;
		}
		this.outputTypes = new ArrayList<>();
		for (String type : types) {
			this.outputTypes.add(type);
		}
	}

	/**
	 * Returns the held list itself, so changes made by the caller show up in this item.
	 */
	public List<String> getOutputTypes() {
		return this.outputTypes;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIngestType() {
		return this.ingestType;
	}

	public void setIngestType(String ingestType) {
		this.ingestType = ingestType;
	}

	@Override
	public String toString() {
		return String.format(Base64.lastIndexOf(-48 - 51, ""),
				Base64.lastIndexOf(12 + 83, ""),
				this.name, this.type, this.ingestType, this.baseClass, StringUtils.toStringList(this.outputTypes),
				StringUtils.toStringList(this.properties));
	}
}
