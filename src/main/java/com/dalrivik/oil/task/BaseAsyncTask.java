/*
 * Gives AsyncTask subclasses ways to cancel themselves or other tasks, and every entry point goes
 * through one private check.
 */
package com.dalrivik.oil.task;

import android.os.AsyncTask;

/**
 * AsyncTask的基础类，可以cancel任务。
 *
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {
	
	public void cancelTask() {
		handle(this);
	}
	/**
	 * cancle 任务
	 * @param task
	 */
	private static void handle(AsyncTask<?, ?, ?> task) {
		// Only a non-null RUNNING task is cancelled, with interruption; a PENDING or FINISHED task
		// is left as it is.
		if (task != null && task.getStatus() == Status.RUNNING) {
			task.cancel(true);
		}
	}
	/**
	 * 取消任务
	 * @param tastArr
	 */
	public static void cancelTask(AsyncTask<?, ?, ?>... tastArr) {
		for (AsyncTask<?, ?, ?> task : tastArr) {
			handle(task);
		}
	}
	/**
	 * 取消任务
	 * @param task
	 */
	public static void cancelTask(AsyncTask<?,?,?> task){
		handle(task);
	}
}
