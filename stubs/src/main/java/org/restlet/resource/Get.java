// Stand-in for the Restlet API: org.restlet.resource.Get (marks the method of a ServerResource that answers GET calls)
package org.restlet.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Get
{
	String value() default "";
}
