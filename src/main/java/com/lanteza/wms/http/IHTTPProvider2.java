/*
 * Extends the HTTP provider with init, a path test for which requests it handles, request filters
 * and an authentication method.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String path);
	public void setRequestFilters(String filters);
	public String getRequestFilters();
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
