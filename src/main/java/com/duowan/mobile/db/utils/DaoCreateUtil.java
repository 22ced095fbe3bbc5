/*
 * Declares a factory contract whose single method produces a BaseDao.
 */
package com.duowan.mobile.db.utils;

import com.duowan.mobile.db.dao.BaseDao;

public interface DaoCreateUtil {

	public BaseDao createDao();
}
