/*
 * Number data type whose format is typically float or double; the default passes through
 * String.valueOf before storage, and toString appends the format.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

public class NumberType extends DataType
{
	public NumberType(String format)
	{
		this(format, null);
	}

	public NumberType(String format, String defValue)
	{
		super(NUMBER_TYPE, String.valueOf(defValue));
		this.format = format;
	}
	
	public String toString()
	{
		return super.toString() + Severity.getChars(49*47, "s gmqidr=(")+format;
	}
}
