/*
 * Database helper that builds one table per registered class through ObjectTableCreater when the
 * database is first created. Classes must be set before onCreate runs.
 */
package com.duowan.mobile.db.utils;

import android.database.sqlite.SQLiteDatabase;

import com.duowan.mobile.utils.FP;

import java.util.ArrayList;
import java.util.List;

/**
 *  主要用于直接存储对象
 */
public class ObjectDBHelper extends DBHelper {

	private List<Class<?>> mClsList;
	
	public ObjectDBHelper(String dbName, int version) {
		super(dbName, version);
	}
	
	public void setObjectTableClass(Class<?>...classes) {
		mClsList = new ArrayList<Class<?>>();
		for (Class<?> e : classes) {
			mClsList.add(e);
		}
	}
	
	public void setObjectTableClass(List<Class<?>> list) {
		// Keeps the caller's list itself, so later changes to it are seen by onCreate.
		mClsList = list;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (this) {
			if(!FP.empty(mClsList)) {
				ObjectTableCreater tc = new ObjectTableCreater();
				for (Class<?> cls : mClsList) {
					tc.createObjectTable(cls, db);
				}
			}
		}
	}
	
}
