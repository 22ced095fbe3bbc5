/*
 * Handles the logged-in user's one-to-one IM messages. Protocol handlers registered on a
 * Dispatcher turn incoming receive, offline, sync, ack and read packets into database state
 * updates and IMService events. Ack and read packets go back to the server through
 * IMService.writeProto. Outgoing messages go to ImMessageOutBox. The outbox is started only for an
 * online, non-guest session. Read-sync packets that name a message not yet stored are kept in
 * mSyncCache. handleReceiveMessage checks that cache, so a message that arrives late is stored
 * already at state 2.
 */
package com.duowan.mobile.im.im;

import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.db.MessageManager;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.NotifyWrapper;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.parser.ImProtoParser.ImForumQuitNotify;
import com.duowan.mobile.parser.ImProtoParser.ImMsg;
import com.duowan.mobile.parser.ImProtoParser.ImMsgIdentifier;
import com.duowan.mobile.parser.ImProtoParser.ImMsgPeerRead;
import com.duowan.mobile.parser.ImProtoParser.ImMsgReachedServer;
import com.duowan.mobile.parser.ImProtoParser.ImMsgReceivedReq;
import com.duowan.mobile.parser.ImProtoParser.ImMsgSendAck;
import com.duowan.mobile.parser.ImProtoParser.ImMsgSyncChatNotify;
import com.duowan.mobile.parser.ImProtoParser.ImMsgSyncRead;
import com.duowan.mobile.parser.ImProtoParser.ImOfflineMsgReq;
import com.duowan.mobile.parser.ImProtoParser.YYImProto;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImUserMessageService {
	/**
	 * Created in the constructor. start() and stop() drive it, and ImMsgReachedServerHandler
	 * passes server acks to it so it can match pending sends.
	 */
	private ImMessageOutBox mOutBox;
	/**
	 * Pairs of (sender uid, message id) from read-sync packets that matched no stored unread
	 * message. A pair is removed only when handleReceiveMessage receives a message with the same
	 * pair.
	 */
	private List<Pair<Integer, Integer>> mSyncCache = new ArrayList<Pair<Integer, Integer>>();
	private IMService mService;
	
	public ImUserMessageService(IMService server) {
		mService = server;
		mOutBox = new ImMessageOutBox(server);
	}
	
	/**
	 * start the im user message service
	 */
	public void start() {
		// A failure to start the message database is swallowed, so the online and guest checks
		// below still run.
		try {
			MessageManager.getInstance().start();
		} catch (Exception e) {
			
		}
		
		// An offline or guest session leaves the outbox stopped while MessageManager still runs;
		// stop() calls mOutBox.stop() either way.
		if (! YService.getConnectManager().isOnline()) {
			return;
		}
		if (YService.getConnectManager().isGuestLogin()) {
			return;
		}
		mOutBox.start();
	}
	
	/**
	 * stop the im user message service
	 */
	public void stop() {
		try {
			MessageManager.getInstance().stop();
		} catch (Exception e) {
			
		}
		mOutBox.stop();
	}
	
	/**
	 * send a message to message outbox service
	 * @param message
	 */
	public void sendMessage(MessageInfo message) {
		// Only messages authored by this user are queued; a received message passed here is
		// ignored.
		if (message.isSentByMe()) {
		    mOutBox.sendMessage(message);
		}
	}
	
	/**
	 * Moves every given message to state 1 in the database, fires MSG_STATE_UPDATED when that
	 * write finishes, then tells the server which received messages were read.
	 */
	public void localReadAndNotify(final List<MessageInfo> msgs) {
		updateMsgState(msgs, 1);
		sendLocalReadProto(msgs);
	}

	/**
	 * Builds two parallel arrays, sender uids and message ids, so index k of each names one
	 * message. Own messages are skipped, and nothing is written when the list is empty or holds
	 * only own messages.
	 */
	private void sendLocalReadProto(List<MessageInfo> msgs) {
		if (! FP.empty(msgs)) {
			List<Integer> ids = new ArrayList<Integer>();
			List<Integer> msgids = new ArrayList<Integer>();

			for (MessageInfo msg: msgs) {
				if (msg.isSentByMe()) {
					continue;
				}
				
				ids.add(msg.getFromUid());
				msgids.add(msg.getMsgId());	
			}
			if (! FP.empty(ids)) {
				byte[] data = ImProtoNative.toImMsgLocalRead(
						FP.toArray(ids),
						FP.toArray(msgids));
				mService.writeProto(data);
			}
		}
	}

	/**
	 * Every message, own or received, goes into the database update and the event map. Only for
	 * state 2 are read-sync packets sent, one per received message, right after the update is
	 * queued rather than after it finishes.
	 */
	private void updateMsgState(final List<MessageInfo> msgs, final int newState) {
		// Message ids grouped by sender uid for MSG_STATE_UPDATED; a duplicate id from the same sender is
		// kept once by the HashSet.
		final SparseArray<Set<Integer>> map = new SparseArray<Set<Integer>>();
		for (MessageInfo msg: msgs) {
			Set<Integer> msgids = map.get(msg.getFromUid());
			if (msgids == null) {
				msgids = new HashSet<Integer>();
				map.put(msg.getFromUid(), msgids);
			}
			msgids.add(msg.getMsgId());	
		}
		MessageManager.getInstance().updateMsgState(msgs, newState, new OnSqlOpListener() {
			@Override
			public void onDone(int result) {
				// MSG_STATE_UPDATED fires from the database callback, after the update is done, not when
				// this method returns.
				mService.notifyEvent(IMService.CallbackMessage.MSG_STATE_UPDATED, map, newState);
			}
		});
		if (newState == 2) {
			for (MessageInfo msg: msgs) {
				if (! msg.isSentByMe()) {
					byte[] data = ImProtoNative.toImMsgSyncRead(msg.getFromUid(), msg.getMsgId());
					mService.writeProto(data);
				}
			}			
		}
	}

	/**
	 * after user read the message send sync read pro.
	 * 
	 */
	public void syncReadStatus(int fromUid, int msgid) {
		byte[] data = ImProtoNative.toImMsgSyncRead(fromUid, msgid);
		mService.writeProto(data);
	}	
	
	/**
	 * set the states of received, non-voice msgs to be read
	 * @param msgs this list is not null
	 */
	public void localRead(List<MessageInfo> msgs) {
		// Unlike localReadAndNotify, this filters. Only received messages below state 1 whose text
		// is not a voice message change state, in memory and in the database, and no event is
		// fired.
		List<MessageInfo> localRead = new ArrayList<MessageInfo>();
		
		for (MessageInfo msg: msgs) {
			if (! msg.isSentByMe() && msg.getState() < 1 && ! MessageUtils.isVoiceMessage(msg.getText())) {
				msg.setState(1);
				localRead.add(msg);
			}
		}
		if (localRead.size() > 0) {
			MessageManager.getInstance().updateMsgState(localRead, 1, null);
		}

		// The local-read packet is built from every received message in msgs, not only those
		// changed above.
		sendLocalReadProto(msgs);
	}

	/**
	 * set protocol handlers, where we will handle part of protocol parse
	 * @param dp
	 */
	public void setProtoHandlers(Dispatcher dp) {
		// Each packet type gets its own handler, and each handler calls back into this service's
		// shared helpers.
		dp.addHandler(YYImProto.Type.IM_MSG_RECEIVED_REQ, new ImMsgReceivedReqHandler());
		dp.addHandler(YYImProto.Type.IM_MSG_REACHED_SERVER, new ImMsgReachedServerHandler());
		dp.addHandler(YYImProto.Type.IM_MSG_SEND_ACK, new ImMsgSendAckHandler());
		dp.addHandler(YYImProto.Type.IM_MSG_PEER_READ, new ImMsgPeerReadHandler());
		
		dp.addHandler(YYImProto.Type.IM_OFFLINE_MSG_REQ, new ImOfflineMsgReqHandler());
		
		dp.addHandler(YYImProto.Type.IM_MSG_SYNC_CHAT_NOTIFY, new ImMsgSyncChatNotifyHandler());
		dp.addHandler(YYImProto.Type.IM_MSG_SYNC_READ, new ImMsgSyncReadHandler());
		dp.addHandler(YYImProto.Type.IM_FORUM_QUIT_NOTIFY, new ImForumQuitNotifyHandler());
	}
	
	  /**
     * receive server message reached ack
     *
     */
    private class ImMsgReachedServerHandler implements IProtoHandler {
		@Override
		public void onProto(IProto proto) {
			// Each identifier becomes a MessageInfo built from its peer id, its message id and
			// this user's uid. The outbox matches these against pending sends before the database
			// moves them to state 1.
			ImMsgReachedServer ack = (ImMsgReachedServer) proto;
			
			if (! FP.empty(ack.msg_list)) {
				// update in memory
				List<MessageInfo> msgList = new ArrayList<MessageInfo>();
				for (ImMsgIdentifier id: ack.msg_list) {
					MessageInfo msg = new MessageInfo();
					msg.initExceptState(id.peer_id, id.msg_id, LoginInfo.getInstance().getMyUid(), id.peer_id, null, 0L);		
					msgList.add(msg);
				}
				mOutBox.onMessageSendAck(msgList);
				
				// update in db
				updateStateOfMsgs(ack.msg_list, 1);
			}
		}
    }

    /**
     * receive server message send ack
     * which means that your message has reached another user
     *
     */
	private class ImMsgSendAckHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			ImMsgSendAck ack = (ImMsgSendAck) proto;

			if (! FP.empty(ack.msg_list)) {
				// retry_too_many_times is a nullable Boolean, and null counts as false. The
				// messages go to state 3 unless the flag is true, in which case they go to -3.
				if (ack.retry_too_many_times != null && ack.retry_too_many_times) {
					updateStateOfMsgs(ack.msg_list, -3);
				}
				else {
					updateStateOfMsgs(ack.msg_list, 3);
				}
			}
		}
	}
	
	/**
	 * receive message peer read yypro, update the message state.
	 */
    private class ImMsgPeerReadHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			ImMsgPeerRead ack = (ImMsgPeerRead) proto;

			// msg_list is passed unchecked; updateStateOfMsgs does nothing for an empty list.
			updateStateOfMsgs(ack.msg_list, 4);
		}	
	}
    
    private class ImOfflineMsgReqHandler implements IProtoHandler {
		@Override
		public void onProto(IProto proto) {
			ImOfflineMsgReq req = (ImOfflineMsgReq) proto;
				    
			// The ack goes out before the messages are stored, and only when the request carries
			// an id. Offline messages keep their own send time (useSendTime is true).
			if (req.request_id != null) {
				byte[] ack = ImProtoNative.toImOfflineMsgAck(req.request_id);
				mService.writeProto(ack);
			}			
			
			Log.d("im_dev", "ImOfflineMsgReqHandler, msg count = " + req.msg_list.size());
			handleReceiveMessage(req.msg_list, true);
		}
    }
    
    private class ImMsgSyncChatNotifyHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			ImMsgSyncChatNotify pro = (ImMsgSyncChatNotify) proto;
			YLog.debug(this, "ImMsgSyncChatNotify, peer uid is: " + pro.peer_uid);
			
			//update the local msg to be read
			int readState = 2;
			// Everything still unread from this peer first moves to state 2, which also sends one
			// read-sync packet per received message.
			List<MessageInfo> unreadMsgs = MessageManager.getInstance().getUnreadMessage(pro.peer_uid);
			if (!FP.empty(unreadMsgs)) {
				updateMsgState(unreadMsgs, readState);
			}
						
			// insert to db
			MessageSyncNotify task = new MessageSyncNotify();
			NotifyWrapper notify = new NotifyWrapper(task);
			
			List<MessageInfo> messages = new ArrayList<MessageInfo>();
			// Every synced message is built with the notify's peer uid and saved through the
			// outbox, all sharing one NotifyWrapper; done() is called only after every save is
			// queued.
			for (ImMsg msg: pro.msg_list) {						
				YLog.debug(this, "receive sync message msg.peerId = %d, myId = %d, text = %s", msg.id.peer_id, LoginInfo.getInstance().getMyUid(), msg.msg_text);
				
				// update in memory	
				MessageInfo message = new MessageInfo(msg, true, LoginInfo.getInstance().getMyUid(),pro.peer_uid);				
				messages.add(message);
				// insert to db
				mOutBox.saveSyncMessage(message, notify);
			}			
			// MSG_SYNC fires with the in-memory messages right away and does not wait for the
			// saves queued above.
			mService.notifyEvent(IMService.CallbackMessage.MSG_SYNC, messages);
			notify.done();
		}
    }
    
    /**
     * Task with an empty body, given to NotifyWrapper for the sync saves.
     */
    public static class MessageSyncNotify implements Runnable {
		@Override
		public void run() {
		}
	}    
    
    private class ImMsgSyncReadHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			ImMsgSyncRead pro = (ImMsgSyncRead) proto;
		    YLog.debug(this,"ImMsgSyncRead, send id:"+pro.sender_uid+". seq id: "+pro.seq_id);		    
		      
		    List<MessageInfo> unreadMsgList = MessageManager.getInstance().getUnreadMessage(pro.sender_uid);
		    boolean found = false;
		    
		    // Each unread message from the sender with an id up to seq_id moves to state 2 on its
		    // own, and found records an exact match. Example: unread ids 5, 7 and 9 with seq_id 7
		    // update 5 and 7, leave 9 and set found.
		    for (MessageInfo msg : unreadMsgList) {
		    	if (msg != null) {
		    		if (msg.getMsgId() == pro.seq_id) {
		    			found = true;
		    		}
		    		if (msg.getMsgId() <= pro.seq_id) {
		    			updateMsgState(FP.toList(msg), 2);		    			
		    		}
		    	}
		    	else
		    	{
		    		// A null entry also caches the pair; the contains check keeps a pair from
		    		// being added twice.
		    		Pair<Integer, Integer> syncMsg = new Pair<Integer, Integer>(pro.sender_uid, pro.seq_id);
		    		if (!mSyncCache.contains(syncMsg)) {
		    			mSyncCache.add(syncMsg);  
		    		}
		    	}
		    }
		    // The message is not stored locally yet, so its pair is kept for a later arrival.
		    Pair<Integer, Integer> missingMsg = new Pair<Integer, Integer>(pro.sender_uid, pro.seq_id);
		    if (!found && !mSyncCache.contains(missingMsg)) {
		    	mSyncCache.add(missingMsg);
		    }
		}
    }
    
    private class ImMsgReceivedReqHandler implements IProtoHandler {
    	/**
    	 * Writes one ack carrying parallel peer-id and message-id arrays in list order.
    	 */
    	private void sendMsgRecievedAck(List<Pair<Integer, Integer>> ackMsgList) {
            List<Integer> peer_ids = new ArrayList<Integer>();
            List<Integer> msg_ids = new ArrayList<Integer>();
            
            for(Pair<Integer, Integer> i: ackMsgList) {
            	peer_ids.add(i.first);
            	msg_ids.add(i.second);
            }
            
            byte[] data = ImProtoNative.toImMsgReceivedAck(FP.toArray(peer_ids), FP.toArray(msg_ids));
            mService.writeProto(data);    		
    	}
		
		@Override
		public void onProto(IProto proto) {
			ImProtoParser.ImMsgReceivedReq req = (ImMsgReceivedReq)proto;
			List<Pair<Integer, Integer>> ackMsgList = new ArrayList<Pair<Integer, Integer>>();
			// Receive times are spaced one second apart and end at now, so later list entries stay
			// newer. Example: three messages handled at second 1000 get 998, 999 and 1000.
			int curTimeInSec = TimeUtils.curSec();
			int i=0;
			int listSize = req.msg_list.size();
            for (ImProtoParser.ImMsg imMsg : req.msg_list) {
            	ackMsgList.add(Pair.create(imMsg.id.peer_id, imMsg.id.msg_id));
                //use the time we received the msg instead of db time.
            	imMsg.send_time = curTimeInSec - (listSize-1-i);
            	i++;
            }

            // The ack covers every message in the packet and goes out before any of them is
            // stored.
            if (!FP.empty(ackMsgList)) {
            	sendMsgRecievedAck(ackMsgList);
            }
			
			YLog.info(this, "ImMsgReceivedReqHandler.onProto, msgList.size = %d", req.msg_list.size());
			
			// handle the message			
			handleReceiveMessage(req.msg_list, false);
		}
    }
    
    /**
     * Each distinct peer id gets its recent time updated once, in one call that reports to the
     * caller's SQL listener.
     */
    private void updateUserAccessTime(List<ImMsg> msgList, OnSqlOpListener l) {
    	if (!FP.empty(msgList)) {
    		HashSet<Integer> peerIdList = new HashSet<Integer>();
    		for (ImMsg msg : msgList) {
    			peerIdList.add(msg.id.peer_id);
    		}
    		if (peerIdList.size() > 0) {
    			IMUserManager.getInstance().updateRecentTime(peerIdList, l);
    		}
    	}
    }

	/**
	 * Received messages start at state 0.
	 */
	private void handleReceiveMessage(List<ImMsg> msgList, boolean useSendTime) {
		handleReceiveMessage(msgList, useSendTime, 0);
	}
    private void handleReceiveMessage(List<ImMsg> msgList, boolean useSendTime, int state) {
    	MessageNotifyTask task = new MessageNotifyTask();
    	NotifyWrapper notify = new NotifyWrapper(task);
    	
		if (! FP.empty(msgList)) {
			try {
				for (ImMsg msg: msgList) {
					YLog.debug(this, "receive message, msgId = %d", msg.id.msg_id);
				}
			} catch (Exception e) {
				
			}
		}
		// ImMessageInBox stores and returns the messages. Its database work reports to the same
		// wrapper as the access-time update below.
		List<MessageInfo> msgs = ImMessageInBox.receiveMessage(msgList, useSendTime, state, notify.getSqlListener());
	    // The state change below happens before the task copies the list, so the clones the task
	    // notifies show it too; the database is updated as well.
	    if (mSyncCache!= null && !mSyncCache.isEmpty()) {
            for (MessageInfo msg : msgs) {
            	Pair<Integer, Integer> syncCache = new Pair<Integer, Integer>(msg.fromUid, msg.msgId);
            	// A match means a read-sync came before this message. The pair is removed so it is
            	// applied only once.
            	if (mSyncCache.contains(syncCache)) {
            		msg.setState(2);
            		MessageManager.getInstance().updateMsgState(FP.toList(msg), 2, null);
            		mSyncCache.remove(syncCache);
            		YLog.debug(this, "why msg can be recived after read");
            	}
            }       
	    }
		// Clones are taken here, so later changes to msgs do not reach the MSG_RECEIVED event.
		task.setMsgList(msgs);
		updateUserAccessTime(msgList, notify.getSqlListener());
		// done() comes last, after both the inbox save and the access-time update have been given
		// the wrapper's listener.
		notify.done();
	}
    
	/**
	 * Runnable given to NotifyWrapper; it posts MSG_RECEIVED with the cloned list.
	 */
	private class MessageNotifyTask implements Runnable {
		private List<MessageInfo> mMsgList = new ArrayList<MessageInfo>();
		
		public void setMsgList(final List<MessageInfo> msgList) {
			mMsgList.clear();
			for (MessageInfo msg: msgList) {
				mMsgList.add(msg.clone());
			}
		}
		
		@Override
		public void run() {
			HashSet<Integer> imUserList = new HashSet<Integer>();
			for (MessageInfo msg : mMsgList) {
				imUserList.add(msg.getFromUid());
			}			
			Log.d("im_dev", "MessageNotifyTask.run, notify");
			mService.notifyEvent(IMService.CallbackMessage.MSG_RECEIVED, mMsgList);
		}
	}    
	
	/**
	 * Groups identifiers by peer id into sets of message ids, and duplicates collapse. Example:
	 * (7,1), (7,2) and (9,1) give 7→{1,2} and 9→{1}.
	 */
	private SparseArray<Set<Integer>> msgIdListToMap(final List<ImMsgIdentifier> msgList) {
		final SparseArray<Set<Integer>> map = new SparseArray<Set<Integer>>();
		for (ImMsgIdentifier id: msgList) {
			Set<Integer> msgIdList = map.get(id.peer_id);
			if (msgIdList == null) {
				msgIdList = new HashSet<Integer>();
				map.put(id.peer_id, msgIdList);
			}
			msgIdList.add(id.msg_id);				
		}		
		
		return map;
	}

	/**
	 * An empty list returns without touching the database or sending an event.
	 */
	private void updateStateOfMsgs(final List<ImMsgIdentifier> msgList, final int newState) {
		if (! FP.empty(msgList)) {
			final SparseArray<Set<Integer>> map = msgIdListToMap(msgList);
			NotifyWrapper notify = new NotifyWrapper(new Runnable() {
				@Override
				public void run() {
					mService.notifyEvent(IMService.CallbackMessage.MSG_STATE_UPDATED, map, newState);
				}
			});
			// One database update per identifier, all sharing one wrapper; MSG_STATE_UPDATED carries the
			// whole map with the new state.
			for (ImMsgIdentifier id: msgList) {
				MessageManager.getInstance().updateMsgState(LoginInfo.getInstance().getMyUid(), id.peer_id, id.msg_id, newState, notify.getSqlListener());
			}
			notify.done();
		}
	}
	
	private class ImForumQuitNotifyHandler implements IProtoHandler {

		@Override
		public void onProto(IProto proto) {
			ImForumQuitNotify req = (ImForumQuitNotify)proto;
			
			// forum_id is nullable; a packet without it produces no event.
			if (req.forum_id != null) {
				YLog.debug(this, "receive quit forum notify, id = %d", req.forum_id);
				mService.notifyEvent(IMService.CallbackMessage.FORUM_QUIT_NOTIFY, req.forum_id);
			}
		}
		
	}
}
