package ru.garsatro.mlauncher.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download queue: tasks run in the background, a few at a time, and report to the progress
 * reporter as they are added and as they end.
 */
public class AsyncTasksUtils {

	static final ExecutorService executor = Executors.newFixedThreadPool(4, task -> {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	});
	static final Object lock = new Object();
	static int tasks = 0;
	static TasksProgressInterface progressBar;

	public static void setProgressBar(TasksProgressInterface progressBar) {
		AsyncTasksUtils.progressBar = progressBar;
	}

	public static void addTask(Runnable task) {
		TasksProgressInterface reporter = progressBar;
		// The reporter is called under the lock, so that it counts one task at a time.
		synchronized(lock) {
			tasks++;
			if( reporter != null )  reporter.addTaskToProgress();
		}
		executor.execute(() -> {
			try {
				task.run();
			} finally {
				synchronized(lock) {
					if( reporter != null )  reporter.taskCompleted();
					tasks--;
					lock.notifyAll();
				}
			}
		});
	}

	public static boolean inWork() {
		synchronized(lock) {
			return tasks > 0;
		}
	}

	public static void waitTasks() throws InterruptedException {
		synchronized(lock) {
			while( tasks > 0 )  lock.wait();
		}
	}

	/**
	 * Waits at most the given seconds; returns whether every task has ended.
	 */
	public static boolean waitTasks(int seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		synchronized(lock) {
			while( tasks > 0 ) {
				long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
				if( left <= 0 )  return false;
				lock.wait(left);
			}
			return true;
		}
	}
}
