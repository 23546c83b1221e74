/*
 * Integer data type whose format is typically FORMAT_INT32 or FORMAT_INT64; the one-argument
 * constructor passes a null default, and toString appends the format.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Utils;

public class IntegerType extends DataType
{
	public IntegerType(String format)
	{
		this(format, null);
	}

	public IntegerType(String format, String defValue)
	{
		super(INTEGER_TYPE, defValue);
		this.format = format;
	}
	
	public String toString()
	{
		return super.toString() + Utils.indexOf("=2u{g{vl#:", 91+54)+format;
	}
}
