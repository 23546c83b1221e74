package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A field kept as a <Property> (name, root path, default value) in the XML file
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSXMLProperty
{
	String name();

	// XPath of the element that holds the Properties block.
	String root() default "";

	// Value type as a name, "String" unless set.
	String type() default "String";

	String defaultValue() default "";
}
