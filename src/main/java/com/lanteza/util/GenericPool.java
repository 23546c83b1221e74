/*
 * Makes objects on demand with the factory and keeps released ones for reuse, all under the pool's
 * monitor. acquire takes the most recently released idle object or makes a new one, and release
 * returns an object and wakes the waiters.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// a pool of at most maxSize objects made by a factory; acquire waits while all are in use
public class GenericPool<T>
{
	public interface IObjectFactory<T>
	{
		public T newObject();
	}

	private IObjectFactory<T> factory = null;
	private int maxSize = 0;
	private List<T> idle = new ArrayList<T>();
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(IObjectFactory<T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public synchronized T acquire() throws InterruptedException
	{
		waitingCount++;
		try
		{
			// A maxSize of 0 or below means no limit; each thread woken by notifyAll checks the
			// condition again.
			while (idle.isEmpty() && maxSize > 0 && activeCount >= maxSize)
				wait();
		}
		finally
		{
			// The finally block keeps waitingCount right when wait is interrupted.
			waitingCount--;
		}
		T obj = idle.isEmpty() ? factory.newObject() : idle.remove(idle.size() - 1);
		activeCount++;
		return obj;
	}

	public synchronized void release(T obj)
	{
		activeCount--;
		idle.add(obj);
		notifyAll();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
