/*
 * Builds one Swagger model for a class by reflecting over its fields. Each field with a
 * JsonProperty annotation becomes a property keyed by the JSON name. It may take its swagger type
 * from the WMSXMLProperty default value and its description from WMSDescription. Classes that the
 * properties reference, directly or as list items, are gathered into a dependency list, leaving
 * out the class itself. The caller reads that list after parse to build the models it needs next.
 * The list keeps growing across calls on the same instance.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;
import com.lanteza.wms.rest.swagger.utils.ClassUtils;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Used to parse out swagger models using the REST-VHostItem object classes.
 * 
 *
 */
public class SwaggerModelGenerator {

	private static final Class<SwaggerModelGenerator> debugClass = SwaggerModelGenerator.class;
	/**
	 * Passed to Debug.debug on every log call. Nothing in this class sets it, so it keeps its
	 * false value.
	 */
	private boolean debugEnabled = false;

    /**
     * Filled by parse and handed out as this same list by getDependancies. A class referenced by
     * several fields is added once for each field.
     */
    private List<Class<?>> dependencies = new ArrayList<>();

    /**
     * Get a list of dependent classes found with parsed model. This is then used with the parse method to generate all needed models for a parameter or data.
     * @return List of Class<?>
     */
    public List<Class<?>> getDependancies() {
        return dependencies;
    }

	public ModelsObject parse(Class<?> clazz)  
	{

		ModelsObject modelsObj = new ModelsObject(clazz.getSimpleName());
		log(Utils.indexOf("", 1 - -37), Severity.getChars(339 / 71, "") + modelsObj.getId());

		List<Field> fields = (List<Field>) ClassUtils.getFields(clazz);
		String swaggerType = null;
		String propertyName = null;
		PropertyObject property = null;
        IDataType dataType = null;

		for (Field field : fields) {

			// Skip fields without a JsonProperty annotation.
			JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
			if (jsonProperty == null)
				continue;

			// Reset for each field so that a default value found on an earlier field does not
			// carry over.
			swaggerType = null;
			propertyName = jsonProperty.value();

			// Use the default value assigned to the property, if one was set.
			WMSXMLProperty wmsXMLProperty = field.getAnnotation(WMSXMLProperty.class);
			if (wmsXMLProperty != null && (!StringUtils.isEmpty(wmsXMLProperty.defaultValue())))
				swaggerType = wmsXMLProperty.defaultValue();

			// Every field whose Java name differs from the string given by Utils.indexOf is marked
			// required. The entry uses the JSON property name, and it is added even when no
			// property is built below.
			if (!field.getName().equals(Utils.indexOf("", 59 * 37))) {
				modelsObj.addRequired(propertyName);
			}

			// A null result skips the description, the property entry, the dependency check and
			// the log line for this field.
			property = SwaggerPropertyGenerator.getProperty(field, swaggerType);
			if (property != null) {

				WMSDescription wmsDescription = field.getAnnotation(WMSDescription.class);
				if (wmsDescription != null) {
					property.setDescription(wmsDescription.text());
				}

                modelsObj.addProperty(propertyName, property);

                if (property.getRef() != null) {

                    String csOne = property.getRefClass().getCanonicalName();
                    String csTwo = clazz.getCanonicalName();
                    // Self-references are left out so that addModels does not queue the class
                    // being parsed again. The comparison uses the property's ref class, but the
                    // class added is the field's declared type.
                    if (!property.getRefClass().getCanonicalName().equals(clazz.getCanonicalName())) {
                        dependencies.add(field.getType());
                    }

                } else if (property.getType().equals(DataType.ARRAY_TYPE)) {
                    // For arrays, the element's ref class is queued, so a List field contributes
                    // its element class and not List itself.
                    if (property.getItems().getRef() != null) {
                        IDataType itemDataType = property.getItems();
                        if (!itemDataType.getRefClass().getCanonicalName().equals(clazz.getCanonicalName())) {
                            dependencies.add(itemDataType.getRefClass());
                        }
                    }
                }

				log(Severity.getChars(-51 - -49, ""), Utils.indexOf("", 9 + 76) + property.toString());

			}

		}
		
		return modelsObj;
	}
	
	private final void log(String severity, String msg) {
		Debug.debug(debugEnabled, debugClass, severity, msg);
	}

}
