package com.lanteza.wms.module;


/**
 * Told when a module is loaded into or unloaded from an application instance.
 */
public interface IModuleNotify
{
	/**
	 * Both calls receive the ModuleItem of the module concerned.
	 */
	public void onModuleLoad(ModuleItem moduleItem);
	public void onModuleUnload(ModuleItem moduleItem);
}
