/*
 * Collects one swagger API declaration for JSON output. The swagger version and base path are
 * fixed by the constructor; the API version and resource path are optional. The produces and
 * consumes media types are omitted from the JSON while null. APIs are kept in a list in the order
 * added. Models are kept in a map by id in first-insertion order, and a later model under the same
 * id replaces the earlier one in place.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.swagger.model.submodels.APIObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

// A swagger API declaration: the APIs under one resource path, with their models and media types
public class APIDeclaration
{
	private String swaggerVersion;
	private String apiVersion;
	private String basePath;
	private String resourcePath;

	/**
	 * Only null is omitted; a non-null empty array is still written.
	 */
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String[] produces;

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	private String[] consumes;

	/**
	 * Appended by addApi with no duplicate check, so the same path can appear twice.
	 */
	private List<APIObject> apis = new ArrayList<APIObject>();
	/**
	 * A LinkedHashMap keeps models in the order their ids were first added.
	 */
	private Map<String, ModelsObject> models = new LinkedHashMap<String, ModelsObject>();

	public APIDeclaration(String swaggerVersion, String basePath)
	{
		this.swaggerVersion = swaggerVersion;
		this.basePath = basePath;
	}

	public String getSwaggerVersion()
	{
		return swaggerVersion;
	}

	public String getApiVersion()
	{
		return apiVersion;
	}

	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getResourcePath()
	{
		return resourcePath;
	}

	public void setResourcePath(String resourcePath)
	{
		this.resourcePath = resourcePath;
	}

	public String[] getProduces()
	{
		return produces;
	}

	/**
	 * The caller's array is stored as given, so later changes to it show in the output.
	 */
	public void setProduces(String[] produces)
	{
		this.produces = produces;
	}

	public String[] getConsumes()
	{
		return consumes;
	}

	public void setConsumes(String[] consumes)
	{
		this.consumes = consumes;
	}

	public List<APIObject> getApis()
	{
		return apis;
	}

	public void addApi(APIObject api)
	{
		apis.add(api);
	}

	public Map<String, ModelsObject> getModels()
	{
		return models;
	}

	public void addModel(String id, ModelsObject model)
	{
		models.put(id, model);
	}
}
