/*
 * Every method that touches workers, clients or listeners holds the object's monitor. The setters
 * do not, and their values only reach the workers created by the next start. start creates the
 * workers as daemon threads and tells each listener. halt stops them, tells the listeners and
 * forgets every client, so clients must register again after a restart. Each client's worker is
 * remembered, so unregistering reaches the right worker.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle worker threads of a vhost: each session's idle handler is registered on one of
 * them (in turn), and the workers call it at their poll frequency.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> workerByClient = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;

	public synchronized void start()
	{
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			// Listeners are iterated over a copy, so a listener may add or remove listeners from
			// inside its callback.
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		workerByClient.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify idleNotify)
	{
		// Does nothing before start, or for a client that is already registered.
		if (workers.size() == 0 || workerByClient.containsKey(idleNotify))
			return;
		IdleWorkerUtil worker = workers.get(nextWorker % workers.size());
		// Example: with three workers, successive clients go to workers 0, 1, 2, 0 and so on.
		nextWorker = (nextWorker + 1) % workers.size();
		worker.registerIdleClient(idleNotify);
		workerByClient.put(idleNotify, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleNotify)
	{
		IdleWorkerUtil worker = workerByClient.remove(idleNotify);
		if (worker != null)
			worker.unregisterIdleClient(idleNotify);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
		// A new listener also hears about the workers that are already running.
		for (IdleWorkerUtil worker : workers)
			listener.onIdleWorkerCreate(worker);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public void setWorkerCount(int workerCount)
	{
		// Values below 1 become 1.
		this.workerCount = workerCount < 1 ? 1 : workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}
