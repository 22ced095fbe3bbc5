package com.yy.sdk.stat;

import com.lorlator.mobile.video.stat.CallStat;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The stats of one call as sent to the server (uri 512200). Wire order: sequence, timestamp
 * (8 bytes), sid, caller flag, stop reason, media type, peer net type, peer online status, the
 * linkd and network flags, the sixteen timings and counters in the order of the fields below,
 * then the info map (4-byte count, each a 2-byte key and 2-byte-prefixed bytes).
 */
public class PClientCallStaticPkg implements Marshallable {
	public int mSequence;
	public long mTimestamp;
	public int mSid;
	public boolean mIsCaller;
	public int mStopCallReason;
	public short mMediaType;
	public short mPeerNetType;
	public short mPeerOnlineStatus;
	public boolean mIsLinkdConnected;
	public boolean mIsNetworkAvailable;
	/** startReq, reqChann, joinChann, recvAlert, startCallRes, loginMS, firstVoice, allTime,
	 * brokenCount, brokenTime, videoDuration, pressAcceptOrReject, sendBytes, recvBytes,
	 * callTime, connectTime. */
	public int[] mValues = new int[16];
	public Map<Short, byte[]> mInfoMap = new HashMap<Short, byte[]>();

	public void convert(CallStat stat) {
		mSequence = stat.mSequence;
		mTimestamp = stat.timestamp;
		mSid = stat.sid;
		mIsCaller = stat.isCaller;
		mStopCallReason = stat.stopCallReason;
		mMediaType = stat.mediaType;
		mPeerNetType = stat.peerNetType;
		mPeerOnlineStatus = stat.peerOnlineStatus;
		mIsLinkdConnected = stat.isLinkdConnected;
		mIsNetworkAvailable = stat.isNetworkAvailable;
		mValues = new int[]{stat.callStartReqTime, stat.callReqChannTime, stat.callJoinChannTime,
				stat.callRecvAlertTime, stat.callStartCallResTime, stat.callLoginMSTime,
				stat.callFirstVoiceTime, stat.callAllTime, stat.callBrokenCount, stat.callBrokenTime,
				stat.videoDuration, stat.callPressAcceptOrReject, stat.sendBytes, stat.recvBytes,
				stat.callTime, stat.connectTime};
		mInfoMap = new HashMap<Short, byte[]>(stat.infoMap);
	}

	@Override
	public ByteBuffer marshall(ByteBuffer out) {
		out.putInt(mSequence);
		out.putLong(mTimestamp);
		out.putInt(mSid);
		out.put((byte) (mIsCaller ? 1 : 0));
		out.putInt(mStopCallReason);
		out.putShort(mMediaType);
		out.putShort(mPeerNetType);
		out.putShort(mPeerOnlineStatus);
		out.put((byte) (mIsLinkdConnected ? 1 : 0));
		out.put((byte) (mIsNetworkAvailable ? 1 : 0));
		for (int v : mValues) {
			out.putInt(v);
		}
		out.putInt(mInfoMap.size());
		for (Map.Entry<Short, byte[]> e : mInfoMap.entrySet()) {
			out.putShort(e.getKey());
			IProtoHelper.marshall(out, e.getValue());
		}
		return out;
	}

	@Override
	public int size() {
		int size = 4 + 8 + 4 + 1 + 4 + 2 + 2 + 2 + 1 + 1 + 4 * mValues.length + 4;
		for (byte[] v : mInfoMap.values()) {
			size += 2 + IProtoHelper.calcMarshallSize(v);
		}
		return size;
	}

	@Override
	public void unmarshall(ByteBuffer in) throws InvalidProtocolData {
		try {
			mSequence = in.getInt();
			mTimestamp = in.getLong();
			mSid = in.getInt();
			mIsCaller = in.get() != 0;
			mStopCallReason = in.getInt();
			mMediaType = in.getShort();
			mPeerNetType = in.getShort();
			mPeerOnlineStatus = in.getShort();
			mIsLinkdConnected = in.get() != 0;
			mIsNetworkAvailable = in.get() != 0;
			for (int i = 0; i < mValues.length; i++) {
				mValues[i] = in.getInt();
			}
			int count = in.getInt();
			mInfoMap = new HashMap<Short, byte[]>();
			for (int i = 0; i < count; i++) {
				short key = in.getShort();
				mInfoMap.put(key, IProtoHelper.unMarshall(in, (byte[]) null));
			}
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		}
	}
}
