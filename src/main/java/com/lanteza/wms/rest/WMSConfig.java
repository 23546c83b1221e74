package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// The REST location, the verbs it answers and the XML file behind a configuration resource
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface WMSConfig
{
	// Path of the resource; {name} parts are path variables.
	String restLocation() default "";

	String restVerbs() default "";

	// The server configuration file the fields are read from and written to.
	String xmlFilename() default "";
}
