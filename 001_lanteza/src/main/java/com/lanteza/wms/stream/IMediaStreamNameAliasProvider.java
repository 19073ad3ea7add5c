/*
 * Turns a requested play name or stream name into another name, within the given application
 * instance.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
