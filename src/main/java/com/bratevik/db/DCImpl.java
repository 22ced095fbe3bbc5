/*
 * Reads the dwUid column from row 1 of the E_TBL_LOGINUINFO table in database 0, opened through
 * DCHelper.
 */
package com.bratevik.db;

public class DCImpl {

	public static int getUserId() {
		IDatabase db = DCHelper.openOrCreateDatabase(0);
		ITable loginUInfotable = db.getTable(ProtoTable.TABLE_ID.E_TBL_LOGINUINFO.ordinal());
		IRow row = loginUInfotable.getRow(1);
		int uid = row.getInt32(ProtoTable.LOGINUINFO.dwUid.ordinal());
		return uid;
	}

}
