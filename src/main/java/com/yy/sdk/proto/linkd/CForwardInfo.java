/*
 * Holds forwarding metadata: a flag word, sender and target uids, sender and target names, app id
 * and sequence id. marshall and unmarshall encode and decode them in that order. The flag int
 * packs four small fields, which the Set/Get pairs access through masks: bits 0-3 up type, 4-7
 * forward type, 8-15 a count and 16-19 sender type. Each setter clears only its own bits, so
 * setters can run in any order.
 */
package com.yy.sdk.proto.linkd;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.ByteBuffer;

public class CForwardInfo implements Marshallable {
    public int appId;
    public int flag;
    public String senderName;
    public int senderUid;
    public int seqId;
    public int tarUid;
    public String toName;

    @Override
    public ByteBuffer marshall(ByteBuffer out) {
        out.putInt(this.flag);
        out.putInt(this.senderUid);
        out.putInt(this.tarUid);
        IProtoHelper.marshall(out, this.senderName);
        IProtoHelper.marshall(out, this.toName);
        out.putInt(this.appId);
        out.putInt(this.seqId);
        return out;
    }

    @Override
    public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
        this.flag = in.getInt();
        this.senderUid = in.getInt();
        this.tarUid = in.getInt();
        this.senderName = IProtoHelper.unMarshall(in, this.senderName);
        this.toName = IProtoHelper.unMarshall(in, this.toName);
        this.appId = in.getInt();
        this.seqId = in.getInt();
    }

    @Override
    public int size() {
        // The 20 fixed bytes are five ints (flag, senderUid, tarUid, appId, seqId), plus the
        // helper sizes of the two names.
        return IProtoHelper.calcMarshallSize(this.toName) + (IProtoHelper.calcMarshallSize(this.senderName) + 20);
    }

    @Override
    public String toString() {
        return "CForwardInfo flag=" + this.flag + ", senderUid=" + this.senderUid + ", senderName=" + this.senderName + ", toName=" + this.toName + ", appId=" + this.appId + ", seqId=" + this.seqId;
    }

    public void SetUpType(int uUpType) {
        // -16 is ~0xF, so this clears bits 0-3. Only the argument's low 4 bits are kept, so
        // SetUpType(18) stores 2.
        this.flag &= -16;
        this.flag |= 15 & uUpType;
    }

    public int GetUpType() {
        return this.flag & 15;
    }

    public void SetForwardType(int uForwardType) {
        this.flag &= -241;
        // -241 is ~0xF0. The argument is shifted into bits 4-7 and masked, so SetUpType(3)
        // followed by SetForwardType(2) gives a flag of 0x23.
        this.flag |= (uForwardType << 4) & 240;
    }

    public int GetForwardType() {
        return (this.flag >> 4) & 15;
    }

    public void SetNum(int uNum) {
        this.flag &= -65281;
        // The count occupies bits 8-15, so it wraps at 256: SetNum(300) stores 300 & 255 = 44,
        // which GetNum then returns.
        this.flag |= (uNum << 8) & 65280;
    }

    public int GetNum() {
        return (this.flag >> 8) & 255;
    }

    public void SetSenderType(int emFrom) {
        // -983041 is ~0xF0000, which clears bits 16-19 before the sender type is shifted in. No
        // setter touches bits 20 and above.
        this.flag &= -983041;
        this.flag |= (emFrom << 16) & 983040;
    }

    public int GetSenderType() {
        return (this.flag >> 16) & 15;
    }
}
