/*
 * Bounded FIFO of HistoryItem entries that holds at most 10. A push onto a full queue evicts the
 * oldest entry first. Every instance method synchronizes on the queue. save serializes the whole
 * queue object to a private file. The static load rebuilds it, returning null when the file is
 * missing and deleting the file when reading or deserialization fails.
 */
package com.yy.sdk.stat;

import android.content.Context;

import com.yy.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;

public class HistoryQueue implements Serializable {
	/**
	 * A fixed serialVersionUID lets files written by an earlier build still deserialize as long as
	 * the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private static final String TAG = "stat-sdk";
	private static final int MAX_SAVED_COUNT = 10;
	private static final String FILE_NAME = "yy_stat_history";

	private LinkedList<HistoryItem> mHistoryList;

	public HistoryQueue() {
		mHistoryList = new LinkedList<HistoryItem>();
	}

	/**
	 * Returns null on an empty queue, whereas getFirst and removeFirst throw
	 * NoSuchElementException there.
	 */
	public synchronized HistoryItem poll() {
		return mHistoryList.poll();
	}

	public synchronized void push(HistoryItem item) {
		// For example, with 10 items queued, pushing an 11th drops the head and appends the new
		// one, so the count stays at 10.
		if (mHistoryList.size() >= MAX_SAVED_COUNT) {
			mHistoryList.removeFirst();
		}
		mHistoryList.addLast(item);
	}

	public synchronized HistoryItem getFirst() {
		return mHistoryList.getFirst();
	}

	public synchronized void removeFirst() {
		mHistoryList.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return mHistoryList.isEmpty();
	}

	public synchronized int size() {
		return mHistoryList.size();
	}

	public synchronized void clear() {
		mHistoryList.clear();
	}

	public synchronized void save(Context ctx) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			// Serializing the queue object itself also writes each queued HistoryItem; holding the
			// lock keeps the list from changing mid-write.
			oos.writeObject(this);

			byte[] data = baos.toByteArray();
			oos.close();
			baos.close();

			FileOutputStream fos = ctx.openFileOutput(FILE_NAME, 0);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}

			Log.i(TAG, "##HistoryQueue saved item count=" + size());
		} catch (IOException e) {
			Log.e(TAG, "HistoryQueue saving failed", e);
		}
	}

	public static HistoryQueue load(Context ctx) {
		HistoryQueue histories = null;
		File f = new File(ctx.getFilesDir(), FILE_NAME);
		if (!f.exists())
			return null;

		boolean isFileError = false;
		FileInputStream fis = null;
		try {
			fis = ctx.openFileInput(FILE_NAME);
			byte[] data = new byte[fis.available()];
			fis.read(data);

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);
			// A file holding a different type makes this cast throw ClassCastException, which the
			// general catch handles.
			histories = (HistoryQueue) ois.readObject();
			ois.close();
			bais.close();

			Log.i(TAG, "##HistoryQueue loaded item count=" + histories.size());
		} catch (IOException e) {
			isFileError = true;
			Log.d(TAG, "HistoryQueue not found when loading", e);
		} catch (Exception e) {
			isFileError = true;
			Log.e(TAG, "HistoryQueue exception", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Deleting an unreadable file means the next load returns null and the caller can
			// start a fresh queue.
			if (isFileError && f.exists()) {
				f.delete();
			}
		}

		return histories;
	}
}
