/*
 * Decodes session-module event bodies into fields. Each class fixes its event type through its
 * constructor, and its unmarshall first lets the base pop the context string, then pops its own
 * fields in wire order from the same little-endian buffer. Classes with no unmarshall of their own
 * keep only the context. A body shorter than the fields it must hold makes a pop throw
 * BufferUnderflowException, leaving the later fields unset.
 */
package com.bratevik.outlet;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.bratevik.base.ProtoEvent;

/**
 * Events of the session module (module type 1). Each body starts with the context string of the
 * request it answers; the few events whose fields are read pop them after it, in this order.
 */
public class SessEvent {
    /**
     * Shared base: reports module type 1 and the event type its subclass passed in; each event
     * class in this file, and the mic event, extends it.
     */
    public static class SessBaseEvent extends ProtoEvent {
        /**
         * Package-private so subclasses and this package can read it; it stays null until
         * unmarshall runs, so getCtx returns null before then.
         */
        String mContext;
        private final int mEvtType;

        SessBaseEvent(int evtType) {
            mEvtType = evtType;
        }

        @Override
        public int modType() {
            return 1;
        }

        @Override
        public int eventType() {
            return mEvtType;
        }

        public String getCtx() {
            return mContext;
        }

        /**
         * Must run before any subclass pop: it rewraps buf and consumes the 16-bit-length UTF-8
         * context, leaving the buffer position at the first event-specific field.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            mContext = popString16UTF8();
        }
    }

    /** Result of joining a channel. */
    public static class ETSessJoinRes extends SessBaseEvent {
        public boolean mSuccess;
        public int mRootSid;
        public int mAsid;
        public int mSubSid;

        public ETSessJoinRes() {
            super(10001);
        }

        /**
         * Layout after the context is one byte for success (any nonzero is true), then root sid,
         * asid and sub sid as 32-bit ints, 13 bytes in all; e.g. byte 01 then ints 100, 100, 205
         * give a successful join to sub-channel 205.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            mSuccess = popBool();
            mRootSid = popInt();
            mAsid = popInt();
            mSubSid = popInt();
        }
    }

    /** Result of moving to another sub-channel; 200 is success. */
    public static class ETChangeFolderRes extends SessBaseEvent {
        public int mRes;
        public int mSid;

        public ETChangeFolderRes() {
            super(39);
        }

        /**
         * Two 32-bit ints after the context, result code first and then the sid, 8 bytes in all.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            mRes = popInt();
            mSid = popInt();
        }
    }

    /** User uid was dragged into sub-channel pid by admin. */
    public static class ETSessTuoRen extends SessBaseEvent {
        public int uid;
        public int admin;
        public int pid;

        public ETSessTuoRen() {
            super(10014);
        }

        /**
         * Three ints in the order uid, admin, pid with no length prefix, so the body after the
         * context needs 12 bytes.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
            admin = popInt();
            pid = popInt();
        }
    }

    /** User uid was kicked out of channel sid by admin, to channel toCh, for reason. */
    public static class ETSessKickoff extends SessBaseEvent {
        public int uid;
        public int sid;
        public int admin;
        public int toCh;
        public byte[] reason;

        public ETSessKickoff() {
            super(10016);
        }

        /**
         * Four 32-bit ints, then reason as a block with a 16-bit unsigned length, so a reason
         * holds at most 65535 bytes and an empty one reads as a zero-length array, not null.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
            sid = popInt();
            admin = popInt();
            toCh = popInt();
            reason = popBytes();
        }
    }

    /** Properties of sub-channels: for each, its int-valued and byte-valued tags. */
    public static class ETGetSubChInfoKeyVal extends SessBaseEvent {
        public static class ChInfoKeyVal {
            public SparseIntArray intVal = new SparseIntArray();
            public SparseArray<byte[]> strVal = new SparseArray<byte[]>();
        }

        /**
         * Starts empty rather than null, so a reader that never calls unmarshall, or gets a zero
         * count, can still loop over it.
         */
        public ChInfoKeyVal[] chInfos = new ChInfoKeyVal[0];

        public ETGetSubChInfoKeyVal() {
            super(10015);
        }

        /**
         * For each sub-channel in turn: a count of int tags, each tag followed by an int value,
         * then a count of byte tags, each followed by a 16-bit-length block. E.g. count 1, int
         * count 1 (tag 5, value 7), byte count 1 (tag 9, length 2, two bytes) gives one entry with
         * intVal {5:7} and strVal {9: those two bytes}. A repeated tag within one entry keeps the
         * later value, since put replaces.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            chInfos = new ChInfoKeyVal[popInt()];
            for (int i = 0; i < chInfos.length; i++) {
                chInfos[i] = new ChInfoKeyVal();
                for (int j = popInt(); j > 0; j--) {
                    int tag = popInt();
                    chInfos[i].intVal.put(tag, popInt());
                }
                for (int j = popInt(); j > 0; j--) {
                    int tag = popInt();
                    chInfos[i].strVal.put(tag, popBytes());
                }
            }
        }
    }

    /** A raw protocol packet for media: its uri and bytes. */
    public static class ETSessProtoPacket extends SessBaseEvent {
        public int uri;
        public byte[] proto;

        public ETSessProtoPacket() {
            super(10031);
        }

        /**
         * The packet bytes take a 32-bit length, unlike the 16-bit reasons elsewhere here, so a
         * packet can exceed 65535 bytes.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uri = popInt();
            proto = popBytes32();
        }
    }

    /**
     * This and the classes after it add no fields: unmarshall stops after the context, and only
     * the event type fixed by the constructor tells them apart.
     */
    public static class ETSessOnText extends SessBaseEvent {
        public ETSessOnText() {
            super(3);
        }
    }

    public static class ETonChannelInfo extends SessBaseEvent {
        public ETonChannelInfo() {
            super(35);
        }
    }

    public static class ETSessSvcData extends SessBaseEvent {
        public ETSessSvcData() {
            super(36);
        }
    }

    public static class ETSessMediaProxyInfo extends SessBaseEvent {
        public ETSessMediaProxyInfo() {
            super(10003);
        }
    }

    public static class ETSessVideoProxyInfo extends SessBaseEvent {
        public ETSessVideoProxyInfo() {
            super(10004);
        }
    }

    public static class ETSessOnlineCount extends SessBaseEvent {
        public ETSessOnlineCount() {
            super(10006);
        }
    }

    public static class ETGetChInfoKeyVal extends SessBaseEvent {
        public ETGetChInfoKeyVal() {
            super(10011);
        }
    }

    public static class ETSessUInfo extends SessBaseEvent {
        public ETSessUInfo() {
            super(10012);
        }
    }

    public static class ETSessUInfoPage extends SessBaseEvent {
        public ETSessUInfoPage() {
            super(10013);
        }
    }



    public static class ETSessMultiKick extends SessBaseEvent {
        public int mSid;
        public String mKickContext;

        public ETSessMultiKick() {
            super(10017);
        }

        /**
         * After the base context come the sid and then a second 16-bit-length UTF-8 string; both
         * strings are decoded the same way, the first into mContext and this one into
         * mKickContext.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            mSid = popInt();
            mKickContext = popString16UTF8();
        }
    }

    public static class ETSessMultiKickNtf extends SessBaseEvent {
        public int mUid;
        public int mSid;
        public int mToCh;
        public byte[] mReason;

        public ETSessMultiKickNtf() {
            super(10018);
        }

        /**
         * Like ETSessKickoff without the admin field: uid, sid and target channel as ints, then a
         * 16-bit-length reason.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            mUid = popInt();
            mSid = popInt();
            mToCh = popInt();
            mReason = popBytes();
        }
    }

    public static class ETTextChatSvcResultRes extends SessBaseEvent {
        public ETTextChatSvcResultRes() {
            super(10030);
        }
    }

    public static class ETSessPInfoChanged extends SessBaseEvent {
        public ETSessPInfoChanged() {
            super(10032);
        }
    }

    public static class ETSessUserChatCtrl extends SessBaseEvent {
        public ETSessUserChatCtrl() {
            super(10040);
        }
    }

    public static class ETSessDisableVoiceText extends SessBaseEvent {
        public ETSessDisableVoiceText() {
            super(10041);
        }
    }

    public static class ETSessSetChannelText extends SessBaseEvent {
        public ETSessSetChannelText() {
            super(10042);
        }
    }

    public static class ETSessSetUserSpeakable extends SessBaseEvent {
        public ETSessSetUserSpeakable() {
            super(10043);
        }
    }

    public static class ETSessUpdateChanelMember extends SessBaseEvent {
        public ETSessUpdateChanelMember() {
            super(10044);
        }
    }

    public static class ETSessChannelRolers extends SessBaseEvent {
        public ETSessChannelRolers() {
            super(10045);
        }
    }

    public static class ETOneChatText extends SessBaseEvent {
        public ETOneChatText() {
            super(10046);
        }
    }

    public static class ETOneChatAuth extends SessBaseEvent {
        public ETOneChatAuth() {
            super(10047);
        }
    }

    public static class ETAdminList extends SessBaseEvent {
        public ETAdminList() {
            super(10048);
        }
    }

    public static class EUpdateChInfo extends SessBaseEvent {
        public EUpdateChInfo() {
            super(10049);
        }
    }

    public static class EKickToSubChannel extends SessBaseEvent {
        public EKickToSubChannel() {
            super(10050);
        }
    }

    public static class EKickOffChannel extends SessBaseEvent {
        public EKickOffChannel() {
            super(10051);
        }
    }

    public static class ERequestOperRes extends SessBaseEvent {
        public ERequestOperRes() {
            super(10052);
        }
    }

    public static class ERecvImg extends SessBaseEvent {
        public ERecvImg() {
            super(10053);
        }
    }

    public static class ETPushOnlineUser extends SessBaseEvent {
        public ETPushOnlineUser() {
            super(10054);
        }
    }

    public static class ETAddSubChannel extends SessBaseEvent {
        public ETAddSubChannel() {
            super(10055);
        }
    }

    public static class ETRemoveSubChannel extends SessBaseEvent {
        public ETRemoveSubChannel() {
            super(10056);
        }
    }

    public static class ETPushChannelAdmin extends SessBaseEvent {
        public ETPushChannelAdmin() {
            super(10057);
        }
    }

    public static class ETSubChAdminList extends SessBaseEvent {
        public ETSubChAdminList() {
            super(10058);
        }
    }
}
