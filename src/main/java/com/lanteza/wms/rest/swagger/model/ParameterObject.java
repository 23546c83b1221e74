/*
 * Jackson model of one operation parameter. It extends DataType but keeps its own type and format
 * fields, and the overridden accessors read and write only those. The static PARAM_TYPE constants
 * are the intended values for paramType. Fields marked NON_NULL are omitted from the JSON while
 * they are null.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ParameterObject extends DataType
{
	public static String PARAM_TYPE_PATH = Utils.indexOf( "", 7 * 55 );
	public static String PARAM_TYPE_QUERY = Severity.getChars( 60 - -1, "" );
	public static String PARAM_TYPE_BODY = Severity.getChars( 21 * 35, "" );
	public static String PARAM_TYPE_HEADER = Utils.indexOf( "", 29 * 49 );
	public static String PARAM_TYPE_FORM = Severity.getChars( -58 - 56, "" );

	/**
	 * Hides any field of the same name in DataType; the overridden getType and setType use only
	 * this one.
	 */
	String type = null;
	
	String name = null;
	
	String paramType = null;
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	String description = null;
	
	/**
	 * Primitive booleans are never null, so required and allowMultiple are always serialized
	 * despite NON_NULL.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	boolean required = false;
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	boolean allowMultiple = false;
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	String format = null;
	
	public ParameterObject( String name )
	{
		// With one argument, the name also becomes the paramType.
		this( name, name );
	}
	
	public ParameterObject( String paramType, String name )
	{
		// paramType is passed to the DataType constructor and also kept in this class's own field.
		super( paramType );
		this.paramType = paramType;
		this.name = name;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public void setType( String type )
	{
		this.type = type;
	}

	@Override
	public String getFormat()
	{
		return format;
	}

	@Override
	public void setFormat( String format )
	{
		this.format = format;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
	
	public boolean isAllowMultiple() {
		return allowMultiple;
	}

	public void setAllowMultiple(boolean allowMultiple) {
		this.allowMultiple = allowMultiple;
	}

	
	
}
