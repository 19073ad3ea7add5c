/*
 * Listener told when a module, given as its ModuleItem, is loaded or unloaded.
 */
package com.lanteza.wms.module;


public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem module);
	public void onModuleUnload(ModuleItem module);
}
