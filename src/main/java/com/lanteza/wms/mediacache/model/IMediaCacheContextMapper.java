/*
 * Turns a requested media name, in its application, stream, base path and extension context, into
 * a name for the cache set by init.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
}
