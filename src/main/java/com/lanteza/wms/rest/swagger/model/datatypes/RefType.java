package com.lanteza.wms.rest.swagger.model.datatypes;

// A reference to another model, by its name; the model's class is kept for generating it
public class RefType extends DataType
{
	/**
	 * Both the model name and its class are passed on to DataType.
	 */
	public RefType(String ref, Class<?> refClass)
	{
		super(ref, refClass);
	}
}
