/*
 * Schedules one kind of HTTP request on a small thread pool. Requests wait in per-priority queues;
 * tryExecuteNextTask draws from them by weighted random choice and submits to the executor,
 * recording each in mExecutingTaskList. When a task finishes, the executor posts it to
 * YyHttpServiceImplHandler on the service looper, which removes it from that list, notifies
 * listeners or retries, and then draws again. Scheduling and result handling thus share the looper
 * thread with the maps and lists they touch.
 */
package com.duowan.mobile.httpservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.duowan.mobile.utils.NetworkMonitor;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class YyHttpServiceImpl implements NetworkMonitor.OnNetworkChange {

	// /////////////////////////////////////////////////////
	// constant variables
	// /////////////////////////////////////////////////////
	private static final String TAG = "YyHttpServiceImpl";

	// /////////////////////////////////////////////////////
	// variables
	// /////////////////////////////////////////////////////
	private Looper mLooper = null;
	private Class<?> mScheduleType = null;
	private Class<?> mCancelType = null;

	private BlockingQueue<Runnable> mWorkQueue = null;
	private YyHttpServiceExecutor mTaskExecutor = null; // 请求执行器

	private HashMap<YyHttpRequestWrapper.YyHttpRequestPriority, YyTaskQueue> mPriorityTaskQueueMap = null; // 优先级请求映射
	private ArrayList<YyHttpTaskBase> mExecutingTaskList = null; // 正在执行的请求列表
	private ArrayList<YyTaskQueue> mHitArrayList = null; // 用于按优先级命中提取请求的数据集合
	private Random mRand = null; // 随机数发生器

	private YyHttpServiceImplHandler mHttpServiceHandler = null; // 处理请求返回的消息处理器

	// /////////////////////////////////////////////////////
	// 生命周期处理
	// /////////////////////////////////////////////////////
	public YyHttpServiceImpl(Looper looper, Context context,
			Class<?> scheduleType, Class<?> cancelType) {
		mLooper = looper;
		mScheduleType = scheduleType;
		mCancelType = cancelType;
	}

	public void onStart() {
		YLog.verbose(TAG, "onStart");
		makeSureInit();
	}

	public void onStop() {
		YLog.verbose(TAG, "onStop");
		// shutdown lets already submitted tasks finish but accepts no more; clearing the map drops
		// every task still waiting.
		mTaskExecutor.shutdown();
		mPriorityTaskQueueMap.clear();
	}

	private void makeSureInit() {
		// The work queue holds at most 8; tryExecuteNextTask keeps it nearly empty, so tasks
		// mostly wait in the priority queues where they can still be cancelled or re-prioritized.
		mWorkQueue = new LinkedBlockingQueue<Runnable>(8); // 最大缓冲8个
		// The pool keeps 3 threads and adds up to 6 only when the work queue is full; extra
		// threads exit after 30 idle seconds.
		mTaskExecutor = new YyHttpServiceExecutor(3, 6, 30, TimeUnit.SECONDS,
				mWorkQueue); // 3个核心线程，最多6个线程
		mPriorityTaskQueueMap = new HashMap<YyHttpRequestWrapper.YyHttpRequestPriority, YyTaskQueue>();
		mExecutingTaskList = new ArrayList<YyHttpTaskBase>();
		mHitArrayList = new ArrayList<YyTaskQueue>();
		mRand = new Random();
		mHttpServiceHandler = new YyHttpServiceImplHandler();
		mTaskExecutor.setServiceHandler(mHttpServiceHandler);
	}

	public void onHandleRequest(Object request) {
		// Exact class equality is used, so a subclass of the schedule or cancel type is ignored by
		// this scheduler.
		if (request.getClass().equals(mScheduleType)) {
			schedule((YyHttpRequestWrapper.ScheduleRequestBase) request);
		}

		if (request.getClass().equals(mCancelType)) {
			cancel((YyHttpRequestWrapper.CancelRequestBase) request);
		}
	}

	private void schedule(YyHttpRequestWrapper.ScheduleRequestBase params) {
		YLog.info(TAG, "%s.schedule", this);
		YLog.info(TAG, "mUrl: %s", params.mUrl);
		YLog.debug(TAG, "mPriority: %s", params.mPriority);
		YLog.debug(TAG, "mRetryCount: %d", params.mRetryCount);
		YLog.debug(TAG, "mContextObject: %s", params.mContextObject);

		// 取得优先级队列
		YyTaskQueue queue = mPriorityTaskQueueMap.get(params.mPriority);
		if (queue == null) {
			queue = new YyTaskQueue(params.mPriority);
			mPriorityTaskQueueMap.put(params.mPriority, queue);
		}

		YyHttpTaskBase task;

		// 先检查是否已经存在于执行列表中，如果存在，则不需要加到等待队列
		task = getExecutingTask(params.mUrl, params.mContextObject);
		// A request whose URL and context match a running task is ignored; one matching a waiting
		// task takes that task out and rebinds it to this priority's queue with fresh retry count
		// and params, so repeats change priority instead of duplicating.
		if (task == null) {
			task = getEnqueueTask(params.mUrl, params.mContextObject);
			if (task == null) {
				task = YyHttpTaskBase.newHttpTask(params);
			} else {
				task.dequeue();
			}

			// Binding comes before enqueue so the task joins the queue of this request's priority.
			task.bindQueue(queue);
			task.enqueue();

			// set task params
			task.setRetryCount(params.mRetryCount);
			task.setUrlString(params.mUrl);
			task.setParams(params);
		} else {
			YLog.info(this, "task is executing, ignore this request. %s",
					params.mUrl);
		}

		tryExecuteNextTask();

		YLog.verbose(TAG, "download Exit:");
	}

	private void cancel(YyHttpRequestWrapper.CancelRequestBase params) {
		// Only waiting tasks are found; a task already submitted to the executor keeps running.
		YyHttpTaskBase task = getEnqueueTask(params.mUrl, params.mContextObject);
		if (task != null) {
			task.dequeue();
			task.unbindQueue();
		}
	}

	private YyHttpTaskBase getEnqueueTask(String url, Object contextObj) {
		for (YyTaskQueue queueItem : mPriorityTaskQueueMap.values()) {
			for (int i = 0; i < queueItem.getTaskList().size(); ++i) {
				YyHttpTaskBase task = queueItem.getTaskList().get(i);
				if (task.getUrlString().equals(url)
						&& (contextObj == null || contextObj.equals(task.getResult().mContextObject))) {
					return task;
				}
			}
		}
		return null;
	}

	public boolean isExecuting(String url){
		YyHttpTaskBase task = getExecutingTask(url, null);
		return task == null ? false : true;
	}
	public boolean isExecuting(String url,Object contextObj){
		YyHttpTaskBase task = getExecutingTask(url, contextObj);
		return task == null ? false : true;
	}
	private YyHttpTaskBase getExecutingTask(String url, Object contextObj) {
		YyHttpTaskBase ret = null;
		for (int i = 0; i < mExecutingTaskList.size(); ++i) {

			YyHttpTaskBase tempTaskProxy = mExecutingTaskList.get(i);

			String tmpUrl = tempTaskProxy.getUrlString();
			// Entries without a URL are logged and skipped, never matched.
			if (StringUtils.isNullOrEmpty(tmpUrl)) {
				YLog.error(this, "Null url in http request.");
			} else if (contextObj != null) {
				// 优先匹配Id
				if (contextObj.equals(tempTaskProxy.getResult().mContextObject) &&
						StringUtils.equal(tmpUrl, url)) {
					ret = tempTaskProxy;
					break;
				}
			} else if (StringUtils.equal(tmpUrl, url)) { // 判断请求队列里是否已有该请求
				ret = tempTaskProxy;
				break;
			}
		}
		return ret;
	}

	// 取出下一个请求执行
	private void tryExecuteNextTask() {
		YLog.verbose(TAG, "tryExecuteNextTask Enter:");
		YLog.debug(TAG, "mWorkQueue size: %d", mWorkQueue.size());
		// Submission stops as soon as a submitted task stays in the executor's queue, which
		// happens when every core thread is busy.
		while (mWorkQueue.size() == 0) {
			YyHttpTaskBase task = takeTask();
			if (task == null) {
				YLog.debug(TAG, "no task valid, break!");
				break;
			}

			YLog.debug(TAG, "submit task: %s", task);

			if (!mTaskExecutor.isShutdown()) {
				// The task is both the runnable and the result, so afterExecute can recover it
				// from the future.
				mTaskExecutor.submit(task, task);

				YLog.verbose(TAG, "mExecutingTaskList add:");
				mExecutingTaskList.add(task);
			} else {
				// After shutdown the task has already been dequeued, so it is only logged.
				YLog.error(TAG, "add task to mTaskExecutor" + task.toString());
			}
		}
		YLog.verbose(TAG, "tryExecuteNextTask Exit:");
	}

	// 按优先级规则选取下一个请求，权重依次为 高：3，中：2，低：1
	private YyHttpTaskBase takeTask() {
		YLog.verbose(TAG, "takeTask Enter:");
		YyHttpTaskBase ret = null;
		int totalWeight = 0; // 总权重，高：3，中：2，低：1
		mHitArrayList.clear();
		YyTaskQueue effectQueue = null;

		// Each non-empty queue adds weight equal to its priority and that many slots to
		// mHitArrayList; with High and Low waiting, total 4 gives four slots, three of them High,
		// so nextInt(4) picks High with chance 3/4.
		for (YyTaskQueue queue : mPriorityTaskQueueMap.values()) {
			if (queue.getTaskList().size() > 0) {
				totalWeight += queue.getPriority().getIntValue();
				for (int i = 0; i < queue.getPriority().getIntValue(); i++) {
					mHitArrayList.add(queue);
				}
			}
		}

		if (totalWeight > 0) {
			int effectivePri = mRand.nextInt(totalWeight);
			effectQueue = mHitArrayList.get(effectivePri);
			ret = effectQueue.getTaskList().get(0);//从队列提取请求任务
			ret.dequeue();
			YLog.debug(TAG, "take away task: %s  from queue %s", ret,
					effectQueue.getPriority());

			YLog.verbose(TAG, "takeTask Exit0:");
		} else {
			YLog.verbose(TAG, "takeTask Exit1:");
		}

		mHitArrayList.clear();
		return ret;
	}

	// /////////////////////////////////////////////////////
	// network change callback from os
	// /////////////////////////////////////////////////////
	@Override
	public void onDisconnected(int type) {
	}

	@Override
	public void onConnected(int type) {
		// Restoring the network retries dispatch of waiting tasks.
		tryExecuteNextTask();
	}

	@Override
	public void onConnecting(int type) {
	}

	// /////////////////////////////////////////////////////
	// analyse callback
	// /////////////////////////////////////////////////////
	/**
	 * 处理异步请求返回，注意是运行在YyHttpService线程
	 * 
	 */
	public class YyHttpServiceImplHandler extends Handler {
		private static final String TAG = "YyHttpServiceHandler";

		public YyHttpServiceImplHandler() {
			super(mLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			YLog.verbose(TAG, "handleMessage Enter:");
			YyHttpTaskBase task = (YyHttpTaskBase) msg.obj;

			// 从正在执行的缓冲队列中删除
			YLog.verbose(TAG, "mExecutingTaskList remove:");
			// Removing first frees the URL, so a repeat schedule for it is no longer ignored.
			mExecutingTaskList.remove(task);

			if (task.getResult().mResult == HttpResultBase.Result.Success) {
				doHandleMessageSuccess(task);
			} else {
				doHandleMessageFail(task);
			}

			YLog.verbose(TAG, "handleMessage Exit:");
		}

		private void doHandleMessageSuccess(YyHttpTaskBase task) {
			YyHttpServiceNotifier.notifyResult(task.getResult());

			tryExecuteNextTask();
		}

		private void doHandleMessageFail(YyHttpTaskBase task) {
			// While retries remain no result is sent to listeners; only success or the final
			// failure is notified.
			if (task.getRetryCount() > 0) {//失败重试
				YLog.debug(TAG, "retry task %s", task);
				task.retry();
			} else {
				YLog.debug(TAG, "discard task %s", task);

				YyHttpServiceNotifier.notifyResult(task.getResult());

			}
			// Dispatch resumes after every outcome, since a pool thread has freed up.
			tryExecuteNextTask();
		}
	}
}
