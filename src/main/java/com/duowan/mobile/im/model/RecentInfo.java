/*
 * Stores one recent entry keyed by id, holding its Type as an int code, a sender string, a
 * timestamp and a forum flag.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;

@DBTable
public class RecentInfo {
	
	public enum Type{
		FRIEND(0),
		LBS(1);
		
		private int mValue;
		Type(int v){
			mValue = v;
		}
		
		public int value(){
			return mValue;
		}
		
		/**
		 * Maps a stored int back to a constant; any code other than 0 or 1 yields null, so callers
		 * must check.
		 */
		public static Type valueOf(int value) {
	        switch (value) {
	            case 0:
	                return FRIEND;
	            case 1:
	                return LBS;
	        }
	        return null;
	    }
	}
	
	@DBColumn(isNotNull=true, isPrimary=true, indexType = 1)
    public int id;
	
	@DBColumn(indexType = {}, isNotNull=true, isPrimary=false)
    public int type = Type.FRIEND.value();
	
	@DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
	public String sender;
	
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long timeStamp;
    
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public boolean isForum;
}
