/*
 * Maps each row to the integer in its first column, ignoring rowNum.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;

public class SingleIntegerColumnRowMapper implements RowMapper<Integer> {

	@Override
	public Integer mapRow(Cursor cursor, int rowNum) {
		return cursor.getInt(0);
	}
}
