/*
 * Runs the signalling of one call. CallManager feeds the session user actions and incoming
 * messages, and each handler updates mState, builds the next message, and sends it to linkd or
 * wraps it for the peer. Requests sent with ensure are also handed to mQA, the handler for the
 * matching answer removes that entry, and onCallMsgTimeOut handles a request that got none. Every
 * path that ends the call goes through end(), which releases mQA, leaves the channel at most once
 * and sets the state to 9. The transition methods are synchronized on the session, so mState and
 * mUserInfo change under one lock.
 */
package com.yy.sdk.call;

import android.os.SystemClock;

import com.yy.sdk.call.CallResult.CallEndReason;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.call.PAlerting;
import com.yy.sdk.proto.call.PCallHead;
import com.yy.sdk.proto.call.PCheckConnectionAck;
import com.yy.sdk.proto.call.PContractAck;
import com.yy.sdk.proto.call.PExChangeInfo;
import com.yy.sdk.proto.call.PExChangeInfoAck;
import com.yy.sdk.proto.call.PJoinChannel2;
import com.yy.sdk.proto.call.PJoinChannelRes;
import com.yy.sdk.proto.call.PLeaveChannel;
import com.yy.sdk.proto.call.PReGetMediaServer;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PRequestChannel2;
import com.yy.sdk.proto.call.PRequestChannel2Res;
import com.yy.sdk.proto.call.PStartCall;
import com.yy.sdk.proto.call.PStartCallConfirm;
import com.yy.sdk.proto.call.PStartCallConfirmAck;
import com.yy.sdk.proto.call.PStartCallRes;
import com.yy.sdk.proto.call.PStopCall;
import com.yy.sdk.proto.call.PStopCallAck;
import com.yy.sdk.proto.call.PYYMediaServerInfo;
import com.yy.sdk.proto.call.PYYUserInfo;
import com.yy.sdk.proto.call.PeerInfo;
import com.yy.sdk.proto.linkd.CForwardInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.proto.linkd.PCS_ForwardToUser;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Vector;

/**
 * The signalling of one call. States: 1 idle, 2 caller requesting a channel, 3 caller's start
 * call sent, 4 caller's confirm sent (peer ringing), 5 callee answered (waiting the contract
 * ack), 6 callee alerting (waiting the confirm), 7 established, 8 callee ringing, 9 ended,
 * 10 group call in its channel.
 * The caller asks linkd for a channel, then sends the start call by the peer's name; the callee
 * alerts, the caller confirms, the callee rings and answers, the caller acks the answer. Messages
 * to the peer go by uid (PCS_ForwardToPeer) once it is known, else by name (PCS_ForwardToUser).
 * Requests that await an answer are resent and timed out by CallQualityAssurance.
 */
public class CallSession {
	private static final String TAG = "lorlator-call";

	/** Times (elapsed realtime, ms) of the call's start, its channel request and the answer. */
	public static class CallStats {
		/**
		 * mBeginTime is set when the session is built. The request and answer times are reset by
		 * either the caller's channel request or the callee's join, whichever this side uses.
		 */
		long mBeginTime;
		long mChannelReqTs;
		long mChannelResTs;

		public long getBegingTime() {
			return mBeginTime;
		}

		public long getChannelReqTs() {
			return mChannelReqTs;
		}

		public long getChannelResTs() {
			return mChannelResTs;
		}
	}

	/**
	 * Supplies the WAN ip, platform, app id, ids and forward sequence numbers, receives every
	 * packet, and carries every notification to the app.
	 */
	CallManager mVCMgr;
	public CallUserInfo mUserInfo;
	public int mSid;
	public CallStats mCallStats = new CallStats();

	private final int mReqId;
	/**
	 * Starts at 1 (idle), and stopCall does nothing while the state is still 1.
	 */
	private int mState = 1;
	private int mDirection;
	private boolean mIsGroupCall;
	private int mForwardToUserSeqId;
	/**
	 * Set when the caller is granted a channel or the callee sends its join, and cleared by the
	 * first leave, so only one PLeaveChannel goes out per session.
	 */
	private boolean mInChannel;
	private final CallQualityAssurance mQA;

	public CallSession(CallManager mgr, CallUserInfo userInfo, int reqId) {
		mVCMgr = mgr;
		mUserInfo = userInfo;
		mReqId = reqId;
		mCallStats.mBeginTime = SystemClock.elapsedRealtime();
		mQA = new CallQualityAssurance(this);
	}

	public synchronized int getCallSessionState() {
		return mState;
	}

	/**
	 * Must be set before sendJoinChannel for the state to move to 10; while it is true, no
	 * PStopCall is sent to the peer.
	 */
	public void setIsGroupCall(boolean isGroupCall) {
		mIsGroupCall = isGroupCall;
	}

	public boolean isGroupCall() {
		return mIsGroupCall;
	}

	/** 0 for a call this user placed, 1 for one it received. */
	public int getDirection() {
		return mDirection;
	}

	public int getForwardToUserSeqId() {
		return mForwardToUserSeqId;
	}

	public int getReqId() {
		return mReqId;
	}

	public int getSid() {
		return mSid;
	}

	public void setSid(int sid) {
		mSid = sid;
	}

	public void onUIStarted() {
		Log.v(TAG, "session onUIStarted state=" + mState);
	}

	// ---- caller ----

	public synchronized void startCall() {
		// Caller entry point. The channel request lists only this user, and it stays pending in
		// mQA until onRequestChannelRes clears it.
		mDirection = 0;
		mState = 2;
		PRequestChannel2 req = new PRequestChannel2();
		req.mReqId = mReqId;
		req.mSrcId = mUserInfo.mUid;
		req.mUinfos = new Vector<PYYUserInfo>();
		PYYUserInfo self = new PYYUserInfo();
		self.mSrcId = mUserInfo.mUid;
		self.mIP = mVCMgr.getWanIp();
		self.mClientType = mVCMgr.getPlatform();
		req.mUinfos.add(self);
		req.mAppId = mVCMgr.getAppId();
		mCallStats.mChannelReqTs = SystemClock.elapsedRealtime();
		sendToLinkd(PRequestChannel2.mUri, req, true);
	}

	public synchronized void onRequestChannelRes(PRequestChannel2Res res) {
		// The removal passes the answer's uri, while the request was added under
		// PRequestChannel2.mUri.
		mQA.removeDataFromQAList(PRequestChannel2Res.mUri, 0);
		mCallStats.mChannelResTs = SystemClock.elapsedRealtime();
		mSid = res.mSid;
		mUserInfo.mSid = res.mSid;
		// Marks the channel as joined so that a later end() sends PLeaveChannel.
		mInChannel = true;
		mUserInfo.msInfos = res.mMsInfos;
		// Media starts before the start call goes to the peer, using the servers from this answer.
		mVCMgr.startAVServer(mUserInfo, this);

		PStartCall startCall = new PStartCall();
		startCall.mSrcUid = mUserInfo.mUid;
		startCall.mTarUid = mUserInfo.mTargetUid;
		startCall.mSid = mSid;
		startCall.mGid = mUserInfo.mGid;
		startCall.mTimestamp = res.mSidTimestamp;
		// bit 0 always, bit 1 for a video call
		startCall.mFlag = (short) (mUserInfo.mCallType == 2 ? 3 : 1);
		PeerInfo peer = mVCMgr.getToPeerExtrasInfo();
		// The caller names the call by its own mSSrcId, while the callee's answer uses mDSrcId.
		peer.mCallSeqid = mUserInfo.mSSrcId;
		peer.mCallType = (byte) mUserInfo.mCallType;
		startCall.mPeerInfo = peer;
		// From state 3 on, sendStopCall sends a stop to the peer of a one-to-one call, so any end
		// after this point tells the peer.
		mState = 3;
		sendToPeer(PStartCall.mUri, startCall, true);
		// A second entry with no packet sits beside the ensured start call, and only
		// onStartCallRes removes it.
		mQA.addToQAList(CallQualityAssurance.FAKE_PSTARTCALL_URI, null);
	}

	/** Linkd's answer to the start call sent by name: 0 delivered, 1 offline, 2 unknown user, 3 timeout. */
	public synchronized void onPCSForwardToUseAck(int resCode) {
		// resCode 0 means the message was delivered. Any other code ends the call locally, and no
		// PStopCall is sent.
		if (resCode == 0) {
			return;
		}
		// Codes 1 and 2 map to their own reasons; 3 and any other non-zero code map to the query
		// timeout.
		int reason = resCode == 1 ? CallEndReason.CALLEND_REASON_REMOTE_USER_NOT_ONLINE
				: resCode == 2 ? CallEndReason.CALLEND_REASON_REMOTE_USER_NOT_REGISTER
				: CallEndReason.CALLEND_REASON_REMOTE_USER_QUERY_TIMEOUT;
		end();
		mVCMgr.notifyCallEnd(reason, mUserInfo.mTargetUid, mUserInfo.mSSrcId);
	}

	public synchronized void onPAlertingNeedConfirm(int srcUid) {
		mQA.removeDataFromQAList(PAlerting.mUri, 0);
		// The alerting's pending entry is dropped, and the confirm is sent with ensure;
		// onStartCallConfirmAck clears it later.
		PStartCallConfirm confirm = head(new PStartCallConfirm());
		mState = 4;
		sendToPeer(PStartCallConfirm.mUri, confirm, true);
		mVCMgr.notifyCallAlerting(srcUid, mUserInfo);
	}

	public synchronized void onStartCallConfirmAck(int srcUid) {
		mQA.removeDataFromQAList(PStartCallConfirmAck.mUri, 0);
	}

	public synchronized void onStartCallRes(int srcUid, boolean accept, int reason) {
		// The answer settles both the start-call entry with no packet and any pending alerting
		// entry.
		mQA.removeDataFromQAList(0, CallQualityAssurance.FAKE_PSTARTCALL_URI);
		mQA.removeDataFromQAList(PAlerting.mUri, 0);
		PContractAck ack = head(new PContractAck());
		// The contract ack goes out once, without ensure, whether the call was accepted or
		// rejected.
		sendToPeer(PContractAck.mUri, ack, false);
		if (accept) {
			mState = 7;
			mVCMgr.notifyCallAccept(mUserInfo, srcUid);
		} else {
			// A rejection ends the call without sending a PStopCall, since the peer has already
			// refused.
			end();
			mVCMgr.notifyCallReject(reason, srcUid, mUserInfo.mSSrcId);
		}
	}

	// ---- callee ----

	public synchronized void onStartCall() {
		// Callee entry point. A fresh local source id is made here, and mSid must already be set
		// through setSid because the alerting carries it.
		mDirection = 1;
		mUserInfo.mSSrcId = mVCMgr.genCallSSrcId();
		PAlerting alerting = new PAlerting();
		alerting.mSrcUid = mUserInfo.mUid;
		alerting.mSid = mSid;
		alerting.mSSrcId = mUserInfo.mSSrcId;
		alerting.mDSrcId = mUserInfo.mDSrcId;
		alerting.mVersion = mVCMgr.getVersion();
		alerting.mPlatform = mVCMgr.getPlatform();
		alerting.mUVersion = mVCMgr.getUVersion();
		mState = 6;
		sendToPeer(PAlerting.mUri, alerting, true);
	}

	public synchronized void onStartCallConfirm(int srcUid) {
		// The callee acks once, starts ringing (state 8), tells the app, and joins the channel
		// right away, before the user answers.
		mQA.removeDataFromQAList(PStartCallConfirm.mUri, 0);
		PStartCallConfirmAck ack = head(new PStartCallConfirmAck());
		sendToPeer(PStartCallConfirmAck.mUri, ack, false);
		mState = 8;
		mVCMgr.notifyCallArrive(srcUid, mUserInfo.mUid, mUserInfo);
		sendJoinChannel();
	}

	public synchronized void answerCall(boolean accept, int type) {
		// The accept type is kept on mUserInfo and sent as the PeerInfo call type.
		mUserInfo.mCallAcceptType = type;
		if (accept) {
			mState = 5;
			// An accept stays pending until the contract ack moves the state to 7. A reject is
			// sent once and the session ends at once.
			sendStartCallRes(true, 0, true);
		} else {
			sendStartCallRes(false, CallEndReason.CALLEND_REASON_REMOTE_REJECT_CALL, false);
			end();
		}
	}

	/** Answers a start call that can't be taken (busy or stale) with a refusal, then ends. */
	public synchronized void onInvaildStartCall(int endReason) {
		// The session may be fresh here, so the direction is set before answering; if it never
		// joined a channel, end() sends no leave.
		mDirection = 1;
		sendStartCallRes(false, endReason, false);
		end();
	}

	public synchronized void onPContractAck(PContractAck ack) {
		mQA.removeDataFromQAList(PContractAck.mUri, 0);
		mState = 7;
	}

	private void sendStartCallRes(boolean accept, int reason, boolean ensure) {
		PStartCallRes res = new PStartCallRes();
		res.mSrcUid = mUserInfo.mUid;
		res.mSid = mSid;
		res.mAccept = accept;
		PeerInfo peer = mVCMgr.getToPeerExtrasInfo();
		// The callee names the call by the peer's mDSrcId. A zero reason leaves PeerInfo's call
		// reason as getToPeerExtrasInfo returned it.
		peer.mCallSeqid = mUserInfo.mDSrcId;
		peer.mCallType = (byte) mUserInfo.mCallAcceptType;
		if (reason != 0) {
			peer.mCallReason = reason;
		}
		res.mPeerInfo = peer;
		sendToPeer(PStartCallRes.mUri, res, ensure);
	}

	// ---- channel ----

	public synchronized void sendJoinChannel() {
		// A one-to-one call stays in state 8 here; only a group call moves to 10.
		if (mIsGroupCall) {
			mState = 10;
		}
		PJoinChannel2 join = new PJoinChannel2();
		join.mReqId = mReqId;
		join.mSrcId = mUserInfo.mUid;
		join.mSid = mSid;
		join.mIp = mVCMgr.getWanIp();
		join.mClientType = (byte) mVCMgr.getPlatform();
		join.mAppId = mVCMgr.getAppId();
		// Set when the join is sent, not when it succeeds, so even an unanswered or failed join is
		// followed by a leave.
		mInChannel = true;
		mCallStats.mChannelReqTs = SystemClock.elapsedRealtime();
		sendToLinkd(PJoinChannel2.mUri, join, true);
	}

	public synchronized void onJoinChannelRes(PJoinChannelRes res) {
		mQA.removeDataFromQAList(PJoinChannelRes.mUri, 0);
		mCallStats.mChannelResTs = SystemClock.elapsedRealtime();
		// A failed join tells the peer REMOTE_JOIN_CHANNEL_FAIL and the app
		// LOCAL_JOIN_CHANNEL_FAIL; a group call skips the peer message.
		if (res.mResCode != IProtoHelper.RES_SUCCESS) {
			Log.e(TAG, "join channel failed, res=" + res.mResCode);
			sendStopCall(CallEndReason.CALLEND_REASON_REMOTE_JOIN_CHANNEL_FAIL);
			end();
			mVCMgr.notifyCallEnd(CallEndReason.CALLEND_REASON_LOCAL_JOIN_CHANNEL_FAIL,
					mUserInfo.mTargetUid, mUserInfo.mSSrcId);
			return;
		}
		PYYMediaServerInfo ms = new PYYMediaServerInfo();
		ms.mSrcId = mUserInfo.mUid;
		ms.mCookie = res.mCookie;
		ms.mTimestamp = res.mTimestamp;
		ms.mMediaProxyInfo = res.mMediaProxyInfo;
		ms.mVideoProxyInfo = res.mVideoProxyInfo;
		mUserInfo.msInfos = new Vector<PYYMediaServerInfo>();
		mUserInfo.msInfos.add(ms);
		mVCMgr.startAVServer(mUserInfo, this);
	}

	public synchronized void sendLeaveChannel() {
		// mQA is released on every call, even when no leave is needed, and the state becomes 9
		// either way.
		mQA.release();
		if (mInChannel) {
			mInChannel = false;
			PLeaveChannel leave = new PLeaveChannel();
			leave.mReqid = mReqId;
			leave.mSrcId = mUserInfo.mUid;
			leave.mUid = mUserInfo.mUid;
			leave.mSid = mSid;
			sendToLinkd(PLeaveChannel.mUri, leave, false);
		}
		mState = 9;
	}

	public synchronized void sendRegetMSList() {
		PReGetMediaServer msg = new PReGetMediaServer();
		msg.mReqId = mReqId;
		msg.mSrcId = mUserInfo.mUid;
		msg.mUid = mUserInfo.mUid;
		msg.mIp = mVCMgr.getWanIp();
		msg.mSid = mSid;
		// 0x20 marks the sid as valid
		msg.mFlag = (short) (mSid != 0 ? 0x31 : 0x11);
		sendToLinkd(PReGetMediaServer.mUri, msg, true);
	}

	public synchronized void onRegetMSListRes(PReGetMediaServerRes res) {
		// Only the proxy fields change; msInfos keeps the servers from the channel answer.
		mQA.removeDataFromQAList(PReGetMediaServerRes.mUri, 0);
		mUserInfo.mOnRegetMediaProxyInfo = res.mMediaProxyInfo;
		mUserInfo.mOnRegetVideoProxyInfo = res.mVideoProxyInfo;
		mVCMgr.notifyCallReget(mUserInfo);
	}

	// ---- both sides ----

	public synchronized void exChangeInfo(int to, Map<Integer, String> info) {
		PExChangeInfo msg = head(new PExChangeInfo());
		msg.mExChangeInfo = info;
		// The info stays pending in mQA until onExChangeInfoAck clears its entry.
		sendToPeer(PExChangeInfo.mUri, msg, true);
	}

	public synchronized void onExChangeInfo(int srcUid, Map<Integer, String> info) {
		PExChangeInfoAck ack = head(new PExChangeInfoAck());
		// The ack goes out once, and the app gets the info with this side's source id.
		sendToPeer(PExChangeInfoAck.mUri, ack, false);
		mVCMgr.notifyCallExchange(srcUid, info, mUserInfo.mSSrcId);
	}

	public synchronized void onExChangeInfoAck(int srcUid) {
		mQA.removeDataFromQAList(PExChangeInfoAck.mUri, 0);
	}

	public synchronized void onCheckConnection() {
		PCheckConnectionAck ack = head(new PCheckConnectionAck());
		sendToPeer(PCheckConnectionAck.mUri, ack, false);
	}

	public void onCheckConnectionAck() {
		// This method is not synchronized. The sid is printed unsigned, so -1 shows as 4294967295.
		Log.v(TAG, "peer connection checked, sid=" + (mSid & 0xffffffffL));
	}

	/** The peer ended the call. */
	public synchronized void onStopCall(int srcUid, int reason) {
		// The stop is acked before the session ends, and this side sends no PStopCall back.
		PStopCallAck ack = head(new PStopCallAck());
		sendToPeer(PStopCallAck.mUri, ack, false);
		end();
		mVCMgr.notifyCallEnd(reason, srcUid, mUserInfo.mSSrcId);
	}

	/** This side ends the call; the peer is told remoteReason. Does nothing once ended. */
	public synchronized void stopCall(int remoteReason, int localReason) {
		// There is no notifyCallEnd here, and localReason only reaches the log.
		if (mState == 9 || mState == 1) {
			return;
		}
		Log.i(TAG, "session stopCall remote=" + remoteReason + ", local=" + localReason);
		sendStopCall(remoteReason);
		end();
	}

	/** A request got no answer after its retries: the call ends on both sides. */
	public synchronized void onCallMsgTimeOut(int reqUri) {
		if (mState == 9) {
			return;
		}
		// Either lookup may return -1, meaning that side gets no reason: no PStopCall for the
		// remote side, and no app notification for the local side.
		int local = mQA.getCallEndReasonByTimer(reqUri, true);
		int remote = mQA.getCallEndReasonByTimer(reqUri, false);
		Log.e(TAG, "call message timeout, uri=" + reqUri + ", local=" + local);
		if (remote != -1) {
			sendStopCall(remote);
		}
		end();
		if (local != -1) {
			mVCMgr.notifyCallEnd(local, mUserInfo.mTargetUid, mUserInfo.mSSrcId);
		}
	}

	private void sendStopCall(int reason) {
		// Nothing goes to the peer in states 1 and 2, or during a group call.
		if (mState < 3 || mIsGroupCall) {
			return;
		}
		PStopCall stop = head(new PStopCall());
		stop.mErrorReason = reason;
		sendToPeer(PStopCall.mUri, stop, false);
	}

	/** Stops the resends and leaves the channel; the state is then 9. */
	private void end() {
		sendLeaveChannel();
	}

	// ---- sending ----

	private static byte[] body(Marshallable msg) {
		// Marshals only the message body, little-endian, into a buffer of exactly msg.size()
		// bytes; array() returns that whole backing array.
		ByteBuffer bb = ByteBuffer.allocate(msg.size());
		bb.order(ByteOrder.LITTLE_ENDIAN);
		msg.marshall(bb);
		return bb.array();
	}

	private void sendToLinkd(int uri, Marshallable msg, boolean ensure) {
		ByteBuffer bb = IProtoHelper.protoToByteBuffer(uri, msg);
		mVCMgr.dispatchToLinkd(bb);
		// mQA is given the framed buffer itself, together with the request uri.
		if (ensure) {
			mQA.addToQAList(uri, bb);
		}
	}

	/** Fills the call head of a message to the peer from this call. */
	private <T extends PCallHead> T head(T msg) {
		msg.mSrcUid = mUserInfo.mUid;
		msg.mSid = mSid;
		msg.mSSrcId = mUserInfo.mSSrcId;
		msg.mDSrcId = mUserInfo.mDSrcId;
		return msg;
	}

	private void sendToPeer(int uri, Marshallable msg, boolean ensure) {
		// Each send takes one forward sequence number, and the buffer handed to mQA already
		// carries it.
		int seq = mVCMgr.getPCSForwardSeq();
		ByteBuffer bb;
		// A target uid of 0 or -1 counts as unknown, so the message goes by the peer's name
		// instead.
		if (mUserInfo.mTargetUid != -1 && mUserInfo.mTargetUid != 0) {
			PCS_ForwardToPeer forward = new PCS_ForwardToPeer();
			forward.mForwardInfo.mSenderUid = mUserInfo.mUid;
			forward.mForwardInfo.mTarUid = mUserInfo.mTargetUid;
			forward.mForwardInfo.mSeqId = seq;
			forward.mUouri = uri;
			forward.mPacketData = body(msg);
			bb = IProtoHelper.protoToByteBuffer(PCS_ForwardToPeer.URI, forward);
		} else {
			PCS_ForwardToUser forward = new PCS_ForwardToUser();
			CForwardInfo info = new CForwardInfo();
			info.SetUpType(1);
			info.SetForwardType(1);
			info.senderUid = mUserInfo.mUid;
			info.senderName = mVCMgr.getName();
			info.toName = mUserInfo.mTargetUserName;
			info.appId = mVCMgr.getAppId();
			info.seqId = seq;
			forward.forwardInfo = info;
			forward.uOUri = uri;
			forward.packetData = body(msg);
			// Recorded only on the by-name path, and read back by getForwardToUserSeqId.
			mForwardToUserSeqId = seq;
			bb = IProtoHelper.protoToByteBuffer(PCS_ForwardToUser.URI, forward);
		}
		mVCMgr.dispatchToLinkd(bb);
		if (ensure) {
			// The mQA entry is filed under the inner message uri, not the uri of the forward
			// wrapper.
			mQA.addToQAList(uri, bb);
		}
	}
}
