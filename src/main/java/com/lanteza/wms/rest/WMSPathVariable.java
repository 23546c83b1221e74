package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A field taken from a {variable} of the REST location (for the API documentation)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSPathVariable
{
	// Names the {variable} of the REST location.
	String name() default "";

	String description() default "";

	String values() default "";
}
