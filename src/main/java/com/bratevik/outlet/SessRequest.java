/*
 * Builds the outgoing requests of the session module, one nested class per request kind. Each
 * class's marshall pushes its own fields through the ProtoReq push helpers and then calls
 * super.marshall(). SessBaseReq.marshall then pushes the shared sid and context string and hands
 * off to ProtoReq, so in call order each body is subclass fields, then sid, then context. modType
 * is 1 for every class, and reqType picks the kind from ReqType. The mic requests all share
 * SESS_MIC_REQ and differ by a leading command int from the MIC_CMD constants. A caller constructs
 * a request, fills any public fields or props, optionally sets sid and context, and then calls
 * marshall.
 */
package com.bratevik.outlet;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bratevik.base.ProtoReq;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Acts only as a namespace: it has no instance members, and every request type is a static nested
 * class.
 */
public class SessRequest
{
    /**
     * Request-kind codes returned by reqType; they are neither contiguous nor in declaration
     * order, so a new kind needs a code checked against every value here.
     */
    public static class ReqType
    {
        public final static int SESS_JOIN_REQ = 1;
        public final static int SESS_LEAVE_REQ = 3;
        public final static int SESS_CHANGESUBCHANNEL_REQ = 2;
        public final static int SESS_TEXTCHAT_REQ = 8;
        public final static int SESS_UINFO_REQ = 12;
        public final static int SESS_GET_VEDIO_INFO = 10;
        public final static int SESS_ONLINE_REQ = 7;
        public final static int SESS_ENQ_REQ = 4;
        public final static int SESS_DEQ_REQ = 5;
        public final static int SESS_SERVICEDATA_REQ = 6;
        public final static int SESS_UINFO_PAGE_REQ = 16;
        public final static int SESS_SUBCHINFO_REQ = 17;
        public final static int SESS_GET_MEDIA_INFO = 14;
        public final static int SESS_GET_CHINFO_REQ = 15;
        public final static int SESS_ONECHAT_REQ = 18;
        public final static int SESS_APP_SUBSCRIBE = 11;
        public final static int SESS_PULL_ADMIN_REQ = 19;
        public final static int SESS_SUB_BROADCAST_REQ = 29;
        public final static int SESS_PULL_SUBCH_ADMIN_REQ = 30;
        public final static int SESS_USER_CHAT_CTRL_REQ = 112;
        public final static int SESS_MIC_REQ = 28;
        public final static int SESS_STATE_REPORT = 110;
        public final static int SESS_TRANSMIT_DATA = 111;
        public static final int SESS_UPDATE_CHANNEL_INFO_REQ = 113;
        public static final int SESS_KICK_OFF_REQ = 114;
        public static final int SESS_DIRECT_KICK_OFF_REQ = 115;
        public static final int SESS_DISABLE_VOICE_REQ = 116;
        public static final int SESS_BROADCAST_IMG = 117;
        public final static int SESS_SET_APPID = 104;
        
    }
    
    /**
     * Common base of every request below: modType always returns 1, and marshall pushes the sid
     * and context after whatever a subclass pushed first.
     */
    public static class SessBaseReq extends ProtoReq
    {
        public static final int mtype = 1;
        /**
         * Top-level sid; stays 0 unless a subclass constructor or setSid assigns it, and several
         * constructors below leave it untouched.
         */
        protected int mSid;
        /**
         * Starts as an empty string so marshall has a string to push even when setCtx is never
         * called; setCtx(null) would pass null on to pushString16.
         */
        protected String mContext = "";

        @Override
        public int modType()
        {
            return mtype;
        }

        public void setCtx(String ctx)
        {
            mContext = ctx;
        }

        public void setSid(int sid)
        {
            mSid = sid;
        }

        /**
         * Runs last in every subclass chain: subclasses push their own fields and then call this,
         * so sid and context follow the subclass body before ProtoReq.marshall produces the bytes.
         */
        @Override
        public byte[] marshall()
        {
            pushInt(mSid);
            pushString16(mContext);
            return super.marshall();
        }
    }
    
    /**
     * Command codes pushed as the first int by the mic request classes below, which all share
     * reqType SESS_MIC_REQ; this value is what separates them in the marshalled body, so the codes
     * must stay distinct.
     */
    public static final int
    MIC_CMD_JOIN_MIC      = 0,
    MIC_CMD_LEAVE_MIC     = 1,
    MIC_CMD_KICKOFF       = 2,
    MIC_CMD_TUOREN        = 3,
    MIC_CMD_MOVE_TOP      = 4,
    MIC_CMD_MUTE          = 5,
    MIC_CMD_DOUBLE_TIME   = 6,
    MIC_CMD_DISABLE       = 7,
    MIC_CMD_KICKALL       = 8,
    MIC_CMD_INVITE_MODCHORUS    = 9,
    MIC_CMD_INVITE_CHORUS_RES   = 10,
    MIC_CMD_ADMIN_MODCHORUS     = 11,
    MIC_CMD_MOVE_QUEUE          = 12
    ;
    
    /**
     * The constructor leaves mSid at 0, so setSid is needed when a non-zero sid must be sent.
     */
    public static class SessBroadcastImageReq extends SessBaseReq {  
        private static final int rtype = ReqType.SESS_BROADCAST_IMG;
        int mReserve1;
        int mReserve2;
        long mUniqueSeq;
        byte[] mData= null;

        public SessBroadcastImageReq(int reserve1,int reserve2,long uniqueSeq, byte[] data) {
         
            this.mReserve1 = reserve1;
            mReserve2 = reserve2;
            mUniqueSeq = uniqueSeq;
            mData = data;
        }

        public int reqType() {
            return rtype;
        }

        /**
         * Order is reserve1, reserve2, the 64-bit sequence via pushInt64, then the raw data, all
         * ahead of the base sid and context.
         */
        public  byte[] marshall() {
            pushInt(mReserve1);
            pushInt(mReserve2);
            pushInt64(mUniqueSeq);
            pushBytes(mData);
            return super.marshall();
        }
    }
    public static class SessPullSubChAdminReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_PULL_SUBCH_ADMIN_REQ;
        /**
         * Holds its own copy of the caller's list, so later changes to that list do not alter this
         * request.
         */
        public ArrayList<Integer> mSubSids = new ArrayList<Integer>();
        /**
         * subSids must be non-null or the for-each loop throws; duplicates are kept as given.
         */
        public SessPullSubChAdminReq(int sid,ArrayList<Integer> subSids)
        {
            super.mSid = sid;
            for(Integer subSid : subSids)
            {
                mSubSids.add(subSid);
            }
        }
        @Override
        public int reqType()
        {
            return rtype;
        }
        @Override
        public byte[] marshall()
        {
            // mSubSids is public, so a caller may have set it to null; that case goes out as count
            // 0 with no entries. Example: a list [5, 9] pushes 2, 5, 9.
            if(mSubSids == null)
            {
                pushInt(0);
            }
            else
            {
                pushInt(mSubSids.size());
                for(Integer subSid : mSubSids)
                {
                    // Unboxes each Integer, so a null element in the list throws
                    // NullPointerException here.
                    pushInt(subSid);
                }
            }
            
            return super.marshall();
        };
    }

    public static class SessSubBroadcastReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_SUB_BROADCAST_REQ;
        private boolean mSub;
        private int mSvcType;

        public SessSubBroadcastReq(int sid,boolean bSub,int svctype)
        {
            super.mSid = sid;
            mSub = bSub;
            mSvcType = svctype;
            
        }

        @Override
        public int reqType()
        {
            return rtype;
        }

        @Override
        public byte[] marshall()
        {
            // Flag first, then service type, ahead of the base fields.
            pushBool(mSub);
            pushInt(mSvcType);
            return super.marshall();
        }
    }
    public static class SessDisableVoiceReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_DISABLE_VOICE_REQ;
        private int mSubSid;
        private boolean mDisable;
        private int mBeOperated;
        private byte[] mReason = null;

        /**
         * uSid goes into the base mSid; the other arguments form the subclass body.
         */
        public SessDisableVoiceReq(int uSid,int subSid,boolean disable,int beOperated,byte[] reason) {
            super.mSid = uSid;
            this.mSubSid = subSid;
            this.mDisable = disable;
            this.mBeOperated = beOperated;
            this.mReason = reason;
        }

        public int reqType() {
            return rtype;
        }

        /**
         * Order: subSid, disable flag, mBeOperated, then the reason bytes.
         */
        public  byte[] marshall() {
            pushInt(mSubSid);
            pushBool(mDisable);
            pushInt(mBeOperated);
            pushBytes(mReason);
            return super.marshall();
        }
    }

    /**
     * Same body as SessKickOffReq, field for field; only reqType differs (115 instead of 114), so
     * the two are told apart by request kind alone.
     */
    public static class SessDirectKickOffReq extends SessKickOffReq
    {
        public static final int rtype = ReqType.SESS_DIRECT_KICK_OFF_REQ;
        
        public SessDirectKickOffReq(int uSid,int subSid,int  beRemovedUid,int  secs,byte[] bRelease )
        {
            super(uSid, subSid, beRemovedUid, secs, bRelease);
        }
        @Override
        public int reqType()
        {
            return rtype;
        }
        
        /**
         * Delegates to SessKickOffReq.marshall, so the pushed fields and their order match a plain
         * kick-off exactly.
         */
        @Override
        public byte[] marshall(){
           return super.marshall();
        }
    }
    
    public static class SessKickOffReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_KICK_OFF_REQ;
        
        private int mSubSid;
        private int mBeRemoved;
        private int mSecs;
        private byte[] mReason = null;
        
        /**
         * bRelease is stored as the reason bytes that marshall pushes last.
         */
        public SessKickOffReq(int uSid,int subSid,int  beRemovedUid,int  secs,byte[] bRelease )
        {
            super.mSid = uSid;
            this.mSubSid = subSid;
            this.mBeRemoved = beRemovedUid;
            this.mSecs = secs;
            this.mReason = bRelease;
        }
        @Override
        public int reqType()
        {
            return rtype;
        }
        
        /**
         * Order: subSid, removed uid, secs, reason bytes, then the base sid and context.
         */
        @Override
        public byte[] marshall(){
            pushInt(mSubSid);
            pushInt(mBeRemoved);
            pushInt(mSecs);
            pushBytes(mReason);
            
           return super.marshall();
        }
    }

    
    public static class SessUpdateChInfoReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_UPDATE_CHANNEL_INFO_REQ;
        private int mSubSid;
        /**
         * Keyed by int internally, but setProps only accepts short keys, so every stored key
         * survives the (short) cast in marshall.
         */
        private SparseArray<byte[]> mProps = new SparseArray<byte[]>();

        public SessUpdateChInfoReq(int sid,int subSid) {
            super.mSid = sid;
            mSubSid = subSid;
            
        }

        /**
         * A null val is ignored rather than stored; setting the same key again replaces the
         * earlier bytes, since SparseArray.put overwrites.
         */
        public void setProps(short key, byte[] val) {
            if (val != null)
                mProps.put(key, val);            
        }

        public int reqType() {
            return rtype;
        }

        /**
         * Pushes subSid, the entry count, then each short key with its bytes; SparseArray walks
         * keys in ascending order, so setProps(7,a) then setProps(2,b) pushes subSid, 2, 2, b, 7,
         * a.
         */
        public  byte[] marshall() {
            pushInt(mSubSid);
            final int size = mProps.size();
            pushInt(size);
            for (int i = 0; i < size; i++) {
                final int key = mProps.keyAt(i);
                pushShort((short)key);
                pushBytes(mProps.get(key));
            }
            return super.marshall();
        }
    }
    
    /**
     * Carries no body of its own; only the sid and context from the base are pushed.
     */
    public static class SessPullAdminReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_PULL_ADMIN_REQ;

        public SessPullAdminReq(int sid) {
            super.mSid = sid;
        }

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            return super.marshall();
        }
    }

    public static class SessOneChatReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_ONECHAT_REQ;
        public int mToUid;
        public String mChat;

        /**
         * Leaves mSid at 0; chat must be non-null or getBytes throws in marshall.
         */
        public SessOneChatReq(int toUid,String chat) {
            mToUid = toUid;
            mChat = chat;
        }

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mToUid);
            try {
                // UTF-16LE takes two bytes per BMP character, low byte first, so "hi" becomes the
                // 4 bytes 68 00 69 00; this class uses pushBytes32 where TextChatReq uses
                // pushBytes for the same encoding.
                pushBytes32(mChat.getBytes("utf-16LE"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return super.marshall();
        }
    }
    
    /**
     * Uses reqType SESS_MIC_REQ with command MIC_CMD_MOVE_QUEUE (12); the mic_first argument is
     * stored as mUid.
     */
    public static class SessMoveQueueReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_MOVE_QUEUE;
        public boolean mDown;

        public int mUid;
        public SessMoveQueueReq(boolean isDown,int mic_first) {
            mDown = isDown;
            mUid = mic_first;
        }

        public int reqType() {
            return rtype;
        }

        /**
         * Order: command, direction flag, uid.
         */
        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushBool(mDown);
            pushInt(mUid);

            return super.marshall();
        }
    }
    
    /**
     * No constructor: res and mic_first are public and must be set before marshall, otherwise both
     * go out as 0.
     */
    public static class SessInviteChorusMicRes extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        /**
         * Private here, so unlike most mic classes the command cannot be reassigned by a caller.
         */
        private int mic_cmd = MIC_CMD_INVITE_CHORUS_RES;
        public int res;
        public int mic_first;
        
        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushInt(res);
            pushInt(mic_first); 
            return super.marshall();
        }
    }
    
    /**
     * No constructor; bAdd, invitee and mic_first stay false, 0 and 0 until a caller sets them.
     */
    public static class SessInviteModChorusMic extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        private int mic_cmd = MIC_CMD_INVITE_MODCHORUS;
        public boolean bAdd;
        public int invitee;
        public int mic_first;

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushBool(bAdd);
            pushInt(invitee);
            pushInt(mic_first);
            return super.marshall();
        }
    }

    /**
     * Same field layout and push order as SessInviteModChorusMic; only the command code differs
     * (11 instead of 9).
     */
    public static class SessAdminModChorusMic extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        private int mic_cmd = MIC_CMD_ADMIN_MODCHORUS;
        public boolean bAdd;
        public int invitee;
        public int mic_first;

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushBool(bAdd); 
            pushInt(invitee);
            pushInt(mic_first);
            return super.marshall();
        }
    }


    /**
     * The body is just the command int; mic_cmd is public, and marshall pushes whatever value it
     * holds at that moment.
     */
    public static class SessMicKickAllReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_KICKALL;

        public SessMicKickAllReq() {
        
        }
        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            return super.marshall();
        }
    }

    /**
     * Pushes command 7 followed by the disable flag.
     */
    public static class SessMicDisableReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_DISABLE;
        boolean mdisable;
        public SessMicDisableReq(boolean disable) {
            mdisable = disable;
        }

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushBool(mdisable);
            return super.marshall();
        }
    }

    /**
     * The body is only command 6.
     */
    public static class SessMicDoubleTimeReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_DOUBLE_TIME;

        public SessMicDoubleTimeReq() {

        }
        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            return super.marshall();
        }
    }

    /**
     * Pushes command 5 followed by the mute flag.
     */
    public static class SessMicMuteReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_MUTE;

        public boolean mute;
        public SessMicMuteReq(boolean isMute) {
            mute = isMute;
        }

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushBool(mute);
            return super.marshall();
        }
    }

    /**
     * Pushes command 4 followed by the target uid.
     */
    public static class SessMicMoveTopReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_MOVE_TOP;
        public int muid;
        public SessMicMoveTopReq(int uid) {
            muid = uid;
        }

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushInt(muid);
            return super.marshall();
        }
    }

    /**
     * Pushes command 3 followed by the target uid.
     */
    public static class SessMicTuorenReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_TUOREN;
        public int muid;

        public SessMicTuorenReq(int uid) {
            muid = uid;
        }

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushInt(muid);
            return super.marshall();
        }
    }

    /**
     * Pushes command 2 followed by the target uid; SessKickOffReq instead uses its own reqType
     * rather than a mic command.
     */
    public static class SessMicKickOffReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_KICKOFF;
        public int muid;

        public SessMicKickOffReq(int uid) {
            muid = uid;
        }

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            pushInt(muid);
            return super.marshall();
        }
    }

    /**
     * The body is only command 1.
     */
    public static class SessMicLeaveReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_LEAVE_MIC;

        public SessMicLeaveReq() {
       
        }
        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);  
            return super.marshall();
        }
    }

    /**
     * The body is only command 0; the sid comes from setSid, since the constructor leaves it at 0.
     */
    public static class SessMicJoinReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_MIC_REQ;
        public int mic_cmd = MIC_CMD_JOIN_MIC;

        public SessMicJoinReq() {

        }
        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mic_cmd);
            return super.marshall();
        }
    }

    public static class SessUserChatCtrlReq extends SessBaseReq {
        public static final int rtype = ReqType.SESS_USER_CHAT_CTRL_REQ;
        public int mUid;
        public int mSubSid;
        
        /**
         * topSid goes into the base mSid, so only uid and subSid form the subclass body.
         */
        public SessUserChatCtrlReq(int uid,int topSid,int subSid) {
            mUid = uid;
            mSid = topSid;
            mSubSid = subSid;
        }

        public int reqType() {
            return rtype;
        }

        public  byte[] marshall() {
            pushInt(mUid);
            pushInt(mSubSid);
            return super.marshall();
        }
    }
    public static class SessTransmitData extends SessBaseReq
    {

        public final static int rtype = ReqType.SESS_TRANSMIT_DATA;
        public int mInnerUri;
        public byte[] mPayload;
        public String mDstServerName;
        public boolean mBwrapperRouter;

        public SessTransmitData(int tsid,String dstSvrName,boolean bWrapperRouter,int innerUri, byte[] payload)
        {
            mSid = tsid;
            mDstServerName = dstSvrName;
            mBwrapperRouter = bWrapperRouter;
            mInnerUri = innerUri;
            mPayload = payload;
        }

        @Override
        public  int reqType()
        {
            return rtype;
        }

        @Override
        public  byte[] marshall()
        {
            // Order: server name via pushString16, routing flag, inner uri, then the payload via
            // pushBytes32.
            pushString16(mDstServerName);
            pushBool(mBwrapperRouter);
            pushInt(mInnerUri);
            pushBytes32(mPayload);
            return super.marshall();
        }

    }
    public static class SessStateReport extends SessBaseReq
    {
        public static final int shouldHaveVideo = 0;
        public static final int receivedVideoStream = 1;

        public final static int rtype = ReqType.SESS_STATE_REPORT;
        public int mSubSid;
        /**
         * Public and filled by the caller before marshall; each put on an existing key replaces
         * its value.
         */
        public SparseIntArray state = new SparseIntArray();

        public SessStateReport(int tsid,int subSid)
        {
            mSid = tsid;
            mSubSid = subSid;
        }

        public int reqType()
        {
            return rtype;
        }

        /**
         * Pushes subSid, the pair count, then each key and value as ints in ascending key order;
         * e.g. state {1→0, 0→1} pushes subSid, 2, 0, 1, 1, 0.
         */
        public  byte[] marshall()
        {
            pushInt(mSubSid);
            int len = state.size();
            pushInt(len);
            for(int i = 0; i < len; i++)
            {
                int k = state.keyAt(i);
                int v = state.valueAt(i);
                pushInt(k);
                pushInt(v);
            }
            return super.marshall();
        }

    }
    public static class SessGetSubChInfoReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_SUBCHINFO_REQ;
        public int[] mSubsids; 
        public boolean mIsAll;
        public short[] mKeys;
        
        /**
         * The three-argument form sets mKeys to null; marshall hands that null to pushShortArray
         * unchanged.
         */
        public SessGetSubChInfoReq(int topsid,int[] subsids,boolean isAll)
        {
            mSid = topsid;
            mSubsids = subsids;
            mIsAll = isAll;
            mKeys = null;
        }
        
        public SessGetSubChInfoReq(int topsid,int[] subsids,boolean isAll,short[] keys)
        {
            mSid = topsid;
            mSubsids = subsids;
            mIsAll = isAll;
            mKeys = keys;
        }
        
        @Override
        public int reqType()
        {
            return rtype;
        }

        @Override
        public byte[] marshall()
        {
            // Arrays are passed as given, null included; the order is sub-sids, the all flag, then
            // keys.
            pushIntArray(mSubsids);
            pushBool(mIsAll);
            pushShortArray(mKeys);
            return super.marshall();
        }
    }
    
    public static class SessUinfoPageReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_UINFO_PAGE_REQ;
        public int mSubSid;
        public int mPos;
        public int mNum;
        
        /**
         * Leaves mSid at 0; marshall pushes subSid, pos and num in that order.
         */
        public SessUinfoPageReq(int subSid,int pos,int num)
        {
            mSubSid = subSid;
            mPos = pos;
            mNum = num;
        }
        
        @Override
        public int reqType()
        {
            return rtype;
        }

        @Override
        public byte[] marshall()
        {
            pushInt(mSubSid);
            pushInt(mPos);
            pushInt(mNum);
            return super.marshall();
        }
        
    }
    
    /**
     * No constructor: uids is public and must be assigned before marshall.
     */
    public static class SessUinfoReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_UINFO_REQ;
        public int[] uids;
        public int reqType()
        {
            return rtype;
        }
        
        public byte[] marshall()
        {
            pushIntArray(uids);
            return super.marshall();
        }
    }
    
    public static class SessAppSubcribeReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_APP_SUBSCRIBE;
        public static final int CMD_APPSUB_BYAPPID = 1;
        public static final int CMD_APPCANCL_BYAPPID = 3;
        public static final int CMD_APPCANCL_ALL = 4;
        
        public int mCmd;
        public int[] mAppIds;
        @Override
        public int reqType()
        {
            return rtype;
        }

        /**
         * mCmd is pushed before the app id array; both are public with no constructor, so the
         * caller must set them first.
         */
        public byte[] marshall()
        {
            pushInt(mCmd);
            pushIntArray(mAppIds);
            return super.marshall(); 
        }
    }
    
    public static class SessSetAppidReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_SET_APPID;
        public int[] mAppIds;
        /**
         * topsid becomes the base sid, and the body is only the app id array.
         */
        public SessSetAppidReq(int topsid,int[] appIds)
        {
            mSid = topsid;
            this.mAppIds = appIds;
        }
        
        @Override
        public int reqType()
        {
            return rtype;
        }
        
        @Override
        public byte[] marshall()
        {
            pushIntArray(mAppIds);
            
            return super.marshall();
        }
        
    }

    public static class SessGetChInfoReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_GET_CHINFO_REQ;

        /**
         * topsid is the only input; the body holds only the base sid and context.
         */
        public SessGetChInfoReq(int topsid)
        {
            mSid = topsid;
        }

        @Override
        public int reqType()
        {
            return rtype;
        }

        @Override
        public byte[] marshall()
        {
            return super.marshall();
        }
    };

    public static class SessGetMediaInfoReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_GET_MEDIA_INFO;
        private int mCurrentSid;

        public SessGetMediaInfoReq(int topsid,int currsid)
        {
            mSid = topsid;
            mCurrentSid = currsid;
        }

        @Override
        public int reqType()
        {
            return rtype;
        }

        @Override
        public byte[] marshall()
        {
            // The current sid is pushed ahead of the top sid that the base adds.
            pushInt(mCurrentSid);
            return super.marshall();
        }
    }
    
    
    
    
    public static class SessGetVideoInfoReq extends SessBaseReq{
        public static final int rtype = ReqType.SESS_GET_VEDIO_INFO;
        private int mSubSid;
        private int mAppId;
        private int mUserType;
        public static final int ANDROID_YY = 2;
        public static final int PC_YY = 0;
        public static final int WEB_YY = 1;
        public static final int IOS_YY = 3;
        public static final int ALL_YY = 4;
        public static final int MOBILE_OTHER = 255;
        
        /**
         * Arguments arrive as topsid, subsid, appId, userType.
         */
        public SessGetVideoInfoReq(int topsid,int subsid,int appId,int userType){
            mSid = topsid;
            mSubSid = subsid;
            mAppId = appId;
            mUserType = userType;
        }
        
        @Override
        public int reqType() {
            return rtype;
        }

        /**
         * marshall pushes appId before subSid, so the order is appId, subSid, userType, which
         * differs from the constructor's argument order.
         */
        @Override
        public byte[] marshall() {
            pushInt(mAppId);
            pushInt(mSubSid);
            pushInt(mUserType);
            return super.marshall();
        }  
        
    }
    
    public static class SessLeaveReq extends SessBaseReq
    {
        public static final int rtype = ReqType.SESS_LEAVE_REQ;
        
        /**
         * Only the top sid and context are sent.
         */
        public SessLeaveReq(int topsid)
        {
            mSid = topsid;
        }

        @Override
        public int reqType()
        {
            return rtype;
        }

        @Override
        public byte[] marshall()
        {
            return super.marshall();
        }
	}
    
	public static class SessJoinReq extends SessBaseReq
    {
	    public static final int rtype = ReqType.SESS_JOIN_REQ;
	    public static final int JOIN_REQ_PASSWD  = 0;
	    public static final int JOIN_REQ_CONTEXT = 1;
	    public static final int JOIN_REQ_MULTI_KICK = 2;
	    private int mAsid;
	    private int mSubsid;
	    /**
	     * Optional property entries keyed by int, filled through setProps before marshall.
	     */
	    private SparseArray<byte[]> mProps = new SparseArray<byte[]>();

	    public SessJoinReq(int topsid,int asid,int subsid)
        {
	        mSid    = topsid;
	        mAsid   = asid;
	        mSubsid = subsid;
        }
        
	    /**
	     * Null values are dropped; a repeated key replaces the earlier bytes.
	     */
	    public void setProps(int key,byte[] val)
	    {
	        if(val != null)
	            mProps.put(key, val);
	    }
	    
	    @Override
	    public int reqType()
	    {
	        return rtype;
	    }

	    /**
	     * Order: asid, subsid, entry count, then each int key with its bytes in ascending key
	     * order; unlike SessUpdateChInfoReq the key is a full int. E.g. props {0→p, 1→c} push
	     * asid, subsid, 2, 0, p, 1, c.
	     */
	    @Override
	    public byte[] marshall()
	    {
	        pushInt(mAsid);
	        pushInt(mSubsid);
	        final int size = mProps.size();
	        pushInt(size);
	        for(int i=0; i<size; i++)
	        {
	            final int key = mProps.keyAt(i);
	            pushInt(key);
	            pushBytes(mProps.get(key));
	        }
	        return super.marshall();
	    }
    }

    public static class SessChangeSubChanReq extends SessBaseReq
    {
        public final static int rtype = ReqType.SESS_CHANGESUBCHANNEL_REQ;
        private int mSubsid;
        private byte[] mPasswd;   
        
        /**
         * topsid becomes the base sid; the password bytes are pushed after subsid.
         */
        public SessChangeSubChanReq(int topsid, int subsid, byte[] password)
        {
            mSid = topsid;
            mSubsid = subsid;
            mPasswd = password;
        }
        
        @Override
        public  int reqType()
        {
            return rtype;
        }
        
        @Override
        public  byte[] marshall()
        {
            pushInt(mSubsid);
            pushBytes(mPasswd);
            return super.marshall();
        }
    }

    public static class TextChatReq extends SessBaseReq
    {
        public final static int rtype = ReqType.SESS_TEXTCHAT_REQ;
        
        private String mChat;
        
        /**
         * text must be non-null; marshall encodes it as UTF-16LE and pushes it with pushBytes.
         */
        public TextChatReq(int topsid, String text)
        {
            mSid = topsid;
            mChat = text;
            
        }
        
        @Override
        public  int reqType()
        {
            return rtype;
        }
        
        @Override
        public  byte[] marshall()
        {           
            // Same handling as SessOneChatReq: if encoding failed, the exception is printed and
            // the base fields are still pushed.
            try
            {
                pushBytes(mChat.getBytes("utf-16LE"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            return super.marshall();
        }
 
    }
    
	public static class SessOnlineReq extends SessBaseReq{
		public final static int rtype = ReqType.SESS_ONLINE_REQ;
		
		private int mRootSid;
		
		public SessOnlineReq(int topsid,int rootSid){
		    mSid = topsid;
			mRootSid = rootSid;
			
		}
		
		@Override
        public  int reqType(){
            return rtype;
        }
		
		@Override
        public  byte[] marshall(){
			// rootSid is the whole subclass body, ahead of the base top sid and context.
			pushInt(mRootSid);

            return super.marshall();
        }
	}
    
    /**
     * No fields and no constructor arguments; mSid is 0 unless setSid is called, and the body is
     * just the base part.
     */
    public static class SessEnQReq extends SessBaseReq
    {
        public final static int rtype = ReqType.SESS_ENQ_REQ;
        
        public SessEnQReq(){}
        
        @Override
        public  int reqType()
        {
            return rtype;
        }
        
        @Override
        public  byte[] marshall()
        {
            return super.marshall();
        }
    }
    
    /**
     * Mirror of SessEnQReq with reqType SESS_DEQ_REQ (5); its body is likewise only the base sid
     * and context.
     */
    public static class SessDeQReq extends SessBaseReq
    {
        public final static int rtype = ReqType.SESS_DEQ_REQ;
        
        
        public SessDeQReq(){}
        
        @Override
        public  int reqType()
        {
            return rtype;
        }
        
        @Override
        public  byte[] marshall()
        {
            
            return super.marshall();
        }
        
    }
        
}
