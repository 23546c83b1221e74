/*
 * Top-level Jackson model of a resource listing: the Swagger version, the list of API resources
 * and optional api version, info and authorizations. buildResourceListing in
 * SwaggerSpecificationRestlet overwrites both versions and replaces the apis list with one it
 * built itself.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ResourceListing {
	
	String swaggerVersion = Severity.getChars( 375 / 68, "" );

	/**
	 * Starts empty so addApi works without setup; setApis keeps the given list itself, so later
	 * addApi calls add to that list, and a null list makes addApi throw.
	 */
	List<ResourceObject> apis = new ArrayList<ResourceObject>();

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	String apiVersion = Utils.indexOf( "", 124 - 81 );

	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	InfoObject info = null;
	
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	AuthorizationObject authorizations = null;
	
	public String getSwaggerVersion() {
		return swaggerVersion;
	}

	public void setSwaggerVersion(String swaggerVersion) {
		this.swaggerVersion = swaggerVersion;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public InfoObject getInfo() {
		return info;
	}

	public void setInfo(InfoObject info) {
		this.info = info;
	}

	public AuthorizationObject getAuthorizations() {
		return authorizations;
	}

	public void setAuthorizations(AuthorizationObject authorizations) {
		this.authorizations = authorizations;
	}

	public List<ResourceObject> getApis() {
		return apis;
	}

	public void setApis(List<ResourceObject> apis) {
		this.apis =apis;
	}
	
	public void addApi(ResourceObject val)
	{
		apis.add( val );
	}

}
