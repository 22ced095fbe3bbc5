/*
 * Handles connection-level protos before general dispatch. Heartbeat requests are answered, with a
 * GenKey answer when a challenge is present, heartbeat acks are dropped, and anti requests are
 * answered on a pool thread; all three return Skip. A LoginAck records the uid for later anti
 * responses. Other protos reach doHandleProto: transmit-data notifications get type-specific extra
 * data and go to ConnectManager.onTransData, and the rest go to login handling or
 * YService.handleProto. It never asks to break the channel.
 */
package com.duowan.mobile.connection;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.parser.AppGroupMsgNative;
import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser.AntiRequest;
import com.duowan.mobile.parser.ConnectProtoParser.HeartBeatReq;
import com.duowan.mobile.parser.ConnectProtoParser.TransmitDataNotify;
import com.duowan.mobile.parser.ConnectProtoParser.TransmitType;
import com.duowan.mobile.parser.ConnectProtoParser.YYConnectProto;
import com.duowan.mobile.parser.LoginProtoParser.LoginAck;
import com.duowan.mobile.parser.LoginProtoParser.LoginAckResult;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;
import com.dw.android.itna.DwItna;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class ProxyProtoProcessor extends ProtoProcessor {
	private final ConnectManager mMgr;
	/**
	 * Uid from the latest LoginAck, 0 when that ack carried none.
	 */
	private final AtomicInteger mCurUid = new AtomicInteger();
	private static final int RET_BUF_SIZE = 512;
	
	public ProxyProtoProcessor(ConnectManager mgr) {
		mMgr = mgr;
	}

	@Override
	protected ProcessControl onProtoArrived(IProto proto) {
		ProcessControl pc = ProcessControl.Continue;
		// Uris are compared by reference with ==.
		if (proto.getUri() == YYConnectProto.Type.HEART_BEAT_REQ) {
			YLog.debug(this, "Got heart beat req");
			final HeartBeatReq req = (HeartBeatReq) proto;
			// A null challenge gets an ack with no answer; if GenKey throws, no ack is sent at
			// all.
			if (req.challenge == null) {
				mMgr.writeProto(ConnectProtoNative.toHeartBeatAck(null));
			} else {
				try {
					final byte[] answer = GenKey.generateKey(req.challenge);
					YLog.info(this, "heart beat challenge, answer = %s", Arrays.toString(answer));
					mMgr.writeProto(ConnectProtoNative.toHeartBeatAck(answer));
				} catch (Throwable e) {
					YLog.error(this, "heart beat challenge failed, %s", e);
				}
			}
			pc = ProcessControl.Skip;
		} else if (proto.getUri() == YYConnectProto.Type.HEART_BEAT_ACK) {
			pc = ProcessControl.Skip;
		} else if (proto.getUri() == YYConnectProto.Type.ANTI_REQUEST) {
			handleAntiRequest((AntiRequest) proto);
			pc = ProcessControl.Skip;
		} else {
			if (proto instanceof LoginAck) {
				LoginAck ack = (LoginAck) proto;
				// Recorded in onProtoArrived, before any handling, so an anti request arriving
				// later sees this uid.
				mCurUid.set(ack.uid == null ? 0 : ack.uid.intValue());
			}
		}
		return pc;
	}

	@Override
	protected void doHandleProto(IProto proto) {
		try {
			if (proto.getUri() == YYConnectProto.Type.TRANSMIT_DATA_NOTIFY) {
				TransmitDataNotify notify = (TransmitDataNotify) proto;
				YLog.debug(this, "receive transmit data, type = %s, data.length = %d", notify.type, notify.data.length);
				try {
					// Other transmit types are forwarded with extraData left unchanged.
					if (notify.type == TransmitType.IM_APP) {
						notify.extraData = ConnectProtoNative.parseImAppBaseInfo(notify.data);
					} else if (notify.type == TransmitType.IM_COMMON_MSG) {
						notify.extraData = AppGroupMsgNative.parse(notify.data);
					}
					YService.getConnectManager().onTransData(notify);
				} catch (Throwable e) {
					YLog.error(this, "Exception on transmit data %s received, %s", notify.type, e);
					// Errors are logged; in debug mode they are also passed to
					// ServiceConfig.throwException.
					throwExceptionIfDebug(e);
				}
			} else {
				// When onLoginProto accepts the proto, it is not passed to YService.handleProto; a
				// successful LoginAck also triggers syncLoginForModels.
				if (YService.getConnectManager().onLoginProto(proto)) {
					if (proto instanceof LoginAck) {
						final LoginAck ack = (LoginAck) proto;
						if (ack.result == LoginAckResult.LOGIN_SUCCESS) {
							YService.getInstance().syncLoginForModels();
						}
					}
				} else {
					YService.handleProto(proto);
				}
			}
		} catch (Throwable e) {
			YLog.error(this, "Exception on handling proto %s, %s", proto.getUri(), e);
			throwExceptionIfDebug(e);
		}
	}
	
	private void throwExceptionIfDebug(Throwable e) {
		if (ServiceConfig.isDebugMode()) {
            ServiceConfig.getInstance().throwException(e);
		}
	}

	@Override
	protected ProcessControl onProtoHandled(IProto proto) {
		return ProcessControl.Continue;
	}

	/**
	 * The uid is captured on the dispatch thread when the request arrives, and the work runs on
	 * the cached pool so the dispatch thread is not held up by DwItna.exec.
	 */
	private void handleAntiRequest(final AntiRequest req) {
		YLog.info(this, "handleAntiRequest begin");
		final int uid = mCurUid.get();
		ThreadPoolFactory.getCachedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[RET_BUF_SIZE];
				YLog.info(this, "handleAntiRequest, uid = %d", uid);
				// The returned value is used as the number of valid bytes in buffer, so it has to
				// lie between 0 and RET_BUF_SIZE or the array copy below throws.
				int rslen = DwItna.exec(ServiceConfig.getInstance().context(), req.max_version, req.req, buffer);
				byte[] res = new byte[rslen];
				System.arraycopy(buffer, 0, res, 0, rslen);
				byte[] proto = ConnectProtoNative.toAntiResponse(res);
				int curUid = mCurUid.get();
				// do not respond if the uid has changed meanwhile (0 means no uid known)
				if (uid != 0 && curUid != 0 && curUid != uid) {
					YLog.warn(this, "handleAntiRequest, uid(%d) is different so abondon process", curUid);
				} else {
					YLog.info(this, "handleAntiRequest, send AntiResponse");
					mMgr.writeProto(proto, "AntiResponse");
				}
			}
		});
	}

}
