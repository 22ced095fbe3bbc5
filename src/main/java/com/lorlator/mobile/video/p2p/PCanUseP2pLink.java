/*
 * A 15-byte little-endian packet telling the peer whether the P2P link may be used, made of a
 * 10-byte header, the uid and a flag byte; the ack subclass differs only in its URI.
 */
package com.lorlator.mobile.video.p2p;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *  字段           类型      描述
 * len		整数		总长度
 * uri		整数		协议的唯一编号
 * version	short		版本号
 * uid		整数		用户的uid, 必填
 * flag		byte		是否使用p2p链路
 */

public class PCanUseP2pLink {
	private static final byte USE_P2P_LINK = 0x1;
	public int uid;
	public byte flag;
	public static final int PKT_SIZE = (4 + 4 + 2 + 4 + 1);
	protected int uri = 0x521202;
	
	public void setUseP2pLink(boolean use) {
		// True ORs in the bit; false clears every flag bit.
		if(use) flag |= USE_P2P_LINK;
		else flag = 0;
	}

	public boolean canUseP2pLink() {
		if((flag & USE_P2P_LINK) > 0)
			return true;
		else
			return false;
	}
	
	public ByteBuffer marshal(ByteBuffer bb) {
		// Returns null if the buffer's limit is below 15. Otherwise it writes from index 0 and
		// flips the buffer, ready to send.
		if(bb.limit() < PKT_SIZE)
			bb = null;
		else {
			bb.clear();
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.putInt(PKT_SIZE);
			bb.putInt(uri);
			bb.putShort((short) 200);
			bb.putInt(uid);
			bb.put(flag);
			bb.flip();
		}
		return bb;
	}
	
	public void unmarshall(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Skips the 10 header bytes without checking them.
		bb.position(10);
		uid	= bb.getInt();
		flag = bb.get();
	}
}
