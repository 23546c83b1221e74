package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

/**
 * Receives the outcome of a ping of a client.
 */
public interface IModulePingResult
{
	/**
	 * success tells whether the ping numbered pingId was answered. timeElapsed is the measured
	 * time.
	 */
	public void onResult(IClient client, long timeElapsed, int pingId, boolean success);
}
