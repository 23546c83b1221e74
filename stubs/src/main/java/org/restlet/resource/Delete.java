// Stand-in for the Restlet API: org.restlet.resource.Delete (marks the method of a ServerResource that answers DELETE calls)
package org.restlet.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Delete
{
	String value() default "";
}
