/*
 * Runs I/O requests and plain tasks on a fixed-size thread pool whose threads come from a nested
 * factory that numbers each thread it creates. init builds the pool over an unbounded queue and
 * publishes it under the lock; terminate detaches it under the same lock and only then shuts it
 * down. Once the pool is detached, execute and executeRaw drop their argument without error. The
 * pool counters report zero when no pool is published.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;
	
	/**
	 * Null until init and again after terminate; every read and write of it goes through lock.
	 */
	private ThreadPoolExecutor executor = null;
	/**
	 * terminate leaves this in place, so getQueueSize still reports what is left in the last
	 * pool's queue.
	 */
	private LinkedBlockingQueue queue = null;
	/**
	 * Belongs to the outer object rather than to each factory, so thread numbering carries on
	 * across repeated init calls.
	 */
	private int threadCount=0;
	private Object lock = new Object();

	class SimpleThreadFactory implements ThreadFactory 
    {
        public Thread newThread(Runnable r) 
        {
        	Thread t = null;
        	
			try
			{
        		t = new Thread(r);
        		t.setPriority(Thread.NORM_PRIORITY);
        		// The pre-increment makes the first thread's suffix 1, the second 2, and so on.
        		t.setName(JSON.getChars("", 47 + 3) + (++threadCount));
			}
			catch (Exception p)
			{
    			WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.getChars("", 16 + 32), p);
    		}

        	// Reached when thread construction threw; null is returned after logging.
        	if (t == null)
        		WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.getChars("", 51 * 49));
        		
            return t;
        }
    }	
	
	@NoMBean  
	public void init(int poolSize)
	{
        ThreadFactory threadFactory = new SimpleThreadFactory();
	  
        queue = new LinkedBlockingQueue();
        // Core and maximum size are both poolSize, so the pool never grows past it, and with the
        // unbounded queue any extra tasks wait instead of being rejected.
        ThreadPoolExecutor newExecutor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, queue);
        newExecutor.setThreadFactory(threadFactory);
        // Published only after the thread factory is set, so no caller can submit to a
        // half-configured pool.
        synchronized (lock)
        {
        	executor = newExecutor;
        }
	}
	
	@NoMBean  
	public void terminate()
	{
        ThreadPoolExecutor oldExecutor = null;
        synchronized (lock)
        {
        	oldExecutor = executor;
        	executor = null;
        }
        // shutdown runs outside the lock; tasks already queued are still allowed to run.
        if (oldExecutor != null)
        	oldExecutor.shutdown();
	}
	
	@NoMBean  
	public void execute(IIORequest ioRequest)
	{
        ThreadPoolExecutor runningExecutor = getRunningExecutor();
        if (runningExecutor != null)
        {
        	// The state is set before submission, so a worker can never pick up the request before
        	// it is marked.
        	ioRequest.setState(1);
        	// The request must also implement Runnable, or this cast throws.
        	runningExecutor.execute((Runnable)ioRequest);
        }
	}
	
	@NoMBean  
	public void executeRaw(Runnable command)
	{
        ThreadPoolExecutor runningExecutor = getRunningExecutor();
        if (runningExecutor != null)
        {
        	runningExecutor.execute(command);
        }
	}

	@NoMBean
    public Executor getExecutor()
    {
        synchronized (lock)
        {
            return executor;
        }
    }

    private final ThreadPoolExecutor getRunningExecutor()
	{
    	synchronized (lock)
    	{
    		return executor;
    	}		
	}
	
	public int getActiveCount()
	{
		ThreadPoolExecutor runningExecutor = getRunningExecutor();
		if (runningExecutor != null)
			return runningExecutor.getActiveCount();
		return 0;
	}

	public int getPoolSize()
	{
		ThreadPoolExecutor runningExecutor = getRunningExecutor();
		if (runningExecutor != null)
			return runningExecutor.getMaximumPoolSize();
		return 0;
	}
	
	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		return 0;
	}	
}
