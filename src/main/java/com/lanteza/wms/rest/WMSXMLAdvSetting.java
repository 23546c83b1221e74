package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// A field shown as an advanced setting: its section, name, default, and whether it is hidden
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface WMSXMLAdvSetting
{
	String sectionName() default "";

	// Required key of the setting.
	String name();

	boolean hasDefault() default false;

	int defaultInt() default 0;

	boolean defaultBoolean() default false;

	String defaultString() default "";

	// hidden and documented are separate flags: by their defaults a setting is shown and
	// documented.
	boolean hidden() default false;

	boolean documented() default true;

	long defaultLong() default 0;
}
