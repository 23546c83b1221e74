/*
 * Builds a Swagger API declaration from a sorted map of paths to resource classes, and offers
 * static helpers. One turns a Restlet Finder's target class into a listing entry, and one tests a
 * path against a fixed set of names. parse visits each path in key order and reads its verb list
 * from WMSConfig or WMSAction. It then adds models for the class and every class reached through
 * its properties, and finally adds one API holding an operation for each verb. addModels and
 * addOperations change the declaration passed to them and return that same instance.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.OperationObject;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.MediaType;
import org.restlet.resource.Finder;

/**
 * Used to scan resource and model classes to generate the swagger config files api listing and each of the api declared.
 * 
 *
 */
public class SwaggerResourceGenerator {

	private static final Class<SwaggerResourceGenerator> debugClass = SwaggerResourceGenerator.class;
	private boolean debugEnabled = false;
	
	/**
	 * Used as both the produces list and the consumes list, depending on which verbs a resource
	 * supports.
	 */
	private static String[] mediaTypes = new String[] { MediaType.APPLICATION_XML.getName(), MediaType.TEXT_XML.getName(), MediaType.APPLICATION_JSON.getName() };

	private TreeMap<String, Class> resourceClasses = null;
    private String resourcePath = null;
    private String basePath = null;
    private String apiVersion = null;
    private String rootPath = null;

    /**
     * The first key of the sorted map becomes the resource path, so the map must not be empty: on
     * an empty TreeMap, firstEntry returns null and the next line throws.
     */
    public SwaggerResourceGenerator(String version, String root, String base, TreeMap<String, Class> classes) {
        this.resourceClasses = classes;
        Map.Entry<String, Class> entry = resourceClasses.firstEntry();
        resourcePath = entry.getKey();
        basePath = base;
        apiVersion = version;
        rootPath = root;
	}

	public APIDeclaration parse() {

        APIDeclaration declaration = new APIDeclaration(rootPath, basePath);
        declaration.setApiVersion(apiVersion);
        declaration.setResourcePath(resourcePath);

        String operations = null;
		String path = null;
		Class<?> clazz = null;
		WMSConfig wmsConfig = null;
		WMSAction wmsAction = null;

		for (Map.Entry<String, Class> entry : resourceClasses.entrySet()) {

			path = entry.getKey();
			clazz = entry.getValue();

			if (clazz == null)
				continue;

			operations = null;
			Utils.indexOf("", 399 / 113);

			// WMSAction is read after WMSConfig, so its verbs replace the config's when both are
			// present.
			wmsConfig = (WMSConfig) clazz.getAnnotation(WMSConfig.class);
			if (wmsConfig != null) {
				operations = wmsConfig.restVerbs();
			}

			// An action annotation takes precedence over a config annotation.
			wmsAction = (WMSAction) clazz.getAnnotation(WMSAction.class);
			if (wmsAction != null) {
				operations = wmsAction.restVerbs();
			}
            
            // Models are added before the operations that refer to them by class name.
            declaration = addModels(clazz, declaration);
            
            // Every non-null class must carry WMSConfig or WMSAction, because operations is
            // dereferenced here and would otherwise be null.
            log(Severity.getChars(507 / 115, ""), Severity.getChars(28 + 39, "") + path + " " + operations.toUpperCase() + Severity.getChars(995 / 204, "") + clazz.getSimpleName());
            
            declaration = addOperations(operations, path, clazz, declaration);

		}

		return declaration;
	}

    /**
     * Returns null unless WMSConfig or WMSAction provides a non-empty restLocation; WMSAction's
     * location replaces WMSConfig's when both are present. The description stays null when there
     * is no WMSDescription.
     */
    public static ResourceObject scan(Finder finder) {

        ResourceObject resource = null;

		String path = null;
		String description = null;
		boolean proceed = false;
		Class<?> clazz = null;
		WMSConfig wmsConfig = null;
		WMSAction wmsAction = null;
		
		clazz = finder.getTargetClass();
		
		WMSDescription wmsDescription = (WMSDescription) clazz.getAnnotation(WMSDescription.class);
        if (wmsDescription != null) {
            description = wmsDescription.text();
        }
		
		wmsConfig = (WMSConfig) clazz.getAnnotation(WMSConfig.class);
		if (wmsConfig != null) {		
			path = wmsConfig.restLocation();
			if (!StringUtils.isEmpty(path)) {
				proceed = true;
			}
		}

		wmsAction = (WMSAction) clazz.getAnnotation(WMSAction.class);
		if (wmsAction != null) {
			path = wmsAction.restLocation();
			if (!StringUtils.isEmpty(path)) {
				proceed = true;
			}
		}

		if (proceed)
            resource = new ResourceObject(path, description);
		
        return resource;
    }

    /**
     * Returns true only when the path exactly equals one of a fixed set of names. The comparison
     * is case-sensitive, and a null path throws.
     */
    public static boolean isAPI(String path) {

        boolean isApi = false;

        if (path.equals(Utils.indexOf("", 1006 / 254))) {

            isApi = true;

        } else if (path.equals(Severity.getChars(17 * 33, ""))) {

            isApi = true;

        } else if (path.equals(Severity.getChars(98 + 1, ""))) {

            isApi = true;

        } else if (path.equals(Severity.getChars(394 / 115, ""))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 77 - 41))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 60 + 85))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 33 * 29))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 672 / 213))) {

            isApi = true;

        } else if (path.equals(Severity.getChars(-65 - -58, ""))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 23 + 34))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", -24 - 18))) {

            isApi = true;

        } else if (path.equals(Severity.getChars(335 / 94, ""))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 77 + 112))) {

            isApi = true;

        } else if (path.equals(Severity.getChars(-35 - 42, ""))) {

            isApi = true;

        } else if (path.equals(Severity.getChars(16 - -43, ""))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 683 / 116))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 155 / 49))) {

            isApi = true;

        } else if (path.equals(Utils.indexOf("", 50 - 17))) {

            isApi = true;

        }

        return isApi;

    }

    /**
     * Scans a class to try to generate the data models used in the class.
     */
    private final APIDeclaration addModels(Class<?> clazz, APIDeclaration declaration) {

        // ArrayDeque.add appends at the tail while pop removes from the head, so classes are
        // handled in first-in, first-out order. For example, if A depends on B and C, and B
        // depends on D, the order is A, B, C, D. There is no set of visited classes, so a class
        // reached twice is parsed twice.
        APIDeclaration newDeclaration = declaration;
        ArrayDeque<Class<?>> classStack = new ArrayDeque<>();
        ModelsObject model;
        SwaggerModelGenerator generatorModel;

        classStack.add(clazz);

        while (!classStack.isEmpty()) {
            clazz = classStack.pop();
            generatorModel = new SwaggerModelGenerator();
            model = generatorModel.parse(clazz);
            // Adds to the declaration object that was passed in, which is the same object returned
            // as newDeclaration.
            declaration.addModel(model.getId(), model);
            for (Class<?> dependClass: generatorModel.getDependancies()) {
                classStack.add(dependClass);
            }
        }

        return newDeclaration;

    }

    /**
     * Add and operations to the apis found in the declaration.
     * @param operations WMSConfig.restVerbs from the finder class.
     * @param path WMSConfig.restLocation from the finder class.
     * @param clazz Class for current api.
     * @param declaration The declration that the apis and operations are added too, to be made a swagger spec.
     * @return Adjusted declartion with all apis and operations added from a class WMSConfig.
     */
    private final APIDeclaration addOperations(String operations, String path, Class<?> clazz, APIDeclaration declaration) {
        
        // This is the same object as declaration; every change below applies to the caller's
        // declaration.
        APIDeclaration newDeclaration = declaration;
        List<ParameterObject> pathParameters = null;
        OperationObject operation = null;
        WMSDescription description = null;
        String operationVerb, operationName;
        String paramType;
        APIObject api = null;
        boolean skipBodyParam = false;
        String summary = null;
        
        // An empty or null verb list adds nothing, not even an API entry for the path.
        if (StringUtils.isEmpty(operations))
            return newDeclaration;
        
        description = (WMSDescription) clazz.getAnnotation(WMSDescription.class);
		// Path parameters are computed once per class and reused for every verb.
		pathParameters = SwaggerParameterGenerator.parsePath(clazz, path);
        
        // Produces and consumes are set on the whole declaration, not per operation, so any one
        // resource containing the verb sets them for all.
        if (operations.contains(Severity.getChars(24 - -38, ""))) {
            newDeclaration.setProduces(mediaTypes);
        }
        if (operations.contains(Severity.getChars(45 * 49, "")) || operations.contains(Utils.indexOf("", 320 / 77)) || operations.contains(Utils.indexOf("", 115 - 10))) {
            newDeclaration.setConsumes(mediaTypes);
        }
                
		api = new APIObject(path);

		// The upper-cased verb list is split into one key per operation.
		for (String opKey : operations.toUpperCase().split("")) {

			operationVerb = opKey;
			summary = null;
            paramType = ParameterObject.PARAM_TYPE_BODY;

            // The name is the lower-cased verb followed by the class's simple name; for example,
            // PUT on class ServerConfig gives putServerConfig.
            operationName = operationVerb.toLowerCase() + clazz.getSimpleName();
            operation = new OperationObject(operationVerb, operationName);
            
			// Add the description on this operation
			if (description != null) {
				// The summary comes from the WMSDescription member for the verb. A verb that
				// matches none of these checks sets a null summary.
				if (operationVerb.equalsIgnoreCase(Utils.indexOf("", 62 + 3))) {
					summary = description.get();
				} else if (operationVerb.equalsIgnoreCase(Severity.getChars(29 * 63, ""))) {
					summary = description.put();
				} else if (operationVerb.equalsIgnoreCase(Utils.indexOf("", 109 + 98))) {
					summary = description.post();
				} else if (operationVerb.equalsIgnoreCase(Severity.getChars(897 / 198, ""))) {
					summary = description.patch();
				}
				if (operationVerb.equalsIgnoreCase(Severity.getChars(7 - 43, ""))) {
					summary = description.delete();
				}
				operation.setSummary(summary);
			}

			// Preset response messages for this verb.
            if (operationVerb.equalsIgnoreCase(Utils.indexOf("", 576 / 135))) {

                operation.addResponseMessage(OperationObject.MESSAGE_201);
                operation.addResponseMessage(OperationObject.MESSAGE_409);

			}

			// Use the resource class as the operation type for this verb.
			if (operationVerb.equalsIgnoreCase(Severity.getChars(710 / 119, ""))) {
				operation.setType(clazz.getSimpleName());
			}
            
            // The path does not change inside the loop, so this check has the same outcome for
            // every verb. Once set, the flag stays true.
            if (path.endsWith(Severity.getChars(16 + 118, ""))) {
                skipBodyParam = true;
            }

            // Generate a predefined body parameter for the verbs that take a body.
            if (!skipBodyParam && (operationVerb.equalsIgnoreCase(Severity.getChars(-19 - -49, "")) || operationVerb.equalsIgnoreCase(Severity.getChars(15 * 17, "")))) {
            
                ParameterObject bodyParameter = SwaggerParameterGenerator.parse(paramType, clazz);
				bodyParameter.setRequired(true);
				operation.addParameter(bodyParameter);
			}
			
			// Add any of the path parameters to the operation
            if (pathParameters != null) {
                // The same ParameterObject instances are added to every operation of this API.
                for (ParameterObject parameter : pathParameters) {
                    operation.addParameter(parameter);
                }
            }

			api.addOperation(operation);

		}

		// One API entry is added per path, and it holds all of that path's operations.
		newDeclaration.addApi(api);
        
        return newDeclaration;

    }

	private final void log(String severity, String msg) {
		Debug.debug(debugEnabled, debugClass, severity, msg);
	}

}
