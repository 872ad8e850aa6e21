package com.pridevel.radioapp.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RepeatableTimerTask {
	/**
	 * The task returns the delay in ms until its next run, or null to stop. An exception also
	 * stops the cycle, and nothing reschedules after cancel.
	 */
	private class TaskWrapper implements Runnable {
		private final Callable<Integer> task;

		public TaskWrapper(Callable<Integer> task) {
			this.task = task;
		}

		@Override
		public void run() {
			Integer nextRunDelayMs = null;
			try {
				nextRunDelayMs = task.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The check and the new schedule are one step, so a cancel from another thread comes
			// either before the check or after the schedule, which it then cancels.
			synchronized (RepeatableTimerTask.this) {
				if (nextRunDelayMs != null && !canceled) {
					startAfterDelay(nextRunDelayMs);
				}
			}
		}
	}

	private final Runnable task;
	private ScheduledFuture<?> futureRunnable;

	private boolean canceled = true;

	private ScheduledExecutorService scheduleTaskExecutor;

	public RepeatableTimerTask(Callable<Integer> task) {
		this.task = new TaskWrapper(task);
		canceled = false;
	}

	public synchronized void cancel() {
		if (futureRunnable != null) {
			futureRunnable.cancel(false);
		}
		futureRunnable = null;
		canceled = true;
	}

	/**
	 * The executor is created on first use. Any pending run is cancelled first, so at most one
	 * scheduled run is outstanding.
	 */
	public synchronized void startAfterDelay(int msDelay) {
		if (scheduleTaskExecutor == null) {
			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(3);
			// Idle threads end, so a cancelled or dropped timer keeps none alive.
			executor.setKeepAliveTime(1, TimeUnit.SECONDS);
			executor.allowCoreThreadTimeOut(true);
			scheduleTaskExecutor = executor;

		}
		cancel();
		canceled = false;
		futureRunnable = scheduleTaskExecutor.schedule(task, msDelay,
				TimeUnit.MILLISECONDS);
	}

}
