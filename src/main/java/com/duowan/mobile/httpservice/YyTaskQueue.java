/*
 * Pairs a priority with a growable list of tasks. Tasks edit that list themselves through
 * getTaskList, which returns the live list rather than a copy.
 */
package com.duowan.mobile.httpservice;

import com.duowan.mobile.httpservice.YyHttpRequestWrapper.YyHttpRequestPriority;

import java.util.ArrayList;

public class YyTaskQueue {
	private YyHttpRequestPriority				mPriority;
	private ArrayList<YyHttpTaskBase>			mTaskList = null;

	public YyTaskQueue(YyHttpRequestPriority priority) {
		mPriority = priority;
		mTaskList = new ArrayList<YyHttpTaskBase>(8);
	}

	YyHttpRequestWrapper.YyHttpRequestPriority getPriority() {return mPriority;}
	ArrayList<YyHttpTaskBase> getTaskList() {return mTaskList;}
}
