/*
 * Opens the per-user contact database at schema version 1, with BlackUserInfo as its only object
 * table and no upgrade steps of its own.
 */
package com.duowan.mobile.im.db.helper;

import com.duowan.mobile.db.utils.ObjectDBHelper;
import com.duowan.mobile.im.model.BlackUserInfo;

public class ContactDBHelper extends ObjectDBHelper {

    private static final int DATABASE_VERSION = 1;

    public ContactDBHelper(String userName) {
        super(userName, DATABASE_VERSION);
        super.setObjectTableClass(BlackUserInfo.class);
    }
}
