package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * A function the other side of an outgoing connection may call (registerCallback).
 */
public interface INetConnectionCallback
{
	/**
	 * params is the received message; its first entry is the handler name.
	 */
	public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
