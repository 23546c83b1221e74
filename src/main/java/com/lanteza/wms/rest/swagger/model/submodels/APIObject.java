package com.lanteza.wms.rest.swagger.model.submodels;

import com.lanteza.wms.rest.swagger.model.OperationObject;

import java.util.ArrayList;
import java.util.List;

// One path of an API declaration and the operations (verbs) it offers
public class APIObject
{
	private String path;
	/**
	 * Operations keep the order they were added in; duplicates are not checked.
	 */
	private List<OperationObject> operations = new ArrayList<OperationObject>();

	public APIObject(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Returns the live list, so changes by the caller show up here.
	 */
	public List<OperationObject> getOperations()
	{
		return operations;
	}

	public void addOperation(OperationObject operation)
	{
		operations.add(operation);
	}
}
