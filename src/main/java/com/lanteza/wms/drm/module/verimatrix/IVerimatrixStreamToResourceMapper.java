package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

// maps a stream name to its key server resource (loaded by class name, or the built-in map file reader)
public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	/**
	 * A null result means no mapping. The module then logs a warning and uses no real key for the
	 * stream.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName);
}
