/*
 * Checks the download queue with a real ProgressBarWorker: six tasks block on a latch until the
 * test releases them.
 */
package ru.garsatro.mlauncher.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

import ru.garsatro.mlauncher.ui.ProgressBarWorker;

/** The download queue, reporting to the window's progress bar as StartButtonActionListener joins them. */
class AsyncTasksUtilsTest {

	@Test
	void waitTasksReturnsWhenAllEndedAndBarCountsEachTask() throws Exception {
		JProgressBar bar = new JProgressBar();
		AsyncTasksUtils.setProgressBar(new ProgressBarWorker(bar));
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger ended = new AtomicInteger();
		// Six tasks run on a four-thread pool, so two wait in the queue, yet the bar counts all
		// six as soon as they are added.
		for( int i = 0; i < 6; i++ ) {
			AsyncTasksUtils.addTask(() -> {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				ended.incrementAndGet();
			});
		}
		assertTrue(bar.isVisible());
		assertEquals(6, bar.getMaximum());
		assertTrue(AsyncTasksUtils.inWork());
		// The tasks are still held, so the timed wait gives up after one second and returns false.
		assertFalse(AsyncTasksUtils.waitTasks(1));

		release.countDown();
		AsyncTasksUtils.waitTasks();
		assertEquals(6, ended.get());
		assertFalse(AsyncTasksUtils.inWork());
		// Once the last task ends, the bar is hidden and reset to 0.
		assertFalse(bar.isVisible());
		assertEquals(0, bar.getValue());
	}
}
