package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A field read from a JSON-like name=value file, with its default
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSJSONVariable
{
	// Key of the value in the file; required.
	String name();

	// Says whether one of the default members applies when the key is absent.
	boolean hasDefault() default false;

	int defaultInt() default 0;

	boolean defaultBoolean() default false;

	String defaultString() default "";
}
