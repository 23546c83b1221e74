package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A module told when streams are created and destroyed.
 */
public interface IModuleOnStream
{
	/**
	 * Both calls receive the stream being created or destroyed.
	 */
	public void onStreamCreate(IMediaStream stream);
	public void onStreamDestroy(IMediaStream stream);
}
