/*
 * Gathers the declared fields of a class and its ancestors, ordered root-first. The class's own
 * fields go in first; each superclass met while walking upward is inserted at the front, so
 * ancestors precede descendants.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ClassUtils
{

	public static List<Field> getFields(Class<?> clazz)
	{
		Class<?> clazzLoop = clazz;
		List<Field> fields = new LinkedList<Field>();
		fields.addAll(Arrays.asList(clazzLoop.getDeclaredFields()));
		clazzLoop = clazzLoop.getSuperclass();
		while (clazzLoop != null)
		{
			// add root class attributes first
			fields.addAll(0, Arrays.asList(clazzLoop.getDeclaredFields()));
			// The matching superclass's fields were already added above, so the walk ends after
			// including it; otherwise it continues until getSuperclass returns null.
			if(clazzLoop.getSimpleName().equals(Utils.indexOf("Uxv\u007fs|^|mz", 48+6)) || clazzLoop.getSimpleName().equals(Severity.getChars(29*29, "\b)?%\" \r1\"7")))
				break;
				
			clazzLoop = clazzLoop.getSuperclass();
		}

		return fields;
	}
	
}
