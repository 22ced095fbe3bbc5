/*
 * Maps the cursor's current row, numbered rowNum from zero, to one object.
 */
package com.duowan.mobile.db.utils;

import android.database.Cursor;

public interface RowMapper<T> {

	T mapRow(Cursor cursor, int rowNum);
}
