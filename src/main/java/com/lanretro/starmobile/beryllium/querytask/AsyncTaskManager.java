package com.lanretro.starmobile.beryllium.querytask;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.FileReputationTask;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Tracks each submitted task's future and, optionally, its FileReputationTask, both keyed by task
 * id. Every change happens under the write lock.
 */
public final class AsyncTaskManager {
	
	/**
	 * Thread pool executor to run all query tasks
	 */
	private ThreadPoolExecutor executor = null;

	/**
	 * Container for submitted tasks.
	 */
	private Map futures = null;
	private Map queryTasks = null;

	/**
	 * Read write lock for task manager.
	 */
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();

	private Lock readLock = rwLock.readLock();

	/**
	 * The write lock is reentrant, so submitWithTask, cancelAll and shutdown can call other locked
	 * methods while they hold it.
	 */
	private Lock writeLock = rwLock.writeLock();

	/**
	 * Create with default settings
	 */
	public AsyncTaskManager() {
		// Pool of up to 2 threads; with an unbounded queue they must be core threads, which are
		// let time out when idle.
		executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue());
		executor.allowCoreThreadTimeOut(true);

		initMaps();
	}

	/**
	 * The byte argument only selects this fixed-pool constructor; its value is ignored.
	 */
	public AsyncTaskManager(byte unused) {
		// Fixed pool of 2 threads.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);

		initMaps();
	}

	private static int idCounter = 0;

	public static synchronized int nextId() {
		// Post-increment, so the first id is 0. Static synchronized, so concurrent callers always
		// get distinct ids.
		return idCounter++;
	}

	private void initMaps() {
		futures = new ConcurrentHashMap();
		queryTasks = new ConcurrentHashMap();
	}

	/**
	 * Cancel task by id.
	 */
	public final void cancelTask(int taskId) {
		try {
			writeLock.lock();

			BerylliumLogger.getLogger().debug("cancel async task " + taskId);

			Object f = futures.remove(Integer
					.valueOf(taskId));
			if (f != null) {
				// ThreadPoolExecutor.remove only drops a task still waiting in the queue. A task
				// that is already running keeps running.
				executor.remove((Runnable) f);
			}

			FileReputationTask qt = (FileReputationTask) queryTasks
					.remove(Integer.valueOf(taskId));
			if (qt != null) {
				qt.cancel();
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Submit a task.
	 */
	public final void submit(int taskId, Callable task) {
		try {
			writeLock.lock();

			if (executor.isShutdown()) {
				throw new BerylliumException(
						"Beryllium is shutdown. No more operations are accepted.",
						4);
			}

			FutureTask future = new FutureTask(task);
			executor.execute(future);
			// The future is stored only after execute succeeds. A later submit with the same id
			// replaces the stored future.
			futures.put(taskId, future);
		} finally {
			writeLock.unlock();
		}
	}

	public final void submitWithTask(int taskId, Callable task,
			FileReputationTask queryTask) {
		try {
			writeLock.lock();

			this.submit(taskId, task);
			// submit throws once the executor is shut down, so a rejected task never reaches
			// queryTasks.
			queryTasks.put(taskId, queryTask);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Remove a task by id. Need to be called after the task finishes.
	 */
	public final FutureTask removeTask(int taskId) {
		try {
			writeLock.lock();

			queryTasks.remove(Integer.valueOf(taskId));
			// Returns null if the id is unknown or was already cancelled.
			return (FutureTask) futures.remove(Integer.valueOf(taskId));
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Cancel all tasks.
	 */
	public final void cancelAll() {
		try {
			writeLock.lock();

			BerylliumLogger.getLogger().debug("cancel all async tasks in total of " + futures.size());

			// futures is a ConcurrentHashMap, so cancelTask can remove entries during this
			// iteration without a ConcurrentModificationException.
			for (Integer taskId : (Set<Integer>) futures.keySet()) {
				this.cancelTask(taskId);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Get the size of all running tasks
	 */
	public final int size() {
		try {
			readLock.lock();

			return futures == null ? 0 : futures.size();
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Shut down all tasks, do not accept new tasks after that.
	 */
	public final void shutdown() {
		try {
			writeLock.lock();

			// Cancel all running async tasks
			this.cancelAll();

			// Queued tasks are cancelled first. After this call, submit throws with code 4.
			executor.shutdown();
		} finally {
			writeLock.unlock();
		}
	}

}
