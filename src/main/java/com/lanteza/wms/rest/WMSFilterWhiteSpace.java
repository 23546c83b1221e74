package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marks configuration classes whose string values are trimmed
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface WMSFilterWhiteSpace
{
}
