/*
 * Handles temporary messages: it queues outgoing ones in a TempMessageOutBox and handles the two
 * protocol replies registered through setProtoHandlers. For a received batch it saves the
 * messages, updates the recent-contact times and senders, notifies listeners, and then
 * acknowledges the message ids back to the server. For a send ack it marks the message as
 * acknowledged, notifies listeners, and removes the entry from the outbox. start and stop only
 * forward to the outbox.
 */
package com.duowan.mobile.im.im;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.db.MessageManager;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.RecentInfo;
import com.duowan.mobile.im.model.TempMessageInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.parser.ImProtoParser.ImMsg;
import com.duowan.mobile.parser.ImProtoParser.ImMsgIdentifier;
import com.duowan.mobile.parser.ImProtoParser.ImTempMsgReceivedReq;
import com.duowan.mobile.parser.ImProtoParser.ImTempMsgSendAck;
import com.duowan.mobile.parser.ImProtoParser.ImTempMsgType;
import com.duowan.mobile.parser.ImProtoParser.YYImProto.Type;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;

public class ImTempMessageService {
	private IMService mImService;
	private TempMessageOutBox mOutBox;
	private static String TAG = "TempMessage";

	public ImTempMessageService(IMService service) {
		mImService = service;
		mOutBox = new TempMessageOutBox(service);
	}

	public void start() {
		// Any exception from the outbox is caught and dropped, so callers get no signal that start
		// failed.
		try {
			YLog.debug(this, "TempMessageManager.getInstance().start()");
			mOutBox.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			YLog.debug(this, "TempMessageManager.getInstance().stop()");
			mOutBox.stop();
		} catch (Exception e) {
		}
	}

	public void setProtoHandlers(Dispatcher dp) {
		// Handlers must be registered on the dispatcher before these packet types arrive, or they
		// are not routed here.
		dp.addHandler(Type.IM_TEMP_MSG_SEND_ACK, new ImTempMsgSendAckHandler());
		dp.addHandler(Type.IM_TEMP_MSG_RECEIVED_REQ,
				new ImTempMsgReceivedReqHandler());
	}

	public boolean sendImTempMsg(MessageInfo msg, String fromToken, ImTempMsgType type) {
	    boolean result = false;
	    YLog.debug(TAG, "send message, fromUid = %d, toUid = %d, msgid = %d", msg.fromUid, msg.toUid, msg.msgId);
		// Only messages sent by this user are queued; a true result means the message was queued,
		// not delivered.
		if (msg.isSentByMe()) {
			TempMessageInfo tempMsg = TempMessageInfo.CreateTempMessageInfo(
					msg, type.value(), fromToken);
			// A null from CreateTempMessageInfo leaves the result false and queues nothing.
			if (tempMsg != null) {
				mOutBox.sendMessage(tempMsg);
			    result = true;
			}
		}
		return result;
	}

	public List<RecentInfo> getRecentLBSList() {
		return IMUserManager.getInstance().getRecentLBSList();
	}

	private class ImTempMsgReceivedReqHandler implements IProtoHandler {

		@Override
		public void onProto(IProto p) {
			ImTempMsgReceivedReq req = (ImTempMsgReceivedReq) p;
			List<MessageInfo> retList = new ArrayList<MessageInfo>();
			List<MessageInfo> saveList = new ArrayList<MessageInfo>();
			List<ImMsgIdentifier> ids = new ArrayList<ImMsgIdentifier>();
			List<Integer> userIds = new ArrayList<Integer>();
			List<String> senders = null;
			// Senders are recorded only when both lists have the same length; for example, 3
			// messages with 2 senders leaves senders null and skips the sender update entirely.
			if (req.msg_list.size() == req.sender_list.size()) {
				senders = new ArrayList<String>();
			}
			
			for (int i = 0; i < req.msg_list.size(); i++) {
				ImMsg imMsg = req.msg_list.get(i);
				print(imMsg);
				YLog.debug("jordan", "receive message: %s, time = %d", imMsg.msg_text, imMsg.send_time);
				YLog.debug("casey", "recieve TempMessageInfo: msg_id=>%d peer_id=>%d", imMsg.id.msg_id, imMsg.id.peer_id);
				MessageInfo msg = new MessageInfo(imMsg, true);
				msg.setState(0);
				retList.add(msg);
				// saveList receives msg.clone() while retList receives msg itself, so what is
				// saved and what is passed to listeners are separate references.
				saveList.add(msg.clone());
				if (senders != null) {
					senders.add(req.sender_list.get(i));
                }
				ids.add(imMsg.id);
				// ids, userIds and, when present, senders stay index-aligned with msg_list; a peer
				// sending several messages appears several times in userIds.
				userIds.add(imMsg.id.peer_id);
			}

			// Saving, the recent-time update and IM_TEMP_MSG_RECEIVED_REQ are all issued before the ack. The ack
			// is sent even when msg_list is empty.
			MessageManager.getInstance().saveMessages(saveList, null);
			IMUserManager.getInstance().updateLBSRecentTime(userIds, null);
			if (senders != null) {
				IMUserManager.getInstance().updateLBSRecentSenders(userIds, senders, null);
            }
			// req.msg_type is passed along so listeners can tell what kind of temporary batch
			// arrived.
			mImService.notifyEvent(IMService.CallbackMessage.IM_TEMP_MSG_RECEIVED_REQ,
					retList, req.msg_type);
			YLog.debug("casey", "notify TempMessageInfo: %s", retList.toString());
			
			sendImTempMsgReceivedAck(ids);
		}

		private void print(ImMsg msg) {
			YLog.debug(
					TAG,
					"ImTempMsgReceivedReq received, message id = %d, peer id = %d",
					msg.id.msg_id, msg.id.peer_id);
		}
	}

	private void sendImTempMsgReceivedAck(List<ImMsgIdentifier> ids) {
		// The native encoder takes an array, so the ids are copied in the order received.
		ImMsgIdentifier[] idSeq = new ImMsgIdentifier[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			idSeq[i] = ids.get(i);
		}
		byte[] bytes = ImProtoNative.toImTempMsgReceivedAck(idSeq);
		// The writeProto result is ignored; a failed ack write is not retried here.
		mImService.writeProto(bytes);
	}

	private class ImTempMsgSendAckHandler implements IProtoHandler {

		@Override
		public void onProto(IProto p) {
			ImTempMsgSendAck ack = (ImTempMsgSendAck) p;
			printAck(ack);
			// Marks the acknowledged message with state 1, then fires IM_TEMP_MSG_SEND_ACK. After that it
			// drops the outbox entry using a key built from peer id and message id, the same way
			// ImMessageOutBox.makeKey builds it.
			MessageManager.getInstance().updateMsgState(LoginInfo.getInstance().getMyUid(),
	                ack.msg.peer_id, ack.msg.msg_id, 1, null);
			
			mImService.notifyEvent(IMService.CallbackMessage.IM_TEMP_MSG_SEND_ACK, ack.msg);
			
			long key = MessageUtils.makeLong(ack.msg.peer_id, ack.msg.msg_id);
			mOutBox.onMessageSendAck(key);
		}

		private void printAck(ImTempMsgSendAck ack) {
			YLog.debug(
					TAG,
					"ImTempMsgSendAck receivced, message id = %d, peer id = %d",
					ack.msg.msg_id, ack.msg.peer_id);
		}
	}
}
