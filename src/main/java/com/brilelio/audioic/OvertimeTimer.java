/*
 * Runs a task once after a delay on a single daemon thread, so a pending timer does not keep the
 * process alive; shutdown cancels the task and stops the executor.
 */
package com.brilelio.audioic;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class OvertimeTimer {

	private static final int OVERTIME_DELAY_SECONDS = 15;
	private int second = OVERTIME_DELAY_SECONDS;
	private final ScheduledExecutorService overtimeTimer = Executors
			.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
	private ScheduledFuture<?> overtimeFuture = null;

	/**
	 * A time of zero or less keeps the 15-second default. Scheduling starts here in the
	 * constructor, and the cancel call before it finds no earlier future.
	 */
	public OvertimeTimer(final Runnable runnable, int time) {
		if (time > 0) {
			second = time;
		}
		cancel();
		overtimeFuture = overtimeTimer.schedule(new Runnable()
				{
					@Override
					public void run() {
						runnable.run();
					}
				}, second, TimeUnit.SECONDS);
	}

	private void cancel() {
		if (overtimeFuture != null) {
			// Passing true interrupts the task if it is already running.
			overtimeFuture.cancel(true);
			overtimeFuture = null;
		}
	}

	void shutdown() {
		cancel();
		overtimeTimer.shutdown();
	}

	private static final class DaemonThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(final Runnable runnable) {
			final Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			return thread;
		}
	}
}
