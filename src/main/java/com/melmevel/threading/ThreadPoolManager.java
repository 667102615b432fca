/*
 * API tasks share one fixed pool of three threads, so further tasks wait in its queue; startTask
 * instead starts a new thread on each call.
 */
package com.melmevel.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {

	private static ExecutorService apiRequestPool = Executors.newFixedThreadPool(3);

	public static void startApiRequestTask(Runnable task) {
		apiRequestPool.execute(task);
	}

	public static void startTask(Runnable task, int priority) {
		Thread thread = new Thread(task);
		thread.setPriority(priority);
		thread.start();
	}
}
