/*
 * Carries the reply to a call start: sender uid, session id, accept flag, optional other-info text
 * and the peer's media details. marshall writes the fields in the order unmarshall reads them, but
 * always writes a zero-length other-info field.
 */
package com.yy.sdk.proto.call;

import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PStartCallRes implements Marshallable {
	public static final int mUri = 6600;

	public int mSrcUid;
	public int mSid;
	public boolean mAccept;
	public PeerInfo mPeerInfo;
	public String mOtherInfo;

	/**
	 * mPeerInfo must be set before size or marshall; with PeerInfo's fixed 23 bytes the total is 4
	 * + 4 + 1 + 2 + 23 = 34.
	 */
	@Override
	public int size() {
		// uid, sid, accept flag, empty other-info length, peer info
		return 4 + 4 + 1 + 2 + mPeerInfo.size();
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mSrcUid);
		out.putInt(mSid);

		if (mAccept)
			out.put((byte) 1);
		else
			out.put((byte) 0);
		// other info is always sent empty
		out.putShort((short) 0);	

		return mPeerInfo.marshall(out);
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mSrcUid = in.getInt();
			mSid = in.getInt();
			// Created before any optional field is read, so mPeerInfo is non-null after unmarshall
			// even when the peer block is absent.
			mPeerInfo = new PeerInfo();
			byte ac = in.get();
			// Only the byte value 1 means accepted; any other value reads as false.
			if (ac == 1) {
				mAccept = true;
			} else {
				mAccept = false;
			}
			// Other-info and peer info are each read only if bytes remain, so a shorter message
			// leaves them unset instead of failing.
			if (in.remaining() > 0) {
				byte[] infobytes = null;
				infobytes = IProtoHelper.unMarshall(in, infobytes);
				if (infobytes != null)
					mOtherInfo = new String(infobytes);
				else
					mOtherInfo = null;
			}
			
			if (in.remaining() > 0) {
				mPeerInfo.unmarshall(in);
			}
			
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		} catch (InvalidProtocolData e) {
			throw (e);
		}
	}
}
