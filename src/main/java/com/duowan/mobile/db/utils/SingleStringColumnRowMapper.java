/*
 * Maps each row to the string in its first column, ignoring rowNum.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;

public class SingleStringColumnRowMapper implements RowMapper<String> {

	@Override
	public String mapRow(Cursor cursor, int rowNum) {
		return cursor.getString(0);
	}
}
