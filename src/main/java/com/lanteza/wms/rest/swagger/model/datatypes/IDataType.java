package com.lanteza.wms.rest.swagger.model.datatypes;

import java.util.List;

// A swagger data type: primitive, array (items) or model reference ($ref)
public interface IDataType
{
	String getType();

	/**
	 * For references, the name of the model referred to.
	 */
	String getRef();

	Class<?> getRefClass();

	String getDefaultValue();

	String getFormat();

	List<String> getEnumValues();

	String getMinimum();

	String getMaximum();

	IDataType getItems();

	boolean isUniqueItems();
}
