/*
 * Turns each row of a cursor into an object through a RowMapper and collects the results in a
 * list. When an expected row count is set, the list is presized and then padded with nulls up to
 * that count.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorExtractor<T> {

	private final RowMapper<T>	rowMapper;
	private final int			rowsExpected;

	public CursorExtractor(RowMapper<T> rowMapper) {
		this(rowMapper, 0);
	}

	public CursorExtractor(RowMapper<T> rowMapper, int rowsExpected) {
		this.rowMapper = rowMapper;
		this.rowsExpected = rowsExpected;
	}

	public List<T> extractData(Cursor c) {
		List<T> results = (this.rowsExpected > 0 ? new ArrayList<T>(this.rowsExpected) : new ArrayList<T>());

		if (null != c) {
			int rowNum = 0;
			int cnt = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < cnt; ++i) {
				results.add(rowMapper.mapRow(c, rowNum++));
				c.moveToNext();
			}
		}

		// pad with nulls up to the expected row count
		if (this.rowsExpected > 0 && results.size() < this.rowsExpected) {
			// With rowsExpected 3 and one row read, count is 2, giving [row0, null, null]. Extra
			// rows beyond the expected count are never trimmed.
			int count = this.rowsExpected - results.size();
			for (int i = 0; i < count; ++i) {
				results.add(null);
			}
		}

		return results;
	}
}
