package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// The name a field is shown under
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSFieldName
{
	// Required: there is no default.
	String name();
}
