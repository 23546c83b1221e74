package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// The XPath of the XML element a field is read from and written to
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSXMLVariable
{
	String xpath();

	// Whether the element may be deleted from the XML file.
	boolean canRemove() default false;
}
