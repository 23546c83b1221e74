/*
 * Maps a Java reflection type to a Swagger data type. String, boolean, int, long, double and float
 * become scalar types, and the numeric ones get a format string. A parameterized List becomes an
 * array whose item type comes from recursing on its first type argument. Any other type becomes a
 * reference named by its simple name, with its class loaded when that is possible.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.ArrayType;
import com.lanteza.wms.rest.swagger.model.datatypes.BooleanType;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.model.datatypes.NumberType;
import com.lanteza.wms.rest.swagger.model.datatypes.RefType;
import com.lanteza.wms.rest.swagger.model.datatypes.StringType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class SwaggerDataTypeGenerator {

	/**
	 * Passes the generic type rather than getType so that a List field keeps its element type
	 * argument.
	 */
	public static IDataType getDataType(Field field, String swaggerType) {
		return getDataType(field.getGenericType(), swaggerType);
	}
	
	public static IDataType getDataType(Type type, String swaggerType) {
		DataType dataType = null;

		if (type.equals(String.class)) {
			dataType = new StringType(swaggerType);
		} else if (type.equals(boolean.class)) {
			dataType = new BooleanType(swaggerType);
		} else if (type.equals(int.class)) {
			dataType = new IntegerType(Severity.getChars(112 + 123, ""), swaggerType);
		} else if (type.equals(long.class)) {
			dataType = new IntegerType(Utils.indexOf("", 295 / 80), swaggerType);
		} else if (type.equals(double.class)) {
			dataType = new NumberType(Severity.getChars(57 * 19, ""), swaggerType);
		} else if (type.equals(float.class)) {
			dataType = new NumberType(Utils.indexOf("", -16 - 13), swaggerType);
		} else if (type instanceof ParameterizedTypeImpl) {
			ParameterizedType pt = (ParameterizedType) type;
			if (pt.getRawType().equals(List.class)) {
				Type modelType = pt.getActualTypeArguments()[0];
				dataType = new ArrayType(getDataType(modelType, null));
			}

		} else {
			
			// Removes a prefix from type.toString(), as long as the string from Severity.getChars,
			// to get the class name. The reference name is the text after the last dot, or the
			// whole name when it has no dot.
			String refName = type.toString().substring(Severity.getChars(56 + 47, "").length());
			int lastDot = refName.lastIndexOf('.');
			int firstChar = (lastDot >= 0) ? lastDot + 1 : 0;
			String refType = refName.substring(firstChar);

			Class<?> refClass = null;
			// A class that cannot be loaded leaves refClass null, and the RefType is still built
			// with just its name.
			try {
				refClass = Class.forName(refName);
			} catch (ClassNotFoundException e) {
			}

			dataType = new RefType(refType, refClass);

		}

		return dataType;
	}
	
}
