/*
 * Keeps the recent-contacts list, one row per id with a type of FRIEND or LBS, a timestamp and a
 * sender string set by the LBS sender methods. Timestamps are written through INSERT ops, and the
 * list versions stamp every id with one shared time inside a single transaction. Reads pick rows
 * by id or by type.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RecentInfoDao extends ObjectDao<RecentInfo> {

	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String TIME_STAMP = "timeStamp";
	private static final String SENDER = "sender";

	private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
		@Override
		public BaseDao createDao() {
			return new RecentInfoDao();
		}
	});

	public static RecentInfoDao getInstance() {
		return (RecentInfoDao) sDaoCache.getDao();
	}

	private RecentInfoDao() {
		super(RecentInfo.class);
	}

	/**
	 * Reads the clock once, so every id in the batch gets the same timestamp.
	 */
	public void updateRecentTime(final Collection<Integer> uids) {
		runInTrans(new Runnable() {
			@Override
			public void run() {
				long ts = TimeUtils.curTimeInMillis();
				for (Integer id : uids) {
					updateRecentTime(id, ts);
				}
			}
		});
	}

	/**
	 * Written as an INSERT carrying id, type FRIEND and the given time rather than as an UPDATE.
	 */
	public void updateRecentTime(int id, long time) {
		getDBOp(DBOp.INSERT).addValuePair(TIME_STAMP, time).addValuePair(ID, id)
				.addValuePair(TYPE, RecentInfo.Type.FRIEND.value()).execute();
	}

	/**
	 * Same insert with type LBS.
	 */
	public void updateLBSRecentTime(int id, long time) {
		getDBOp(DBOp.INSERT).addValuePair(TIME_STAMP, time).addValuePair(ID, id)
				.addValuePair(TYPE, RecentInfo.Type.LBS.value()).execute();
	}

	public void updateLBSRecentTime(final List<Integer> uids) {
		runInTrans(new Runnable() {
			@Override
			public void run() {
				long ts = TimeUtils.curTimeInMillis();
				for (Integer id : uids) {
					updateLBSRecentTime(id, ts);
				}
			}
		});
	}
	
	/**
	 * Matches by id alone, so a FRIEND row with the same id is updated too.
	 */
	public void updateLBSRecentSender(int id, String sender){
		getDBOp(DBOp.UPDATE).addValuePair(SENDER, sender)
				.addWhereCondition(ID, "=", id).execute();
	}
	
	/**
	 * Pairs ids and senders by index; senders must have at least ids.size() entries or List.get
	 * throws.
	 */
	public void updateLBSRecentSenders(final List<Integer> ids, final List<String> senders){
		runInTrans(new Runnable() {
			@Override
			public void run() {
				for(int i = 0; i < ids.size(); i++){
					updateLBSRecentSender(ids.get(i), senders.get(i));
				}
			}
		});
	}

	public RecentInfo getRecentById(int uid) {
		return getDBOp(DBOp.SELECT).addWhereCondition(ID, "=", uid).queryForObject(this);
	}

	public List<RecentInfo> queryRecentFriendList() {
		return getDBOp(DBOp.SELECT).addWhereCondition(TYPE, "=", RecentInfo.Type.FRIEND.value()).query(this);
	}

	public List<RecentInfo> queryRecentLBSList() {
		return getDBOp(DBOp.SELECT).addWhereCondition(TYPE, "=", RecentInfo.Type.LBS.value()).query(this);
	}

	/**
	 * Ids with no row are skipped, so the result can be shorter than ids.
	 */
	public List<RecentInfo> getRecentByIds(final Collection<Integer> ids) {
		final List<RecentInfo> list = new ArrayList<RecentInfo>();
		runInTrans(new Runnable() {
			@Override
			public void run() {
				for (Integer uid : ids) {
					RecentInfo info = getRecentById(uid);
					if (info != null) {
						list.add(info);
					}
				}
			}
		});
		return list;
	}

	/**
	 * Deletes by id whatever the type.
	 */
	public void removeRecentInfo(int uid) {
		getDBOp(DBOp.DELETE).addWhereCondition(ID, "=", uid).execute();
	}
}
