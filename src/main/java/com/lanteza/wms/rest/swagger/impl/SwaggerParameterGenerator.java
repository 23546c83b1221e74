/*
 * Builds Swagger parameters for a resource: a body parameter that points to a model by class name,
 * and path parameters taken from the variables in a path template. For each path variable,
 * parsePath finds the field whose WMSPathVariable name, or else whose Java name, matches. The
 * field's type and format come from SwaggerDataTypeGenerator. Enum values come from the
 * annotation, or from operation method names found on the class or on a companion class derived
 * from its name. Some variable names also get a fixed default value.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.utils.ClassUtils;
import com.lanteza.wms.rest.swagger.utils.PathUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles all the parameters from a resource class except for a predefined body value. The predefined body value is handled by the parse method.<br/><br/>
 *
 */
public class SwaggerParameterGenerator {

    /**
     * Creates a default swagger parameter for a body param.
     * @param paramType Param type. Should be ParameterObject.PARAM_TYPE_BODY
     * @param clazz Class to get the swagger model from.
     * @return the created parameter
     */
    public static ParameterObject parse(String paramType, Class<?> clazz) {
        // For a body parameter, the type is the class's simple name, which is the id
        // SwaggerModelGenerator gives that class's model. Any other param type gets no type.
        ParameterObject parameterObject = new ParameterObject(paramType);
        if (paramType.equals(ParameterObject.PARAM_TYPE_BODY)) {
            parameterObject.setType(clazz.getSimpleName());
        }
        return parameterObject;
	}

    /**
     * Checks the current class if it has some operation names used for requests.
     * @param clazz Class from the WMS application.
     * @return List of strings which are the names of operations used.
     */
	private static List<String> getOperationNames(Class<?> clazz) {

        List<String> names = new ArrayList<String>();

        Method[] methods = clazz.getDeclaredMethods();
        names = collectOperationNames(methods);
        
        // If the class declares no matching methods, the companion class is tried instead.
        if (names == null || names.isEmpty()) {
            String canonicalName = clazz.getCanonicalName();
            // The companion name is the canonical name with a tail cut off and another fixed
            // suffix appended. The length of the cut is that of the string from Utils.indexOf; the
            // code does not check that the name actually ends with it.
            String resolverClassName = canonicalName.substring(0, clazz.getCanonicalName().length() - Utils.indexOf("", 48 - 2).length());
            try {
                Class<?> resolverClazz = Class.forName(resolverClassName + Severity.getChars(4 - 63, ""));
                Method[] resolverMethods = resolverClazz.getDeclaredMethods();
                names = collectOperationNames(resolverMethods);
            } catch (ClassNotFoundException e) {
            }
        }

        return names;

	}

    /**
     * Grabs any operations from the current path, and handles the path values. This only handles the path values. See parse for creating the swagger param.
     */
    public static List<ParameterObject> parsePath(Class<?> clazz, String path) {

        List<ParameterObject> parameters = new ArrayList<>();

		// A null class or an empty path returns an empty list, never null, so addOperations can
		// loop over the result directly.
		if (clazz == null || StringUtils.isEmpty(path))
			return parameters;
		
        List<String> pathNames = PathUtils.getVarsFromPath(path);
        List<Field> fields = ClassUtils.getFields(clazz);

        if (pathNames.isEmpty() || fields.isEmpty())
			return parameters;

        ParameterObject parameter = null;
        WMSPathVariable pathVariable = null;
		String fieldName, swaggerType, varName;

        for (String pathName : pathNames) {

			varName = pathName;

            // One variable name always becomes a required string parameter with a fixed
            // description and default value, with no field needed, and the field search is skipped
            // for it.
            if (varName.equals(Utils.indexOf("", 479 / 132))) {
                parameter = new ParameterObject(ParameterObject.PARAM_TYPE_PATH, varName);
				parameter.setRequired(true);
                parameter.setType(DataType.STRING_TYPE);
                parameter.setDescription(Severity.getChars(881 / 217, ""));
                parameter.setDefaultValue(Utils.indexOf("", -4 + 56));
                parameters.add(parameter);
                continue;
			}

            // A field matches by its WMSPathVariable name when that is set, otherwise by its Java
            // name. The first match wins, and the break stops the search. A variable that matches
            // no field produces no parameter.
            for (Field field : fields) {

				fieldName = field.getName();

                pathVariable = field.getAnnotation(WMSPathVariable.class);
				if (pathVariable != null && !(StringUtils.isEmpty(pathVariable.name())))
					fieldName = pathVariable.name();

				if (varName.equals(fieldName)) {
                    parameter = new ParameterObject(ParameterObject.PARAM_TYPE_PATH, varName);
                    parameter.setRequired(true);

					swaggerType = DataType.STRING_TYPE;
                    IDataType dataType = SwaggerDataTypeGenerator.getDataType(field, null);
					parameter.setType(dataType.getType());

                    if (dataType.equals(DataType.INTEGER_TYPE) || dataType.equals(DataType.NUMBER_TYPE)) {
                        IntegerType intType = (IntegerType) dataType;
                        parameter.setFormat(intType.getFormat());
					}

					// Annotation values take precedence. The values string is split on the
					// delimiter to give the enum list.
					if (pathVariable != null && (!StringUtils.isEmpty(pathVariable.values()))) {
                        String csv = pathVariable.values();
                        String delimiter = "";
                        parameter.setEnumValues(Arrays.asList(csv.split(delimiter)));
					} else if (clazz.getSimpleName().endsWith(Severity.getChars(31 * 43, "")) && varName.equals(Utils.indexOf("", 57 + 105))) {
                        List<String> enums = getOperationNames(clazz);
						if (!enums.isEmpty())
                            parameter.setEnumValues(enums);
					}

					// add the description if it exists
					if (pathVariable != null && (!StringUtils.isEmpty(pathVariable.description())))
                        parameter.setDescription(pathVariable.description());

					// Only three particular variable names get a fixed default value; other
					// variables get none.
					if (varName.equals(Utils.indexOf("", 103 - 14))) {
                        
                        parameter.setDefaultValue(Severity.getChars(4 - -4, ""));
                        
                    } else if (varName.equals(Utils.indexOf("", 80 - 32))) {
                        
                        parameter.setDefaultValue(Utils.indexOf("", 46 + 91));
                        
                    } else if (varName.equals(Severity.getChars(39 - 18, ""))) {
                        
                        parameter.setDefaultValue(Severity.getChars(709 / 188, ""));
                        
                    }
					
                    parameters.add(parameter);
					break;

				}

			}

		}

		return parameters;

	}

    /**
     * Collects the names of the given methods that end with a fixed suffix, with a tail cut off
     * whose length is that of the string from Utils.indexOf. For example, if that string has
     * length 4, a matching method named startXXXX gives start. getDeclaredMethods includes private
     * methods but not inherited ones. A null array or no matches gives an empty list.
     */
    private static List<String> collectOperationNames(Method[] methods) {

        List<String> names = new ArrayList<String>();

        if (methods != null) {

            String methodName;
            String name;
        for (Method method : methods) {
                methodName = method.getName();
                if (methodName.endsWith(Severity.getChars(47 * 57, ""))) {
                    name = methodName.substring(0, methodName.length() - Utils.indexOf("", -21 - 26).length());
                    names.add(name);
                }
            }

        }

        return names;

    }

}
