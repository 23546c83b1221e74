package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.lang.reflect.Field;

// A model property from a field: the field's swagger data type
public class SwaggerPropertyGenerator
{
	/**
	 * Returns null when the field has no swagger data type, so callers must skip such fields.
	 */
	public static PropertyObject getProperty(Field field, String swaggerType)
	{
		IDataType dataType = SwaggerDataTypeGenerator.getDataType(field, swaggerType);
		return dataType == null ? null : new PropertyObject(dataType);
	}
}
