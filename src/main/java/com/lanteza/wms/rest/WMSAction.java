package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// The REST location and verbs of an action resource
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface WMSAction
{
	// Path with {name} variables, filled from the request.
	String restLocation() default "";

	String restVerbs() default "";
}
