/*
 * Persists the CallStat of the call in progress with Java serialization to a private file, so the
 * record survives if the process dies mid-call. saveCurCall overwrites that file and clearCurCall
 * deletes it. loadLastCall reads it back, returning null when the file is absent and deleting the
 * file when it cannot be read or deserialized.
 */
package com.yy.sdk.stat;

import android.content.Context;

import com.lorlator.mobile.video.stat.CallStat;
import com.yy.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CurrentCall {
	private static final String TAG = "stat-sdk";
	private static final String FILE_NAME = "cur_call";

	private Context mContext;

	public CurrentCall(Context ctx) {
		mContext = ctx;
	}

	public void saveCurCall(CallStat stat) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The object is serialized into memory first, so a serialization failure throws before
			// openFileOutput truncates the existing file.
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(stat);

			byte[] data = baos.toByteArray();
			oos.close();
			baos.close();

			// Mode 0 is MODE_PRIVATE, which replaces any earlier contents.
			FileOutputStream fos = mContext.openFileOutput(FILE_NAME, 0);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}

			Log.i(TAG, "##CallStat saved, timestamp=" + stat.timestamp);
		} catch (IOException e) {
			Log.e(TAG, "CallStat saving failed", e);
		}
	}

	public void clearCurCall() {
		File lastCallFile = new File(mContext.getFilesDir(), FILE_NAME);
		if (lastCallFile.exists()) {
			lastCallFile.delete();
			Log.i(TAG, "last call record deleted.");
		}
	}

	public CallStat loadLastCall() {
		CallStat stat = null;
		File f = new File(mContext.getFilesDir(), FILE_NAME);
		if (!f.exists())
			return null;

		boolean isFileError = false;
		FileInputStream fis = null;
		try {
			fis = mContext.openFileInput(FILE_NAME);
			byte[] data = new byte[fis.available()];
			fis.read(data);

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bais);
			stat = (CallStat) ois.readObject();
			ois.close();
			bais.close();

			Log.i(TAG, "##CallStat loaded, timestamp=" + stat.timestamp);
		} catch (IOException e) {
			isFileError = true;
		} catch (Exception e) {
			Log.e(TAG, "CallStat class error when loading", e);
			isFileError = true;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// an unreadable record is dropped
			if (isFileError && f.exists()) {
				f.delete();
			}
		}
		return stat;
	}
}
