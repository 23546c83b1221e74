package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

// maps a stream name to its key info, in place of the stream name map file (loaded by class name)
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);

	/**
	 * Gets the URL type and HTTP session as well as the stream name, so a mapping can differ per
	 * request.
	 */
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String urlType, IHTTPStreamerSession httpSession);
}
