/*
 * A 22-byte keep-alive packet made of a 10-byte header, then peer uid, timestamp and sequence
 * number.
 */
package com.lorlator.mobile.video.p2p;

import com.lorlator.mobile.video.protocol.Marshallable;

import java.nio.ByteBuffer;

/*
 * 心跳包（含时间戳和序号）
 * */
public class PP2pKeepAlive2 implements Marshallable {
	public static final int PKT_SIZE=22;
	public int peerUid;
	public int timestamp;
	public int seq;
	
	public PP2pKeepAlive2(){
		
	}
	
	@Override
	public ByteBuffer marshall(ByteBuffer bb) {
		// Returns null if the limit is below 22. Otherwise it writes at the current position in
		// the buffer's existing byte order, without clearing or flipping.
		if(bb.limit() < PKT_SIZE)
			bb = null;
		else{
			bb.putInt(PKT_SIZE);															// 4 bytes
			bb.putInt(0x521002);															// 4 bytes
			bb.putShort((short)200);														// 2 bytes
			bb.putInt(peerUid);																// 4 bytes
			bb.putInt(timestamp);															// 4 bytes
			bb.putInt(seq);																		// 4 bytes
		}
		return bb;
	}

	@Override
	public void unmarshall(ByteBuffer bb) {
		// Skips the header bytes without checking them.
		bb.position(10);
		peerUid=bb.getInt();
		timestamp=bb.getInt();
		seq=bb.getInt();
	}

	@Override
	public int size() {
		return PKT_SIZE;
	}
	
}
