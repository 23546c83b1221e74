/*
 * One swagger model: an id fixed at construction, the names of its required properties, and its
 * properties by name in insertion order.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A model: its id, required property names and properties
public class ModelsObject
{
	private String id;
	private List<String> required = new ArrayList<String>();
	private Map<String, PropertyObject> properties = new LinkedHashMap<String, PropertyObject>();

	public ModelsObject(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public List<String> getRequired()
	{
		return required;
	}

	/**
	 * Adds without checking; a name added twice appears twice.
	 */
	public void addRequired(String name)
	{
		required.add(name);
	}

	public Map<String, PropertyObject> getProperties()
	{
		return properties;
	}

	/**
	 * A second property under the same name replaces the first but keeps its position.
	 */
	public void addProperty(String name, PropertyObject property)
	{
		properties.put(name, property);
	}
}
