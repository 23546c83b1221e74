package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Receives the result of a call the server made on a client.
 */
public interface IModuleCallResult
{
	/**
	 * function is the server's call whose result arrived. params holds the result values.
	 */
	public void onResult(IClient client, RequestFunction function, AMFDataList params);
}
