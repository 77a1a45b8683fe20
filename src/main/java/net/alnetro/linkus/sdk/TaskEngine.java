/*
 * Process-wide lazy singleton for background work: submit hands tasks to a cached pool that grows
 * as needed, and schedule puts repeating TimerTasks on one timer thread. All threads are daemons,
 * so they do not keep the process alive.
 */
package net.alnetro.linkus.sdk;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务执行器: submit 立即在工作线程执行, schedule 定时重复执行
 */
public class TaskEngine {

	private static TaskEngine instance;

	private final ExecutorService executor;
	private final Timer timer;

	private TaskEngine() {
		final AtomicInteger count = new AtomicInteger();
		// Threads are named TaskEngine-1, TaskEngine-2, and so on in creation order; the cached
		// pool reclaims idle ones.
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "TaskEngine-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
		timer = new Timer("TaskEngine-timer", true);
	}

	public static synchronized TaskEngine getInstance() {
		if (instance == null) {
			instance = new TaskEngine();
		}
		return instance;
	}

	public Future<?> submit(Runnable task) {
		return executor.submit(task);
	}

	/**
	 * @param delay 首次执行前的延时(毫秒)
	 * @param period 重复间隔(毫秒)
	 */
	public void schedule(TimerTask task, long delay, long period) {
		// Timer.schedule keeps a fixed delay between runs, and all tasks share one thread, so a
		// slow task pushes the others back; a TimerTask that was scheduled or cancelled once
		// cannot be scheduled again.
		timer.schedule(task, delay, period);
	}

	public void cancelScheduledTask(TimerTask task) {
		task.cancel();
		// purge removes cancelled tasks from the timer's queue right away instead of when their
		// turn comes.
		timer.purge();
	}
}
