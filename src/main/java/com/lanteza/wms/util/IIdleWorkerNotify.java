/*
 * Told when IdleWorkersUtil starts or halts a worker thread.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorkerUtil);
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorkerUtil);
}
