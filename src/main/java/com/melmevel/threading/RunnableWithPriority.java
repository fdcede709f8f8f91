package com.melmevel.threading;

/**
 * A task for ThreadPoolManager's queue, which runs higher priorities first.
 */
public class RunnableWithPriority implements Runnable {
	private final Runnable task;
	private final int priority;

	public RunnableWithPriority(Runnable task, int priority) {
		this.task = task;
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public Runnable getTask() {
		return task;
	}

	@Override
	public void run() {
		task.run();
	}
}
