/*
 * Keeps one shared registry of databases looked up by integer id, creating a DatabaseImpl when an
 * id is not yet present.
 */
package com.bratevik.db;

import com.bratevik.db.impl.DatabaseImpl;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	private List<IDatabase> mListDB = new ArrayList<IDatabase>();
	private static DBManager instance = null;

	public static DBManager getInstance() {
		if (instance == null) {
			instance = new DBManager();
		}
		return instance;
	}

	private DBManager() {
	}

	/**
	 * Adds without checking the id, so calling it twice for one id leaves two entries and
	 * openDatabase returns the earlier one.
	 */
	public IDatabase createDatabase(int dbId) {
		IDatabase db = new DatabaseImpl(dbId);
		mListDB.add(db);
		return db;
	}

	public IDatabase openDatabase(int dbId) {
		for (IDatabase db : mListDB) {
			if (db.getDBId() == dbId) {
				return db;
			}
		}

		return null;
	}

	public IDatabase openOrCreateDatabase(int dbId) {
		IDatabase db = openDatabase(dbId);
		if (db == null) {
			db = createDatabase(dbId);
		}

		return db;
	}
}
