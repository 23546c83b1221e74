/*
 * start tops the worker list up to workerCount, and halt stops and forgets every worker and client
 * assignment. The workers, their loads and the client map change only under the instance lock. The
 * listeners have a lock of their own and are called on copies, outside the instance lock. A client
 * registered before start is not placed, because placing it needs at least one worker.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The idle worker threads of a vhost: each idle client (session idle handler, packetizer, ...) is
// handed to the worker that holds the fewest, which calls its onIdle every poll period.
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private Map<IdleWorkerUtil, Integer> workerLoads = new HashMap<IdleWorkerUtil, Integer>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		// At least one worker, so 0 or a negative count becomes 1.
		this.workerCount = Math.max(1, workerCount);
	}

	public int getWorkerCount()
	{
		return workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized (this)
		{
			// Counting starts at the current size, so a second start only adds the workers still
			// missing; e.g. 2 running with a count of 4 adds indices 2 and 3. Lowering the count
			// removes none.
			for (int i = workers.size(); i < workerCount; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				workerLoads.put(worker, Integer.valueOf(0));
				worker.start();
				created.add(worker);
			}
		}
		// Listeners are told only after the lock is released.
		for (IdleWorkerUtil worker : created)
		{
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> halted = null;
		synchronized (this)
		{
			// The list is copied and cleared under the lock and the workers are halted outside it;
			// clients are not told and have to register again after a new start.
			halted = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			workerLoads.clear();
			clientWorkers.clear();
		}
		for (IdleWorkerUtil worker : halted)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	public synchronized List<IdleWorkerUtil> getWorkers()
	{
		return new ArrayList<IdleWorkerUtil>(workers);
	}

	public void registerIdleClient(IIdleNotify client)
	{
		synchronized (this)
		{
			// With no worker yet, or with the client already placed, nothing happens, so
			// registering twice doesn't raise a load.
			if (workers.isEmpty() || clientWorkers.containsKey(client))
				return;
			IdleWorkerUtil best = null;
			int bestLoad = Integer.MAX_VALUE;
			// The lowest load wins and ties go to the earliest worker; e.g. loads 3, 1, 1 pick the
			// second.
			for (IdleWorkerUtil worker : workers)
			{
				int load = workerLoads.get(worker).intValue();
				if (load < bestLoad)
				{
					best = worker;
					bestLoad = load;
				}
			}
			clientWorkers.put(client, best);
			workerLoads.put(best, Integer.valueOf(bestLoad + 1));
			best.registerIdleClient(client);
		}
	}

	public void unregisterIdleClient(IIdleNotify client)
	{
		synchronized (this)
		{
			IdleWorkerUtil worker = clientWorkers.remove(client);
			if (worker == null)
				return;
			Integer load = workerLoads.get(worker);
			if (load != null)
				workerLoads.put(worker, Integer.valueOf(Math.max(0, load.intValue() - 1)));
			worker.unregisterIdleClient(client);
		}
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	private List<IIdleWorkerNotify> getListeners()
	{
		synchronized (listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}
}
