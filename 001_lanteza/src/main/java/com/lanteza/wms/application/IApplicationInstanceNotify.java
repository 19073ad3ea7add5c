/*
 * The callbacks a listener gets when an application instance is created or destroyed.
 */
package com.lanteza.wms.application;


public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance instance);
	public void onApplicationInstanceDestroy(IApplicationInstance instance);
}
