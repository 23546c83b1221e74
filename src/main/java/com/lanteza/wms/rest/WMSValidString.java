package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Length (-1: no limit) and pattern check of a string field
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSValidString
{
	// min and max count characters.
	int min() default -1;

	int max() default -1;

	String regexp() default "";
}
