/*
 * Holds one lazily created TaskQueue, started as soon as it is built, and forwards scheduling and
 * cancel calls to it while it exists.
 */
package com.duowan.mobile.media;

public class TaskQueueToolkit {
	private static TaskQueueToolkit mInst = null;
    private TaskQueue mTaskQueue = null;
	
	public static TaskQueueToolkit getInst() {
		if (mInst == null) {
			mInst = new TaskQueueToolkit();
		}
		return mInst;
	}
	
	private TaskQueueToolkit() {
		mTaskQueue = new TaskQueue();
		mTaskQueue.startQueue();
	}
	
	public void release() {
		// The instance stays in mInst afterwards, so later getInst calls return this same object.
		mTaskQueue.release();
	}
	
	private void putToQueue(long taskId, int classId, int methodId,
	        int delayInSecond, int prio) {
		if(mTaskQueue != null) {
			// The last two arguments are passed on in (prio, delayInSecond) order, the reverse of
			// this method's own parameters.
			mTaskQueue.putToQueue(taskId, classId, methodId, prio, delayInSecond);
		}
	}

	private void putToExecutor(long taskId, int classId, int methodId, int prio) {
		if(mTaskQueue != null) {
			mTaskQueue.putToExecutor(taskId, classId, methodId, prio);
		}
	}
 	
	private void cancelTask(long taskId) {
		if(mTaskQueue != null){
			mTaskQueue.cancelTask(taskId);
		}
	}
}
