/*
 * Wraps a fixed-size executor whose worker threads are VHostWorkerThread instances bound to one
 * vhost. init must run before execute, getActiveCount or getQueueSize, because it builds the
 * unbounded work queue and a ThreadPoolExecutorReinit with equal core and maximum size. execute
 * forwards tasks only while the pool has not been terminated. terminate clears the running flag
 * and then shuts the executor down.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue workQueue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = JSON.getChars("", 5);
	/**
	 * Shared counter for thread names; each new worker takes the next value, so names run prefix1,
	 * prefix2 and so on.
	 */
	private int threadCount = 0;

	/**
	 * Once false, execute drops new tasks without any error; nothing in this class sets it back to
	 * true.
	 */
	private boolean running = true;

	public ThreadPool(IVHost vhost, String threadNamePrefix) {
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int poolSize) {
		long keepAliveTime = 5000L;

		class SimpleThreadFactory implements ThreadFactory {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = null;
				try {
					t = new VHostWorkerThread(r, vhost);
					// Workers run at the highest Java thread priority.
					t.setPriority(Thread.MAX_PRIORITY);
					t.setName(threadNamePrefix + "" + (++threadCount));
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.getChars("", 5), e);
				}

				// If construction threw, t stays null; it is logged a second time and returned as
				// null to the executor.
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.getChars("", 931));

				return t;
			}
		}

		SimpleThreadFactory tf = new SimpleThreadFactory();
		workQueue = new LinkedBlockingQueue();
		// Core and maximum size both equal poolSize, so the pool never grows past it and extra
		// tasks wait in the unbounded queue.
		executor = new ThreadPoolExecutorReinit(poolSize, poolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue);
		executor.setThreadFactory(tf);
	}

	@NoMBean
	public void terminate() {
		if (executor != null) {
			try {
				running = false;
				// Exceptions from shutdown are logged, not rethrown.
				executor.shutdown();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.getChars("", 1269), e);
			}
		}
	}

	@NoMBean
	public void execute(Runnable scheduledThread) {
		if (executor != null) {
			try {
				// Exceptions thrown by the executor's execute, such as a rejection, are caught and
				// logged rather than passed to the caller.
				if (running)
					executor.execute(scheduledThread);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf(663, ""), e);
			}
		}
	}

	@NoMBean
	public Executor getExecutor() {
		return executor;
	}

	public int getActiveCount() {
		return executor.getActiveCount();
	}

	public int getQueueSize() {
		// Counts tasks still waiting, not those running; getActiveCount reports the running ones.
		return workQueue.size();
	}

}
