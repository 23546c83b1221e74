package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A list field read from repeated XML elements: their XPath, and the key that tells them apart
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSXMLList
{
	// Required: XPath selecting each list element.
	String xpath();

	// Relative XPath of the value that identifies one element among its siblings.
	String keyxpath() default "";

	String keyName() default "";
}
