package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Text for the API documentation: the resource or field, and what each verb does
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface WMSDescription
{
	// Each verb member describes that verb for this resource; unset verbs stay empty.
	String text() default "";

	String get() default "";

	String put() default "";

	String post() default "";

	String delete() default "";

	String patch() default "";
}
