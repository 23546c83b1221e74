package com.lanteza.wms.vhost;

// A pool thread that carries a context (client, application instance, log context) between tasks.
public interface IWorkerThreadClear
{
	public void reset();
	/**
	 * ThreadPoolExecutorReinit calls this after every task, whether the task returned normally or
	 * threw.
	 */
	public void clear();
}
