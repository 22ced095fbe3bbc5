/*
 * Routes call-signalling messages to one handler per message URI. Messages arrive either wrapped
 * in linkd forwarding envelopes or directly from a user channel. onRecvLinkdMsg unwraps
 * PCS_ForwardToPeer and PCS_ForwardToUser payloads, runs sequence and duplicate checks through one
 * shared DuplicateCleaner, and handles forward-to-user acks itself, while onRecvUserMsg dispatches
 * without any checks. Each handler unmarshals one protocol message, matches it against the
 * CallManager's current CallSession by state, source id, sid or request id, and passes the event
 * to that session. An incoming start call either becomes a new current session or is answered
 * through a temporary busy session carrying an end reason.
 */
package com.yy.sdk.call;

import android.content.Context;

import com.yy.sdk.proto.DuplicateCleaner;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.call.PAlerting;
import com.yy.sdk.proto.call.PCheckConnection;
import com.yy.sdk.proto.call.PCheckConnectionAck;
import com.yy.sdk.proto.call.PContractAck;
import com.yy.sdk.proto.call.PExChangeInfo;
import com.yy.sdk.proto.call.PExChangeInfoAck;
import com.yy.sdk.proto.call.PJoinChannelRes;
import com.yy.sdk.proto.call.PLeaveChannelRes;
import com.yy.sdk.proto.call.PReGetMediaServerRes;
import com.yy.sdk.proto.call.PRequestChannel2Res;
import com.yy.sdk.proto.call.PStartCall;
import com.yy.sdk.proto.call.PStartCallConfirm;
import com.yy.sdk.proto.call.PStartCallConfirmAck;
import com.yy.sdk.proto.call.PStartCallRes;
import com.yy.sdk.proto.call.PStopCall;
import com.yy.sdk.proto.call.PStopCallAck;
import com.yy.sdk.proto.call.PeerInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToPeer;
import com.yy.sdk.proto.linkd.PCS_ForwardToUser;
import com.yy.sdk.proto.linkd.PCS_ForwardToUserAck;
import com.yy.sdk.util.Log;
import com.yy.sdk.util.Utils;
import com.yy.sdk.util.YYDebug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class CallMsgHandler {
	private static final String TAG = "lorlator-call";

	/**
	 * Handlers get the buffer positioned at the message body and a sender name, which is non-empty
	 * only when the message came inside a PCS_ForwardToUser envelope.
	 */
	interface OnCallMsgHandle {
		public void onMessageHandle(ByteBuffer data, String remote);
	}

	Context mContext;
	CallManager mVCMgr;
	/**
	 * Keyed by inner message URI. onRecvLinkdMsg also uses it to decide whether a forwarded
	 * payload belongs to this class at all.
	 */
	Map<Integer, OnCallMsgHandle> mCallMsgHandlerMap = new HashMap<Integer, OnCallMsgHandle>();
	/**
	 * Tracks sequence numbers per envelope URI and per sender uid. It is created in init, so it
	 * stays null until the constructor has called init.
	 */
	DuplicateCleaner mDupMsgCleaner;

	public CallMsgHandler(Context context, CallManager vcCManager) {
		mContext = context;
		mVCMgr = vcCManager;
		// init must run here because every receive path reads both the handler map and
		// mDupMsgCleaner.
		init();
	}

	/**
	 * Passes the caller's uid and name to showIncomingCall, with every other numeric argument zero
	 * and a final argument of 1.
	 */
	private void saveMissCallAndNotify(Context context, int uid,
			String userName) {

		mVCMgr.showIncomingCall(0, uid, 0, 0, 0, 0, 0, 0, 0, userName, 1);
	}

	/**
	 * Used when a forwarded PStartCall fails the sequence check. It decodes the payload in
	 * little-endian order and rejects it with end reason 6912, the same code OnStartCallHandler
	 * uses for an existing call that matches no more specific case.
	 */
	private void handleInVaildStartCall(ByteBuffer data, String remote) {
		PStartCall startcall = new PStartCall();
		data.order(ByteOrder.LITTLE_ENDIAN);
		try {
			startcall.unmarshall(data);
		} catch (InvalidProtocolData e) {
			e.printStackTrace();
			return;
		}
		handleInvaildStartCall(startcall, 6912,
				remote);
	}

	/**
	 * Builds a CallSession addressed to the caller, using the caller's uid, sid and call sequence
	 * id as mDSrcId, so that onInvaildStartCall can answer that caller; this method does not make
	 * the session current. The manager's end reason and source id are set just before
	 * onInvaildStartCall and reset just after it, so only that call runs with the values for this
	 * rejection.
	 */
	private void handleInvaildStartCall(PStartCall startcall, int endReason,
			String userName) {

		Log.i(TAG, "handleInvaildStartCall endReason=" + endReason);
		CallUserInfo busyUserInfo = new CallUserInfo(mVCMgr.getUid());
		busyUserInfo.mTargetUid = startcall.mSrcUid;
		busyUserInfo.mSid = startcall.mSid;
		PeerInfo peerInfo = startcall.mPeerInfo;
		busyUserInfo.mDSrcId = peerInfo.mCallSeqid;
		CallSession busySession = new CallSession(mVCMgr, busyUserInfo,
				mVCMgr.getReqId());
		busySession.setSid(busyUserInfo.mSid);
		mVCMgr.setCallEndReson(endReason);
		mVCMgr.setSrcId(peerInfo.mCallSeqid);

		// Masking with 0xFFFFFFFFl widens the int to long without sign, so an id stored as -1 logs
		// as 4294967295; the same idiom is used in every log line below.
		YYDebug.logfile("yymobilesdk-callinfo",
				"###### handleInvaildStartCall endReason = "
						+ (endReason & 0xFFFFFFFFl) + ", DssrcId = "
						+ (peerInfo.mCallSeqid & 0xFFFFFFFFl));
		
		busySession.onInvaildStartCall(endReason);
		// Restores the manager's end reason and source id once the rejection is sent, so later
		// readers see 5632 and 0 rather than this call's values.
		mVCMgr.setCallEndReson(5632);
		mVCMgr.setSrcId(0);
		saveMissCallAndNotify(mContext, startcall.mSrcUid,
				userName);
	}

	/**
	 * Accepts an incoming call. It copies the caller uid, sender name, group id, sid and the
	 * PeerInfo media details into a new CallUserInfo, derives the call type from the flag, and
	 * makes the session current before starting it.
	 */
	private void handleVaildPStartCall(PStartCall startcall, String remote) {
		CallUserInfo vaildUserInfo = new CallUserInfo(mVCMgr.getUid());
		vaildUserInfo.mTargetUid = startcall.mSrcUid;
		vaildUserInfo.mTargetUserName = remote;
		vaildUserInfo.mGid = startcall.mGid;
		vaildUserInfo.mSid = startcall.mSid;
		PeerInfo peerInfo = startcall.mPeerInfo;
		vaildUserInfo.mRemoteW = peerInfo.mWidth;
		vaildUserInfo.mRemoteH = peerInfo.mHeight;
		vaildUserInfo.mNet = peerInfo.mNet;
		vaildUserInfo.mVersion = peerInfo.mVersion;
		vaildUserInfo.mPlatform = peerInfo.mPlatform;
		vaildUserInfo.mDSrcId = peerInfo.mCallSeqid;
		vaildUserInfo.mUVersion = peerInfo.mUVersion;
		YYDebug.logfile("yymobilesdk-callinfo",
				"###### handleVaildPStartCall mDSrcId = "
						+ (vaildUserInfo.mDSrcId & 0xFFFFFFFFl));
		Log.v(TAG, "OnStartCallHandler userinfo.mVersion:"
				+ vaildUserInfo.mVersion + " userinfo.mDSrcId:"
				+ (vaildUserInfo.mDSrcId & 0xFFFFFFFFl) + " mNet:"
				+ vaildUserInfo.mNet + " userinfo.mPlatform:"
				+ (vaildUserInfo.mPlatform & 0xFFFFFFFFl));

		// bit 1 of the flag marks a video call
		int flag = (startcall.mFlag & 2);
		// Only bit 1 of the flag decides the type: mFlag 3 gives 3 & 2 = 2, so type 2; mFlag 1
		// gives 0, so type 0.
		int cType = (flag == 0 ? 0 : 2);
		vaildUserInfo.mCallType = cType;
		Log.v(TAG, "startcall.mFlag:" + startcall.mFlag
				+ " userinfo.mCallType:" + vaildUserInfo.mCallType);

		CallSession vaildSession = new CallSession(mVCMgr, vaildUserInfo,
				mVCMgr.getReqId());
		vaildSession.setIsGroupCall(false);
		vaildSession.setSid(vaildUserInfo.mSid);
		// setCurCallSession runs before onStartCall, so any handler that calls getCurCallSession
		// during or after the start finds this session.
		mVCMgr.setCurCallSession(vaildSession);
		vaildSession.onStartCall();
	}

	/**
	 * An ack is passed on only if the current session exists, is in state 3, and is waiting for
	 * exactly this seqId. The method returns true only in that case; onRecvLinkdMsg ignores the
	 * result.
	 */
	private boolean handleForwardToUserAck(PCS_ForwardToUserAck userAck) {
		boolean isOK = false;
		CallSession session = mVCMgr.getCurCallSession();
		if (session == null
				|| session.getCallSessionState() != 3) {
			Log.e(TAG, "handleForwardToUserAck not find session");
			return isOK;
		} else if (session.getForwardToUserSeqId() != userAck.seqId) {
			Log.e(TAG,
					"handleForwardToUserAck seqId not correct local seqId="
							+ session.getForwardToUserSeqId()
							+ ", ack seqId=" + userAck.seqId);
			return isOK;
		} else {
			YYDebug.logfile("yymobilesdk-callinfo",
					"###### handleForwardToUserAck confirm find session, rescode="
							+ userAck.resCode);
			isOK = true;
			session.onPCSForwardToUseAck(userAck.resCode);
			return isOK;
		}
	}

	/**
	 * Entry point for messages from linkd. The two forward envelopes are unwrapped into a new
	 * little-endian buffer over the inner packet, with userUri set to the inner URI, and the
	 * forward-to-user ack is handled entirely here. Any other uri keeps userUri equal to uri and
	 * seqId 0, and is dispatched directly after the duplicate check.
	 */
	public void onRecvLinkdMsg(int uri, ByteBuffer msg) {
		Log.v(TAG, "onRecvLinkdMsg");

		int userUri = uri;
		String userName = "";
		int seqId = 0;

		// Moves msg past the outer header, so each unmarshall below starts at the envelope body.
		IProtoHelper.skipHeader(msg);
		if (uri == IProtoHelper.PCS_ForwardToPeerURI) {
			PCS_ForwardToPeer forwardPeer = new PCS_ForwardToPeer();
			try {
				forwardPeer.unmarshall(msg);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			userUri = forwardPeer.mUouri;

			// With no payload, or an inner URI that has no registered handler, the method returns
			// without dispatching. rewind sets the position back to 0 so the buffer can be read
			// again from its start.
			if (forwardPeer.mPacketData == null
					|| mCallMsgHandlerMap.containsKey(userUri) == false) {
				msg.rewind();
				return;
			}

			// From here msg is the inner packet, so handlers never see the envelope fields.
			msg = ByteBuffer.wrap(forwardPeer.mPacketData);
			msg.order(ByteOrder.LITTLE_ENDIAN);
			seqId = forwardPeer.mForwardInfo.mSeqId;

			// isVaildSeq returns false only for PStartCallURI, so a failed check here always leads
			// to a rejection reply to the caller. For this envelope userName is still empty.
			if (isVaildSeq(seqId, forwardPeer.mForwardInfo.mSenderUid, userUri) == false) {
				if (userUri == IProtoHelper.PStartCallURI) {
					handleInVaildStartCall(msg, userName);
				}
				return;
			}

		} else if (uri == IProtoHelper.PCS_ForwardToUserURI) {
			PCS_ForwardToUser forwardUser = new PCS_ForwardToUser();
			try {
				forwardUser.unmarshall(msg);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			userUri = forwardUser.uOUri;
			if (forwardUser.packetData == null
					|| mCallMsgHandlerMap.containsKey(userUri) == false) {
				msg.rewind();
				Log.v(TAG, "userUri=" + userUri);
				return;
			}

			msg = ByteBuffer.wrap(forwardUser.packetData);
			msg.order(ByteOrder.LITTLE_ENDIAN);

			// Only this envelope carries a sender name. It is passed on as remote and becomes the
			// target user name of an accepted call.
			userName = forwardUser.forwardInfo.senderName;
			seqId = forwardUser.forwardInfo.seqId;

			if (isVaildSeq(seqId, forwardUser.forwardInfo.senderUid, userUri) == false) {
				if (userUri == IProtoHelper.PStartCallURI) {
					handleInVaildStartCall(msg, userName);
				}
				return;
			}
		} else if (uri == IProtoHelper.PCS_ForwardToUserAckURI) {
			PCS_ForwardToUserAck userAck = new PCS_ForwardToUserAck();
			try {
				userAck.unmarshall(msg);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			// The ack buffer is rewound before the duplicate check, and the ack is never
			// dispatched through the handler map.
			msg.rewind();
			if (mDupMsgCleaner.isDuplicateMsg(uri, userAck.seqId) == true) {
				Log.v(TAG, "Rec PCS_ForwardToUserAckURI duplicate msg");
				return;
			}
			handleForwardToUserAck(userAck);
			return;
		}

		Log.v(TAG, "onRecvLinkdMsg userUri:" + userUri + " seq:" + seqId);
		// The duplicate check is keyed by the envelope uri, not the inner one, so peer-forwarded
		// and user-forwarded sequence numbers are tracked separately.
		if (mDupMsgCleaner.isDuplicateMsg(uri, seqId) == true) {
			Log.v(TAG, "onRecvLinkdMsg recv duplicate msg");
			return;
		}
		
		OnCallMsgHandle callHandler = mCallMsgHandlerMap.get(userUri);
		if (callHandler != null) {
			callHandler.onMessageHandle(msg, userName);
		} else {
			Log.e(TAG, "onRecvLinkdMsg userUri error");
		}
	}

	/**
	 * Dispatches a directly received message by its own URI, with no envelope, sequence or
	 * duplicate check and an empty sender name.
	 */
	public void onRecvUserMsg(int uri, ByteBuffer msg) {
		OnCallMsgHandle callHandler = mCallMsgHandlerMap.get(uri);
		if (callHandler != null) {
			callHandler.onMessageHandle(msg, "");
		} else {
			Log.e(TAG, "onRecvUserMsg userUri error:" + uri);
		}
	}

	/**
	 * A seqId of zero or below resets the sender's tracked maximum. A positive seqId is recorded,
	 * and a refusal by the cleaner counts only for start calls. Example: sender 42 with seqId 0 is
	 * reset and returns true; seqId 5 refused for a PStopCall returns true; the same refusal for a
	 * PStartCall returns false.
	 */
	public boolean isVaildSeq(int seqId, int fromUid, int userUri) {
		if (seqId <= 0) {
			mDupMsgCleaner.resetMaxSeqByUid(fromUid);
		} else {
			boolean bSeq = mDupMsgCleaner.addSeqByUid(fromUid, seqId);
			if (bSeq == false && userUri == IProtoHelper.PStartCallURI) {
				Log.e(TAG, "onRecvLinkdMsg but not isVaildSeq");
				return false;
			}
		}
		return true;
	}

	public boolean isDuplicatedMsg(int uri, int seqId) {
		return mDupMsgCleaner.isDuplicateMsg(uri, seqId);
	}

	/**
	 * Registers one handler per inner URI; these keys are also the only inner URIs onRecvLinkdMsg
	 * accepts from envelopes. A duplicate check with the argument 100 is added for each of the
	 * three envelope URIs.
	 */
	private void init() {
		mCallMsgHandlerMap.put(IProtoHelper.PRequestChannel2ResURI,
				new RequestChannel2ResHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PJoinChannelResURI,
				new JoinChannel2ResHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PLeaveChannelResURI,
				new LeaveChannelResHandler());

		mCallMsgHandlerMap.put(IProtoHelper.PStartCallURI, new OnStartCallHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PStartCallResURI,
				new StartCallResHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PStartCallConfirmURI,
				new StartCallFirmHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PStartCallConfirmAckURI,
				new StartCallFirmAckHandler());

		mCallMsgHandlerMap.put(IProtoHelper.PStopCallURI, new StopCallHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PAlertingURI, new AlertingHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PContractAckURI,
				new ContractAckHandler());
		mCallMsgHandlerMap
				.put(IProtoHelper.PChangeInfoURI, new ExChangeInfoHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PChangeInfoAckURI,
				new ExChangeInfoAckHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PReGetMediaServerResURI,
				new ReGetMediaServerResHandler());
		mCallMsgHandlerMap
				.put(IProtoHelper.PStopCallAckURI, new StopCallAckHandler());

		mCallMsgHandlerMap.put(IProtoHelper.PCheckConnectionURI,
				new CheckConnectionHandler());
		mCallMsgHandlerMap.put(IProtoHelper.PCheckConnectionAckURI,
				new CheckConnectionAckHandler());

		mDupMsgCleaner = new DuplicateCleaner();
		mDupMsgCleaner.addDuplicateCheck(IProtoHelper.PCS_ForwardToPeerURI, 100);
		mDupMsgCleaner.addDuplicateCheck(IProtoHelper.PCS_ForwardToUserURI, 100);
		mDupMsgCleaner.addDuplicateCheck(IProtoHelper.PCS_ForwardToUserAckURI, 100);
	}

	/**
	 * The ack is ignored when there is no current session, when the session is in state 9, 1 or 5,
	 * or when the ack's mDSrcId differs from the session's own mSSrcId. Otherwise the session is
	 * notified.
	 */
	class CheckConnectionAckHandler implements OnCallMsgHandle {

		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "CheckConnectionAckHandler");
			PCheckConnectionAck info = new PCheckConnectionAck();
			try {
				info.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			YYDebug.logfile("yymobilesdk-callinfo",
					"###### CheckConnectionAckHandler state = "
							+ mVCMgr.getCallState() + ", dsrcid = "
							+ info.mDSrcId + ", sid = "
							+ (info.mSid & 0xFFFFFFFFl));
			CallSession session = mVCMgr.getCurCallSession();
			if (session == null || session.getCallSessionState() == 9
					|| session.getCallSessionState() == 1
					|| session.getCallSessionState() == 5) {
				Log.e(TAG, "ExChangeInfoHandler not find session");
				return;
			} else {
				if (info.mDSrcId != session.mUserInfo.mSSrcId) {
					Log.e(TAG,
							"CheckConnectionAckHandler ssrcId not correct info.mDSrcId="
									+ info.mDSrcId
									+ " local mSSrcId="
									+ session.mUserInfo.mSSrcId);
					return;
				} else {
					YYDebug.logfile("yymobilesdk-callinfo",
							"###### CheckConnectionAckHandler confirm find session");
					session.onCheckConnectionAck();
					return;
				}
			}
		}
	}

	/**
	 * Applies the same state and mSSrcId checks as CheckConnectionAckHandler, then calls
	 * onCheckConnection.
	 */
	class CheckConnectionHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "CheckConnectionHandler");
			PCheckConnection info = new PCheckConnection();
			try {
				info.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			YYDebug.logfile("yymobilesdk-callinfo",
					"###### CheckConnectionHandler state = "
							+ mVCMgr.getCallState() + ", dsrcid = "
							+ info.mDSrcId + ", sid = "
							+ (info.mSid & 0xFFFFFFFFl));
			CallSession session = mVCMgr.getCurCallSession();
			if (session == null || session.getCallSessionState() == 9
					|| session.getCallSessionState() == 1
					|| session.getCallSessionState() == 5) {
				Log.e(TAG, "CheckConnectionHandler not find session");
				return;
			} else {
				if (info.mDSrcId != session.mUserInfo.mSSrcId) {
					Log.e(TAG,
							"CheckConnectionHandler ssrcId not correct info.mDSrcId="
									+ info.mDSrcId
									+ " local mSSrcId="
									+ session.mUserInfo.mSSrcId);
					return;
				} else {
					YYDebug.logfile("yymobilesdk-callinfo",
							"###### CheckConnectionHandler confirm find session");
					session.onCheckConnection();
					return;
				}
			}
		}
	}

	/**
	 * Unlike the connection checks, state 5 is accepted here and no source id or sid is compared.
	 * Any current session not in state 9 or 1 receives the sender uid.
	 */
	class ExChangeInfoAckHandler implements OnCallMsgHandle {

		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "ExChangeInfoAckHandler");
			PExChangeInfoAck info = new PExChangeInfoAck();
			try {
				info.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			YYDebug.logfile("yymobilesdk-callinfo",
					"###### ExChangeInfoAckHandler state = "
							+ mVCMgr.getCallState());
			CallSession session = mVCMgr.getCurCallSession();
			if (session == null || session.getCallSessionState() == 9
					|| session.getCallSessionState() == 1) {
				Log.e(TAG, "ExChangeInfoHandler not find session");
				return;
			} else {
				session.onExChangeInfoAck(info.mSrcUid);
			}
		}
	}

	/**
	 * Uses the same session and state test as ExChangeInfoAckHandler, and passes the sender uid
	 * together with the exchanged info.
	 */
	class ExChangeInfoHandler implements OnCallMsgHandle {

		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "ExChangeInfoHandler");
			PExChangeInfo info = new PExChangeInfo();
			try {
				info.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			YYDebug.logfile("yymobilesdk-callinfo",
					"###### ExChangeInfoHandler state = "
							+ mVCMgr.getCallState());
			CallSession session = mVCMgr.getCurCallSession();
			if (session == null || session.getCallSessionState() == 9
					|| session.getCallSessionState() == 1) {
				Log.e(TAG, "ExChangeInfoHandler not find session");
				return;
			} else {
				session.onExChangeInfo(info.mSrcUid, info.mExChangeInfo);
			}
		}
	}

	/**
	 * Acts only while the manager's call state is 5. An ack with mDSrcId 0 must match the
	 * session's sid; otherwise its mDSrcId must equal the session's mSSrcId. The stop-call and
	 * start-call-confirm handlers repeat this zero-falls-back-to-sid rule.
	 */
	class ContractAckHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "ContractAckHandler");
			PContractAck ack = new PContractAck();
			try {
				ack.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			Log.v(TAG, "ContractAckHandler ack.mSid:"
					+ (ack.mSid & 0xFFFFFFFFl) + " ack.mDSrcId"
					+ (ack.mDSrcId & 0xFFFFFFFFl));
			if (mVCMgr.getCallState() != 5) {
				Log.e(TAG, "ContractAckHandler session state error state = "
						+ mVCMgr.getCallState());
				return;
			}

			CallSession session = mVCMgr.getCurCallSession();
			if (ack.mDSrcId == 0) {
				if (session.getSid() != ack.mSid) {
					Log.e(TAG, "ContractAckHandler ack.mSid=" + (ack.mSid & 0xFFFFFFFFl)
							+ " session.getSid()=" + (session.getSid() & 0xFFFFFFFFl));
					return;
				}
			} else {
				if (ack.mDSrcId != session.mUserInfo.mSSrcId) {
					Log.e(TAG, "ContractAckHandler ack.mDSrcId=" + ack.mDSrcId
							+ " session.mUserInfo.mSSrcId=" + session.mUserInfo.mSSrcId);
					return;
				}
			}
			session.onPContractAck(ack);
		}
	}

	/**
	 * Requires manager state 3. If either source id is 0, the sid must match; otherwise the
	 * alert's mDSrcId must equal the session's mSSrcId. The peer's details are written into the
	 * session's user info before onPAlertingNeedConfirm is called.
	 */
	class AlertingHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "AlertingHandler");
			PAlerting alerting = new PAlerting();
			try {
				alerting.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			Log.v(TAG, "AlertingHandler SSrc:" + (alerting.mSSrcId & 0xFFFFFFFFl) + " DSrc:"
					+ (alerting.mDSrcId & 0xFFFFFFFFl) + " Version:"
					+ alerting.mVersion + " Platform:" + (alerting.mPlatform & 0xFFFFFFFFl));

			YYDebug.logfile("yymobilesdk-callinfo",
					"###### AlertingHandler state = " + mVCMgr.getCallState()
							+ ", ssrcid = " + alerting.mSSrcId
							+ ", dsrcId = " + alerting.mDSrcId
							+ ", sid = " + (alerting.mSid & 0xFFFFFFFFl)
							+ ", version = " + alerting.mVersion);
			if (mVCMgr.getCallState() != 3) {
				Log.e(TAG, "AlertingHandler session state error state = "
						+ mVCMgr.getCallState());
				return;
			}
			CallSession session = mVCMgr.getCurCallSession();
			if (alerting.mSSrcId == 0 || alerting.mDSrcId == 0) {
				if (session.getSid() != alerting.mSid) {
					Log.e(TAG, "AlertingHandler alerting.mSid=" + (alerting.mSid & 0xFFFFFFFFl)
							+ " alerting.mSSrcId=" + alerting.mSSrcId
							+ " alerting.mDSrcId=" + alerting.mDSrcId);
					return;
				}
			} else {
				if (alerting.mDSrcId != session.mUserInfo.mSSrcId) {
					Log.e(TAG, "AlertingHandler alerting.mDSrcId="
							+ alerting.mDSrcId + " session.mUserInfo.mSSrcId="
							+ session.mUserInfo.mSSrcId);
					return;
				}
			}

			YYDebug.logfile("yymobilesdk-callinfo",
					"###### AlertingHandler confirm find session");

			// The peer's own source id becomes the session's destination id, which crosses over
			// the sender and receiver sides.
			session.mUserInfo.mDSrcId = alerting.mSSrcId;
			session.mUserInfo.mVersion = alerting.mVersion;
			session.mUserInfo.mPlatform = alerting.mPlatform;
			session.mUserInfo.mTargetUid = alerting.mSrcUid;
			session.mUserInfo.mUVersion = alerting.mUVersion;
			session.onPAlertingNeedConfirm(alerting.mSrcUid);
		}
	}

	/**
	 * Only decodes and logs the ack; no session state is read or changed.
	 */
	class StopCallAckHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "StopCallAckHandler");
			PStopCallAck stopcallAck = new PStopCallAck();
			try {
				stopcallAck.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			Log.v(TAG, "StopCallAckHandler mSid:"
					+ (stopcallAck.mSid & 0xFFFFFFFFl) + " mDSrcId:"
					+ (stopcallAck.mDSrcId & 0xFFFFFFFFl));
		}
	}

	/**
	 * Accepted for any current session not in state 1 or 9. The session is matched by the
	 * zero-mDSrcId-to-sid rule, then receives the sender uid and error reason.
	 */
	class StopCallHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "StopCallHandler");

			PStopCall stopcall = new PStopCall();
			try {
				stopcall.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			YYDebug.logfile("yymobilesdk-callinfo",
					"###### StopCallHandler state = " + mVCMgr.getCallState()
							+ ", reason = " + stopcall.mErrorReason
							+ ", dsrcId = " + stopcall.mDSrcId + ", sid = "
							+ (stopcall.mSid & 0xFFFFFFFFl));
			Log.v(TAG, "###### StopCallHandler state = " + mVCMgr.getCallState()
					+ ", reason = " + stopcall.mErrorReason + ", dsrcId = "
					+ (stopcall.mDSrcId & 0xFFFFFFFFl) + ", sid = "
					+ (stopcall.mSid & 0xFFFFFFFFl));

			CallSession session = mVCMgr.getCurCallSession();
			if (session == null || session.getCallSessionState() == 1
					|| session.getCallSessionState() == 9) {
				Log.e(TAG, "StopCallHandler session not alive state = "
						+ mVCMgr.getCallState());
				return;
			}

			if (stopcall.mDSrcId == 0) {
				if (session.getSid() != stopcall.mSid) {
					Log.e(TAG, "StopCallHandler stopcall.mSid=" + (stopcall.mSid & 0xFFFFFFFFl)
							+ " session.getSid()=" + (session.getSid() & 0xFFFFFFFFl));
					return;
				}
			} else {
				if (stopcall.mDSrcId != session.mUserInfo.mSSrcId) {
					Log.e(TAG, "StopCallHandler stopcall.mDSrcId="
							+ stopcall.mDSrcId + " session.mUserInfo.mSSrcId="
							+ session.mUserInfo.mSSrcId);
					return;
				}
			}
			YYDebug.logfile("yymobilesdk-callinfo",
					"###### StopCallHandler confirm find session");
			session.onStopCall(stopcall.mSrcUid, stopcall.mErrorReason);
		}
	}

	/**
	 * The session must be in state 4 or 3. The response must match on both the peer call sequence
	 * id, compared with mSSrcId, and the sid. The peer's resolution, network and accept type are
	 * copied in before onStartCallRes.
	 */
	class StartCallResHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "StartCallResHandler");
			PStartCallRes startcallRes = new PStartCallRes();
			try {
				startcallRes.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			Log.v(TAG, "StartCallResHandler mPeerInfo = "
					+ startcallRes.mPeerInfo.toString());
			Log.v(TAG, "StartCallResHandler mSid:"
					+ (startcallRes.mSid & 0xFFFFFFFFl)
					+ ", mDSrcId:"
					+ (startcallRes.mPeerInfo.mCallSeqid & 0xFFFFFFFFl)
					+ ", mNetworkType:" + startcallRes.mPeerInfo.mNet);
			YYDebug.logfile("yymobilesdk-callinfo",
					"###### StartCallResHandler state = " + mVCMgr.getCallState()
							+ ", mAccept = " + startcallRes.mAccept
							+ ", dsrcId = "
							+ startcallRes.mPeerInfo.mCallSeqid + ", sid = "
							+ (startcallRes.mSid & 0xFFFFFFFFl)
							+ ", mNetworkType = " + startcallRes.mPeerInfo.mNet);
			CallSession mSession = mVCMgr.getCurCallSession();
			if (mSession == null) {
				Log.e(TAG, "StartCallResHandler session == null");
				return;
			} else if (mSession.getCallSessionState() != 4
					&& mSession.getCallSessionState() != 3) {
				Log.e(TAG,
						"StartCallResHandler session state = "
								+ mSession.getCallSessionState());
				return;
			}

			if (startcallRes.mPeerInfo.mCallSeqid != mSession.mUserInfo.mSSrcId) {
				Log.e(TAG, "StartCallResHandler startcallRes.mDSrcId="
						+ startcallRes.mPeerInfo.mCallSeqid
						+ " session.mUserInfo.mSSrcId="
						+ mSession.mUserInfo.mSSrcId);
				return;
			} else if (mSession.mUserInfo.mSid != startcallRes.mSid) {
				Log.e(TAG, "StartCallResHandler sid not correct sid = "
						+ (mSession.mUserInfo.mSid & 0xFFFFFFFFl) + ", remote = "
						+ (startcallRes.mSid & 0xFFFFFFFFl));
				return;
			}

			mSession.mUserInfo.mRemoteW = startcallRes.mPeerInfo.mWidth;
			mSession.mUserInfo.mRemoteH = startcallRes.mPeerInfo.mHeight;
			mSession.mUserInfo.mNet = startcallRes.mPeerInfo.mNet;
			mSession.mUserInfo.mCallAcceptType = startcallRes.mPeerInfo.mCallType;

			mSession.onStartCallRes(startcallRes.mSrcUid,
					startcallRes.mAccept, startcallRes.mPeerInfo.mCallReason);
		}
	}

	/**
	 * A sid of 0 is rejected. Without a current session the ack is dropped silently, and unlike
	 * StartCallFirmHandler no manager state is checked. Matching follows the zero-mDSrcId-to-sid
	 * rule.
	 */
	class StartCallFirmAckHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "StartCallFirmAckHandler");
			PStartCallConfirmAck confirmAck = new PStartCallConfirmAck();
			// Linkd-forwarded payloads are already little-endian, but buffers from onRecvUserMsg
			// arrive unchanged, so the order is set here before decoding.
			data.order(ByteOrder.LITTLE_ENDIAN);
			try {
				confirmAck.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			if (confirmAck.mSid == 0) {
				Log.e(TAG, "PStartCallConfirmAck.mSid == 0");
				return;
			} else {
				Log.v(TAG, "startCallConfirmAck mSid:" + (confirmAck.mSid & 0xFFFFFFFFl)
						+ " mDSrcId" + (confirmAck.mDSrcId & 0xFFFFFFFFl));

				YYDebug.logfile("yymobilesdk-callinfo",
						"###### StartCallFirmAckHandler ");
				CallSession mSession = mVCMgr.getCurCallSession();
				if (mSession != null) {
					if (confirmAck.mDSrcId == 0) {
						if (mSession.getSid() != confirmAck.mSid) {
							Log.e(TAG,
									"StartCallFirmAckHandler confirmAck.mSid="
											+ (confirmAck.mSid & 0xFFFFFFFFl)
											+ " session.getSid()="
											+ (mSession.getSid() & 0xFFFFFFFFl));
							return;
						}
					} else {
						if (mSession.mUserInfo.mSSrcId != confirmAck.mDSrcId) {
							Log.e(TAG,
									"StartCallFirmAckHandler confirm.mDSrcId="
											+ confirmAck.mDSrcId
											+ " session.mUserInfo.mSSrcId="
											+ mSession.mUserInfo.mSSrcId);
							return;
						}
					}

					YYDebug.logfile("yymobilesdk-callinfo",
							"###### StartCallFirmAckHandler find session dsrcId = "
									+ confirmAck.mDSrcId + ", sid = "
									+ (mSession.getSid() & 0xFFFFFFFFl));
					mSession.onStartCallConfirmAck(confirmAck.mSrcUid);
				}
			}
		}
	}

	/**
	 * Requires a nonzero sid and manager state 6, then matches the session by the
	 * zero-mDSrcId-to-sid rule before calling onStartCallConfirm.
	 */
	class StartCallFirmHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "StartCallFirmHandler");
			PStartCallConfirm startCallConfirm = new PStartCallConfirm();
			data.order(ByteOrder.LITTLE_ENDIAN);
			try {
				startCallConfirm.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			if (startCallConfirm.mSid == 0) {
				Log.e(TAG, "startCallConfirm.mSid == 0");
				return;
			} else if (mVCMgr.getCallState() != 6) {
				Log.i(TAG,
						"StartCallFirmHandler session state error state = "
								+ mVCMgr.getCallState());
				return;
			}
			CallSession mSession = mVCMgr.getCurCallSession();
			Log.v(TAG, "startCallConfirm mSid:" + (startCallConfirm.mSid & 0xFFFFFFFFl)
					+ "mDSrcId:" + (startCallConfirm.mDSrcId & 0xFFFFFFFFl));

			YYDebug.logfile("yymobilesdk-callinfo",
					"###### StartCallFirmHandler ");
			if (mSession != null) {
				if (startCallConfirm.mDSrcId == 0) {
					if (mSession.getSid() != startCallConfirm.mSid) {
						Log.e(TAG,
								"StartCallFirmAckHandler confirm.mSid="
										+ (startCallConfirm.mSid & 0xFFFFFFFFl)
										+ " session.getSid()="
										+ (mSession.getSid() & 0xFFFFFFFFl));
						return;
					}
				} else {
					if (mSession.mUserInfo.mSSrcId != startCallConfirm.mDSrcId) {
						Log.e(TAG,
								"StartCallFirmAckHandler confirm.mDSrcId="
										+ startCallConfirm.mDSrcId
										+ " session.mUserInfo.mSSrcId="
										+ mSession.mUserInfo.mSSrcId);
						return;
					}
				}
				YYDebug.logfile("yymobilesdk-callinfo",
						"###### StartCallFirmHandler find session dsrcId = "
								+ startCallConfirm.mDSrcId + ", sid = "
								+ (mSession.getSid() & 0xFFFFFFFFl));
				mSession.onStartCallConfirm(startCallConfirm.mSrcUid);
			}
		}
	}

	/**
	 * Decides whether to accept or reject. A sid of 0 is dropped with no reply. A busy system
	 * phone gives reason 6144. An existing call gives 6400 for a group call, otherwise 7168 when
	 * the session is in state 5, otherwise 6656 when its direction is 1, and otherwise 6912.
	 * Example: an existing one-to-one call in state 5 gives 7168. The call is accepted only when
	 * none of these apply.
	 */
	class OnStartCallHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "OnStartCallHandler");
			PStartCall startcall = new PStartCall();
			data.order(ByteOrder.LITTLE_ENDIAN);
			try {
				startcall.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			if (startcall.mSid == 0) {
				Log.e(TAG, "startcall.mSid == 0");
				return;
			}

			YYDebug.logfile("yymobilesdk-callinfo", "###### OnStartCallHandler ");
			boolean isIdle = Utils.isSysPhoneIdle(mContext);
			if (isIdle == false) {
				Log.e(TAG, "OnStartCallHandler SysPhoneCall busy");
				handleInvaildStartCall(startcall,
						6144, remote);
				return;
			}

			boolean isExistCall = mVCMgr.isExistCall();
			if (isExistCall == true) {
				int errorCode = 6912;
				// The checks run in order, so a group call takes precedence over the session state
				// and direction checks.
				if (mVCMgr.getCurCallSession().isGroupCall()) {
					errorCode = 6400;
				} else if (mVCMgr.getCurCallSession().getCallSessionState() == 5) {
					errorCode = 7168;
				} else if (mVCMgr.getCurCallSession().getDirection() == 1) {
					errorCode = 6656;
				}
				handleInvaildStartCall(startcall, errorCode, remote);
				return;
			}
			handleVaildPStartCall(startcall, remote);
		}
	}

	/**
	 * Skipped when the manager state is 1. Otherwise the response reaches the current session only
	 * if its mReqId equals that session's getReqId.
	 */
	class ReGetMediaServerResHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "PReGetMediaServerRes");
			PReGetMediaServerRes regetMsRes = new PReGetMediaServerRes();
			try {
				regetMsRes.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			Log.v(TAG, "regetMsRes ==> " + regetMsRes.toString());
			YYDebug.logfile("yymobilesdk-callinfo",
					"###### ReGetMediaServerResHandler state = "
							+ mVCMgr.getCallState());
			if (mVCMgr.getCallState() == 1) {
				Log.v(TAG, "ReGetMediaServerResHandler return for target == null");
				return;
			}
			CallSession target = mVCMgr.getCurCallSession();
			if (regetMsRes.mReqId == target.getReqId()) {
				YYDebug.logfile("yymobilesdk-callinfo",
						"###### ReGetMediaServerResHandler confirm reqId ");
				target.onRegetMSListRes(regetMsRes);
			} else {
				Log.e(TAG, "ReGetMediaServerResHandler error regetMsRes.mReqId="
						+ regetMsRes.mReqId + ", target.getReqId()="
						+ target.getReqId());
			}
		}
	}

	/**
	 * Decodes and logs only; the session is not touched.
	 */
	class LeaveChannelResHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "LeaveChannelResHandler");
			PLeaveChannelRes leaveRes = new PLeaveChannelRes();
			try {
				leaveRes.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			Log.i(TAG, "onLeaveChannelRes leaveRes uid:" + (leaveRes.mUid & 0xFFFFFFFFl)
					+ " mSid:" + (leaveRes.mSid & 0xFFFFFFFFl) + " mReqid:"
					+ (leaveRes.mReqid & 0xFFFFFFFFl));
		}
	}

	/**
	 * Accepted only in manager states 7, 8, 5 or 10, with a current session whose request id
	 * equals the response's mReqId.
	 */
	class JoinChannel2ResHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "JoinChannel2ResHandler");
			PJoinChannelRes join2Res = new PJoinChannelRes();
			try {
				join2Res.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			Log.v(TAG, "join2Res ==> " + join2Res.toString());

			if (mVCMgr.getCallState() != 7
					&& mVCMgr.getCallState() != 8
					&& mVCMgr.getCallState() != 5
					&& mVCMgr.getCallState() != 10) {
				Log.v(TAG,
						"CallSession return for state not correct ==> state = "
								+ mVCMgr.getCallState());
				return;
			}

			CallSession target = mVCMgr.getCurCallSession();
			if (target == null) {
				Log.v(TAG, "JoinChannel2ResHandler return for target == null");
				return;
			} else {
				if (join2Res.mReqId == target.getReqId()) {
					YYDebug.logfile("yymobilesdk-callinfo",
							"###### JoinChannel2ResHandler confirm reqId ");
					target.onJoinChannelRes(join2Res);
				} else {
					Log.e(TAG, "JoinChannel2ResHandler error join2Res.mReqId="
							+ join2Res.mReqId + ", target.getReqId()="
							+ target.getReqId());
				}
			}
		}
	}

	/**
	 * Acts only in manager state 2, and only when the response's mReqId equals the current
	 * session's request id.
	 */
	class RequestChannel2ResHandler implements OnCallMsgHandle {
		@Override
		public void onMessageHandle(ByteBuffer data, String remote) {
			Log.v(TAG, "RequestChannel2ResHandler");
			PRequestChannel2Res req2Res = new PRequestChannel2Res();
			try {
				req2Res.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}

			Log.v(TAG, "req2Res ==> " + req2Res.toString());

			YYDebug.logfile("yymobilesdk-callinfo",
					"###### RequestChannel2ResHandler state = "
							+ mVCMgr.getCallState());
			if (mVCMgr.getCallState() == 2) {
				CallSession target = mVCMgr.getCurCallSession();
				if (req2Res.mReqId == target.getReqId()) {
					YYDebug.logfile("yymobilesdk-callinfo",
							"###### RequestChannel2ResHandler confirm reqId ");
					target.onRequestChannelRes(req2Res);
				} else {
					Log.e(TAG,
							"RequestChannel2ResHandler error req2Res.mReqId="
									+ req2Res.mReqId + ", target.getReqId()="
									+ target.getReqId());
				}
			} else {
				Log.e(TAG, "RequestChannel2ResHandler error callstate="
						+ mVCMgr.getCallState());
			}
		}
	}
}
