/*
 * Holds one schema value that Jackson serializes: either a primitive or array type name in type,
 * or a model reference in ref together with the Java class it points to. The optional attributes
 * (default, format, enum, minimum, maximum, items) start null and are marked NON_NULL, so they are
 * left out of the JSON until set; refClass is JsonIgnore and never serialized. Subclasses choose
 * the type constant through a constructor and then fill format or items directly. toString prints
 * the reference when there is one, otherwise the type, each after a label prefix.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public abstract class DataType implements IDataType
{
	//  A DataType can be of the following forms: 
	//    type:       <primitive>  which is one of string, number, integer, boolean, date or file
	//             |  <void>   
	//    type:       array  accompanie by <items> 
	//    type:       contained entity reference or ref: <model_reference> to <ObjectModel> 
	
	@JsonIgnore
	private Class<?> refClass = null;

	/**
	 * The type-name constants are computed at class initialisation through Severity.getChars or
	 * Utils.indexOf; they are not final, so a reassignment changes what later constructors store
	 * in type.
	 */
	public static String STRING_TYPE = Severity.getChars(785/138, "vruagm");
	public static String BOOLEAN_TYPE = Severity.getChars(105 + 93, "$('%/*\"");
	public static String INTEGER_TYPE = Utils.indexOf("22);8%3", 59-(-32));
	public static String NUMBER_TYPE = Utils.indexOf("skr\"$0", -6 + 67);
	public static String REF_TYPE = Utils.indexOf("m8.*", 35*35);
	public static String VOID_TYPE = Severity.getChars(-11-9, ":\"'+");
	public static String MODEL_TYPE = Utils.indexOf("fcikc", 84 - 73);
	
	public static String ARRAY_TYPE = Severity.getChars(72+18, ";).<'");
	
	/**
	 * Literal format names that subclasses store in format next to the integer, number or string
	 * type.
	 */
	public final static String FORMAT_INT32 = "int32";
	public final static String FORMAT_INT64 = "int64";
	
	public final static String FORMAT_FLOAT = "float";
	public final static String FORMAT_DOUBLE = "double";
	
	public final static String FORMAT_BYTE = "byte";

	public final static String FORMAT_DATE = "date";	// FULL-DATE / RFC3339 
	public final static String FORMAT_DATETIME = "date-time";	// DATE-TIME / RFC3339 
	
	/**
	 * Leaves both type and ref null, so toString reports the type label followed by "null" until
	 * setType or setRef is called.
	 */
	public DataType()
	{
	}
	
	/**
	 * Sets only type; ref stays null, so toString takes the type branch.
	 */
	public DataType(String attrtiumbuteType)
	{
		type = attrtiumbuteType;
	}	

	/**
	 * Used by the numeric subclasses to pass their type constant together with an optional
	 * default.
	 */
	public DataType(String attributeType,String defValue)
	{
		type = attributeType;
		defaultValue = defValue;
	}

	/**
	 * Reference form: type stays null and is dropped by NON_NULL, so the JSON carries "$ref" but
	 * no "type".
	 */
	public DataType(String ref,Class<?> refClass)
	{
		this.ref = ref;
		this.refClass = refClass;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String type = null;

	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * Serialized under the key "$ref" rather than the field name.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("$ref")
	protected String ref = null;

	public String getRef()
	{
		return ref;
	}
	
	public void setRef(String ref)
	{
		this.ref = ref;
	}
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String defaultValue = null;

	public String getDefaultValue()
	{
		return defaultValue;
	}
	
	public void setDefaultValue(String defValue)
	{
		defaultValue = defValue;
	}
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String format = null;

	public String getFormat()
	{
		return format;
	}
	
	public void setFormat(String format)
	{
		this.format = format;
	}
	
	// getters/setters for enum  - used with String types
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("enum")
	protected List<String> enumValues = null;

	public List<String> getEnumValues()
	{
		return enumValues;
	}
	
	public void setEnumValues(List<String> enumValues)
	{
		this.enumValues = enumValues;
	}
	
	// getters/setters for minimum/maximum  - used with numeric types 
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String minimum = null;

	public String getMinimum()
	{
		return minimum;
	}
	
	public void setMinimum(String minimum)
	{
		this.minimum = minimum;
	}	
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected String maximum = null;

	public String getMaximum()
	{
		return maximum;
	}
	
	public void setMaximum(String maximum)
	{
		this.maximum = maximum;
	}	

	
	/**
	 * Element description for array types; Jackson writes it as a nested object, so an array of
	 * arrays nests recursively.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected IDataType items = null;

	public IDataType getItems()
	{
		return items;
	}

	public void setItems(IDataType items)
	{
		this.items = items;
	}

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	protected boolean uniqueItems = false;

	public boolean isUniqueItems()
	{
		return uniqueItems;
	}

	public void setUniqueItems(boolean uniqueItems)
	{
		this.uniqueItems = uniqueItems;
	}

	public Class<?> getRefClass()
	{
		return refClass;
	}

	/**
	 * Replaces the refClass given to the reference constructor; the value is only read back
	 * through getRefClass() and never serialized.
	 */
	public void getRefClass(Class<?> refClass)
	{
		this.refClass = refClass;
	}
	
	public String toString()
	{
		// ref takes priority: an instance with both ref and type set prints only the reference.
		if(this.ref!=null)
		{
			return Severity.getChars(47-(-25), "l;/-vm") + this.ref;
		}
		return Utils.indexOf("r~xl0+", 1612/245) + this.type;
	}
}
