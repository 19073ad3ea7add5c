/*
 * Extends the provider with an init step, a URI match test and settable request filters and
 * authentication method.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String URI);
	public String getRequestFilters();
	public void setRequestFilters(String requestFilters);
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}
