/*
 * A swagger string data type carrying the given default value.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class StringType extends DataType
{
	public StringType(String defValue)
	{
		super(STRING_TYPE, defValue);
	}
}
