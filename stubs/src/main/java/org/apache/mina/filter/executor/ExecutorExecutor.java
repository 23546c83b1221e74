// Stand-in for the MINA 1.x member ExecutorExecutor (not in the served mina-core 1.1.7): hands the ExecutorFilter's work to a server thread pool.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		if (executor == null)
			throw new NullPointerException("executor");
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return this.executor;
	}

	public void execute(Runnable command)
	{
		this.executor.execute(command);
	}
}
