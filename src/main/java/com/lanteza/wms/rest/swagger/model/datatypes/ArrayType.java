/*
 * Array data type: the base type is ARRAY_TYPE, the element type goes in items, and toString
 * appends the items' own description.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

public class ArrayType extends DataType
{
	public ArrayType(IDataType itemType)
	{
		super(ARRAY_TYPE);
		items = itemType;
	}
	
	public String toString()
	{
		return super.toString() + Severity.getChars(972/172, ")&n|lgx6-") + items.toString();
	}
}
