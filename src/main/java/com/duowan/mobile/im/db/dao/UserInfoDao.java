/*
 * Stores user profiles keyed by uid: real name, state, imid, portrait, platform, network, logout
 * time and remark. Inserts go through an override that turns away null entries and guest uids, and
 * the batch insert repeats that filter to report how many entries were accepted. Batch updates
 * take a uid-keyed SparseIntArray, SparseArray or list and run per-uid updates inside one
 * runInTrans transaction. Lookups return the first matching row and skip uids with no row.
 */
package com.duowan.mobile.im.db.dao;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.db.helper.UserInfoDBHelper;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.utils.ProtoDataConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserInfoDao extends ObjectDao<UserInfo> {


    private static final String UID = "uid";
    private static final String IM_ID = "imid";
    private static final String STATE = "state";//状态
    private static final String REAL_NAME = "realName";
    private static final String PLATFORM = "platform";
    private static final String NETWORK = "network";
    private static final String LAST_LOGOUT_TIME = "lastLogoutTime";
    private static final String REMARK = "remark";
    private static final String PORTRAIT_URL = "portraitUrl";
    private static final String PORTRAIT_LOCAL_FILE = "portraitFile";
    private static final String EXTRAPORTRAIT = "extraPortraits";

    private static final DaoCache mUserDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new UserInfoDao();
        }
    });

    public static UserInfoDao getInstance(){
        return (UserInfoDao)mUserDaoCache.getDao();
    }

    private UserInfoDao(){
        super(UserInfo.class);
    }
    
    public void saveUserInfo(UserInfo info) {
       insert(info);
    }

    /**
     * Null entries and guest uids, as judged by ConnectManager.isGuestUid, get false before
     * reaching the base insert; saveUserInfo and the batch insert both pass through here.
     */
    @Override
    public boolean insert(UserInfo info) {
        if (info == null || ConnectManager.isGuestUid(info.uid)) {
            return false; // we donot support insert guest user
        }
        return super.insert(info);
    }

    /**
     * Inserts each entry through the filtered insert in one transaction, then recounts the entries
     * that pass the same null and guest checks: a batch of a guest, a normal user and a null
     * returns 1. The count comes from that check, not from what each insert returned.
     */
    @Override
    public int insert(final List<UserInfo> batch) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for(UserInfo i : batch){
                    insert(i);
                }
            }
        });

        int validCount = 0;
        for (UserInfo info : batch) {
            if (info != null && !ConnectManager.isGuestUid(info.uid)) {
                validCount++;
            }
        }
        return validCount;
    }
    
    public void saveUserInfo(List<UserInfo> users) {
        insert(users);
    }
    
    public void updateUserRealName(int uid, String realName) {
    	getDBOp(DBOp.UPDATE).addValuePair(REAL_NAME, realName)
    			.addWhereCondition(UID, "=", uid)
    			.execute();
    }

    /**
     * Keys are uids and values the new states; this batch names the table explicitly instead of
     * using the default DBOp.
     */
    public void updateUserStatus(final SparseIntArray list){
        runInTrans(new Runnable() {
           @Override
           public void run() {
               int n = list.size();
               for (int i = 0; i < n; ++i) {
            	   getDBOp(UserInfoDBHelper.USER_INFO_TABLE_NAME, DBOp.UPDATE)
                           .addValuePair(STATE, list.valueAt(i))
                           .addWhereCondition(UID, "=", list.keyAt(i))
                           .execute();
               }
           }
        });
    }
    
    public void updateUserImid(int uid, int imid) {
    	getDBOp(DBOp.UPDATE).addValuePair(IM_ID, imid).addWhereCondition(UID, "=", uid).execute();
    }
    
    /**
     * Keys are uids and values the new imids.
     */
    public void updateUserImid(final SparseIntArray list){
        runInTrans(new Runnable() {
           @Override
           public void run() {
               for (int i=0, n=list.size(); i<n; ++i) {
            	   updateUserImid(list.keyAt(i), list.valueAt(i));
               }
           }
        });
    }
    
    /**
     * Each pair is the portrait url and the local file path. A null url is stored as url_none with
     * the file path cleared, so a pair of null and some path writes url_none and a null file.
     */
    public void updateUserPortrait(final SparseArray<Pair<String, String>> map){
        runInTrans(new Runnable() {
           @Override
           public void run() {
               for (int i=0, n=map.size(); i<n; ++i) {
                   String url;
                   String portrailFilePath;
                   Pair<String, String> value = map.valueAt(i);
                   url = value.first;
                   portrailFilePath = value.second;
                   if (value.first == null) {
                       url = "url_none";
                       portrailFilePath = null;
                   }
                   getDBOp(DBOp.UPDATE).addValuePair(PORTRAIT_URL, url)
                           .addValuePair(PORTRAIT_LOCAL_FILE, portrailFilePath)
                           .addWhereCondition(UID, "=", map.keyAt(i))
                           .execute();
               }
           }
        });
    }
    
    /**
     * Same portrait rules, and also writes the extra portraits string for the uid, or an empty
     * string when extraPortraits has no entry for it.
     */
    public void updateUserPortrait(final SparseArray<Pair<String, String>> map, 
            final SparseArray<String> extraPortraits) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (int i=0, n=map.size(); i<n; ++i) {
                    String url;
                    String portrailFilePath;
                    Pair<String, String> value = map.valueAt(i);
                    url = value.first;
                    portrailFilePath = value.second;
                    if (value.first == null) {
                        url = "url_none";
                        portrailFilePath = null;
                    }
                	getDBOp(DBOp.UPDATE).addValuePair(PORTRAIT_URL, url)
                			.addValuePair(PORTRAIT_LOCAL_FILE, portrailFilePath)
                			.addValuePair(EXTRAPORTRAIT, extraPortraits.get(map.keyAt(i), ""))
                			.addWhereCondition(UID, "=", map.keyAt(i))
                			.execute();
                }
            }
        });
    }
    
    public void updatePlatformInfo(int uid, String platform, String network) {
    	getDBOp(DBOp.UPDATE).addValuePair(PLATFORM, platform)
    			.addValuePair(NETWORK, network)
				.addWhereCondition(UID, "=", uid)
				.execute();
    }
   
    public void updateLastLogoutTime(int uid, int lastLogoutTime) {
    	getDBOp(DBOp.UPDATE).addValuePair(LAST_LOGOUT_TIME, lastLogoutTime)
    			.addWhereCondition(UID, "=", uid)
    			.execute();
    }
    
    /**
     * Keys are uids and values the logout times.
     */
    public void updateLastLogoutTime(final SparseIntArray list){
        runInTrans(new Runnable() {
           @Override
           public void run() {
               for (int i=0, n=list.size(); i<n; ++i) {
            	   updateLastLogoutTime(list.keyAt(i), list.valueAt(i));
               }
           }
        });
    }
    
    /**
     * Skipped when uid is null or 0 or when neither net nor platform is set; otherwise only the
     * fields present are written, so a status carrying just platform leaves network unchanged. The
     * proto uid goes through ProtoDataConverter before matching.
     */
    public void updateUserNetwork(UserProtoParser.UserStatus info){
        if (info.uid == null || info.uid == 0 || (info.net == null && info.platform == null)) {
            return;
        }
        DBOp op = getDBOp(DBOp.UPDATE)
        		.addWhereCondition(UID, "=", ProtoDataConverter.convert(info.uid));
        if(info.net != null){
        	op.addValuePair(NETWORK, info.net.value());
        }
        if(info.platform != null){
        	op.addValuePair(PLATFORM, info.platform.value());
        }
        op.execute();
    }
    
    public void updateUserNetwork(final List<UserProtoParser.UserStatus> infoList) {
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (UserProtoParser.UserStatus info : infoList) {
                	updateUserNetwork(info);
                }
            }
        });
    }

    /**
     * Returns the first matching row, or null when the query returns null or nothing.
     */
    public UserInfo getUserByUid(int uid) {
    	DBOp op = getDBOp(DBOp.SELECT).addWhereCondition(UID, "=", uid);
        List<UserInfo> users = op.query(this);
        return (users == null || users.isEmpty()) ? null : users.get(0);
    }

    /**
     * Null or empty input returns a new empty list without opening a transaction; otherwise uids
     * with no row are skipped.
     */
    public List<UserInfo> getUserByUid(final Collection<Integer> uidList) {
        if (uidList == null || uidList.isEmpty()) {
            return new ArrayList<UserInfo>();
        }
        final List<UserInfo> lst = new ArrayList<UserInfo>();
        runInTrans(new Runnable() {
            @Override
            public void run() {
                for (Integer id : uidList) {
                    UserInfo info = getUserByUid(id);
                    if (info != null) {
                        lst.add(info);
                    }
                }
            }
        });
        return lst;
    }

    /**
     * Treats a null count like zero.
     */
    public boolean existUser(int uid) {
        Integer count = getDBOp(DBOp.SELECT).addOpColumn("count(*)")
        		.addWhereCondition(UID, "=", uid)
        		.queryForInt();
        return count != null && count > 0;
    }

    public void updateUserRemark(int uid, String remark) {
    	getDBOp(DBOp.UPDATE).addValuePair(REMARK, remark)
    			.addWhereCondition(UID, "=", uid)
    			.execute();
    }

    /**
     * Keys are uids and values the new remarks.
     */
    public void updateUserRemark(final SparseArray<String> list){
        runInTrans(new Runnable() {
           @Override
           public void run() {
               for (int i=0, n=list.size(); i<n; ++i) {
            	   updateUserRemark(list.keyAt(i), list.valueAt(i));
               }
           }
        });
    }
}
