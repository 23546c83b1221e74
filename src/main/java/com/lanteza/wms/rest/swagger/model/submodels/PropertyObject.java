/*
 * Turns any IDataType into a model property by copying its type, reference, default, format, enum
 * values, bounds, items and uniqueness into this DataType.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

// A model property: its data type and a description
public class PropertyObject extends DataType
{
	/**
	 * Omitted from the JSON while null. The constructor never sets it, so it stays null until
	 * setDescription is called.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String description = null;

	public PropertyObject(IDataType dataType)
	{
		setType(dataType.getType());
		setRef(dataType.getRef());
		getRefClass(dataType.getRefClass());
		setDefaultValue(dataType.getDefaultValue());
		setFormat(dataType.getFormat());
		setEnumValues(dataType.getEnumValues());
		setMinimum(dataType.getMinimum());
		setMaximum(dataType.getMaximum());
		setItems(dataType.getItems());
		setUniqueItems(dataType.isUniqueItems());
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
