/*
 * Bean validation runs Validator for each annotated type. Validator lets a null object pass and
 * otherwise hands the verdict to the object's own isValid, passing the same context.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

// Bean-validation constraint of a configuration object: its own isValid checks its fields
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Constraint(validatedBy = ConfigBaseValid.Validator.class)
public @interface ConfigBaseValid
{
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	public static class Validator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
	{
		/**
		 * Nothing to set up; the check reads no annotation attributes.
		 */
		public void initialize(ConfigBaseValid constraint)
		{
		}

		/**
		 * Because null passes, this constraint alone never rejects a missing object.
		 */
		public boolean isValid(ConfigBase value, ConstraintValidatorContext context)
		{
			return value == null || value.isValid(context);
		}
	}
}
