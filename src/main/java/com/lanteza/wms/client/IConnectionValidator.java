package com.lanteza.wms.client;


/**
 * Decides whether a connection counter may take a connection.
 */
public interface IConnectionValidator
{
	/**
	 * A false answer means the counter does not take the holder.
	 */
	public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder holder, byte[] keyBytes);
}
