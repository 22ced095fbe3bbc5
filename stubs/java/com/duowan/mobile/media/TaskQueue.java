package com.duowan.mobile.media;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native media engine's task queue (no native media here). Tasks name a native
 * class and method to call back; with no engine to call, they are only kept until cancelled or
 * released.
 */
public class TaskQueue {
	private final Map<Long, int[]> mTasks = new HashMap<Long, int[]>();

	public void startQueue() {
	}

	public synchronized void putToQueue(long taskId, int classId, int methodId, int prio, int delayInSecond) {
		mTasks.put(taskId, new int[] {classId, methodId, prio, delayInSecond});
	}

	public synchronized void putToExecutor(long taskId, int classId, int methodId, int prio) {
		mTasks.put(taskId, new int[] {classId, methodId, prio, 0});
	}

	public synchronized void cancelTask(long taskId) {
		mTasks.remove(taskId);
	}

	public synchronized void release() {
		mTasks.clear();
	}
}
