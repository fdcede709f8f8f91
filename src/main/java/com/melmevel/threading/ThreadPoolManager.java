package com.melmevel.threading;

import android.util.Log;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 *
 * A ThreadPoolExecutor wrapper with priority support. Note there is also
 * queue priority support because having higher priority doesn't have any effect
 * if threads aren't availble.
 * 
 * Also note that priority works only on packaged Runnable which are executed
 * via startTask() method.
 */
public class ThreadPoolManager {

	public static final int PRIORITY_LOW = 1;
	public static final int PRIORITY_NORMAL = 2;
	public static final int PRIORITY_HIGH = 3;
	public static final int PRIORITY_VERY_HIGH = 25;
	/**
	 * Only the relative order of priorities matters. 30 ranks above every other constant, so API
	 * requests are taken from the queue first.
	 */
	public static final int PRIORITY_FUCKING_HIGH = 30; // Make sure that api request are highest priority

	private static int CORE_POOL_SIZE = 4;
	
	private static final int KEEP_ALIVE_TIME = 1;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private static final int QUEUE_INIT_CAPACITY = 20;

	/**
	 * The comparator casts every queued Runnable to RunnableWithPriority, so tasks must be wrapped
	 * before they reach this queue.
	 */
	private final BlockingQueue<Runnable> mWorkingQueue = new PriorityBlockingQueue<Runnable>(QUEUE_INIT_CAPACITY, new PriorityComparator());
	private final ThreadPoolExecutor mThreadPoolExecutor; 
	
	/** A ThreadPoolManager instance */
	private static ThreadPoolManager mInstance = null;

	static {
		// The static block runs once at class load, so this check always passes and creates the
		// single instance.
		if (mInstance == null) {
			mInstance = new ThreadPoolManager();
		}
	}

	/**
	 * Returns a ThreadPoolManager instance
	 * 
	 * @return ThreadPoolManager
	 */
	public static ThreadPoolManager getInstance() {
		return mInstance;
	}

	/**
	 * Private constructor to prevent instantiation and ensure a singleton.
	 * 
	 */
	private ThreadPoolManager() {
		// Core and maximum size are both the CPU count, for example 8 threads on 8 cores. Because
		// the queue is unbounded, the pool never grows past this, and extra tasks wait in priority
		// order.
		CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors();
		mThreadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE,
				KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mWorkingQueue);
	}

	/** Starts an API request async thread with the highest priority */
	public static void startApiRequestTask(Runnable task) {
		RunnableWithPriority pr = new RunnableWithPriority(task, PRIORITY_FUCKING_HIGH);
		mInstance.mThreadPoolExecutor.execute(pr);
	}

	/** Starts a task with normal priority. */
	public static void startTask(Runnable task) {
		RunnableWithPriority pr = new RunnableWithPriority(task, PRIORITY_NORMAL);
		mInstance.mThreadPoolExecutor.execute(pr);
	}

	/** Starts a task with a priority. */
	public static void startTask(Runnable task, int priority) {
		RunnableWithPriority pr = new RunnableWithPriority(task, priority);
		mInstance.mThreadPoolExecutor.execute(pr);
	}

	/** Submits a task with a priority. The queue is given the wrapper, not a FutureTask. */
	public static Future<?> submitTask(Runnable task, int priority) {
		FutureTask<Object> future = new FutureTask<Object>(task, null);
		mInstance.mThreadPoolExecutor.execute(new RunnableWithPriority(future, priority));
		return future;
	}

	/** Removes task from queue before it becomes active. The queue holds its wrapper. */
	public static boolean removeTask(Runnable task) {
		for (Runnable queued : mInstance.mThreadPoolExecutor.getQueue()) {
			if (((RunnableWithPriority) queued).getTask() == task) {
				return mInstance.mThreadPoolExecutor.remove(queued);
			}
		}
		return false;
	}

	/** Removes all runnables in queue */ 
	public static void clearQueue() {
		// Only tasks still waiting are dropped, and they never run. Tasks already running are
		// unaffected.
		Log.d("ThreadPoolManager", "Clearing queue, queue items=" + mInstance.mThreadPoolExecutor.getQueue().size());
		mInstance.mThreadPoolExecutor.getQueue().clear();
		Log.d("ThreadPoolManager", "Cleared queue, queue items=" + mInstance.mThreadPoolExecutor.getQueue().size());
	}
	
	private class PriorityComparator implements Comparator<Runnable> {
		@Override
		public int compare(Runnable left, Runnable right) {
			if (left == null && right == null) {
				return 0;
			}

			if (left == null) {
				return -1;
			}

			if (right == null) {
				return 1;
			}

			// Higher priority values come first in the queue
			int leftPriority = ((RunnableWithPriority) left).getPriority();
			int rightPriority = ((RunnableWithPriority) right).getPriority();
			// Higher values sort first, so a task with priority 3 runs before one with 2. Equal
			// priorities have no guaranteed order.
			return leftPriority > rightPriority ? -1 : leftPriority == rightPriority ? 0 : 1;
		}
	}
}
