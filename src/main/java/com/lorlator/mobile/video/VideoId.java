/*
 * Holds a video session's identifiers and rates; saveInfo copies sid into subSid and derives two
 * stream ids from the media ids.
 */
package com.lorlator.mobile.video;

public class VideoId {
	public int uid;
	public int sid;
	public int subSid;
	public int loginStamp;
	public int appid;
	public byte[] cookies;
	public int miId;
	public long myStreamId;
	public long streamId;
	public int minRate;
	public int curRate;
	public int maxRate;
	public String networkDomain;
	
	public void saveInfo(int uid,int sid,int myMid, int otherMid,
			int loginStamp,byte[] cookies) {
		this.uid=uid;
		this.sid=sid;
		this.subSid=sid;
		this.loginStamp=loginStamp;
		this.cookies=cookies;
		miId=myMid;
		// The mask keeps a negative low id from filling the high half. With myMid 1 and otherMid
		// 2, this gives 0x0000000100000002, and streamId is 0x0000000200000001.
		myStreamId =((long) myMid <<32) | (otherMid & 0xFFFFFFFFL);
		streamId =((long) otherMid<<32) | (myMid & 0xFFFFFFFFL);
	}
	

    public void saveUidSid(int uid, int sid) {
        this.uid = uid;
        this.sid = sid;
    }
}
