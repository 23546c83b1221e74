/*
 * A swagger boolean data type carrying the given default value.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class BooleanType extends DataType
{
	public BooleanType(String defValue)
	{
		super(BOOLEAN_TYPE, defValue);
	}
}
