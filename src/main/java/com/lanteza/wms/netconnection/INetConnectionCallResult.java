package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Receives the result of a call made on an outgoing connection (or of its handshake).
 */
public interface INetConnectionCallResult
{
	/**
	 * netConnection is the connection the call or handshake was made on.
	 */
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
