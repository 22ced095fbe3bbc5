/*
 * Sends short text messages to another user over the linkd connection, wrapping each payload in a
 * forward-to-user packet, and receives such messages back. Each outgoing message is queued with
 * its sequence id and message id. A check task posted on the daemon handler every second resends
 * queued messages at fixed intervals and reports a client timeout once their window passes. A
 * server ack (matched by seqId) or a peer ack (matched by msgId) removes the queued item and
 * reports its result to the monitor. Incoming messages are deduplicated per sender uid against a
 * bounded list of recent message ids, acked to the sender, then passed to the monitor.
 */
package com.yy.sdk.service;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.proto.ForwardSeqGenerator;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.Marshallable;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.call.PTransparentMsg;
import com.yy.sdk.proto.call.PTransparentMsgAck;
import com.yy.sdk.proto.linkd.CForwardInfo;
import com.yy.sdk.proto.linkd.PCS_ForwardToUser;
import com.yy.sdk.proto.linkd.PCS_ForwardToUserAck;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TransparentTrasmitter {
	private static String TAG = "lorlator-linkd";
	
	/**
	 * Delay in milliseconds between runs of the resend check task.
	 */
	private static final int CHECK_INTERNAL = 1000;
	
	public static int RES_SUC = 0;               //成功
	public static int RES_SERVER_USER_OFFLINE = 1;        //用户不在线
	public static int RES_SERVER_USER_NO_REGISTER = 2;        //用户不存在
	public static int RES_SERVER_QUERY_TIMEOUT = 3;        //服务器查询超时
	public static int RES_CLIENT_SEND_TIMEOUT = 4;        //客户端发送超时
	
	YYClient.TransparentTrasmitterMonitor mMonitor;
	LinkdManager mLinkd;
	YYConfig mConfig;
	ForwardSeqGenerator mGenerator;
	
	/**
	 * Receive state keyed by sender uid. Eviction runs only when a new sender arrives while the
	 * map already holds more than MAX_RECV_MAP_USER_LIMIT entries, so the map can hold 101
	 * entries.
	 */
	private Map<Integer, TrasmitterInfo> mTrasmitterInfoMap  = new HashMap<Integer, TrasmitterInfo>();
	/**
	 * Outgoing messages still waiting for an ack. transparentMsg, both ack paths and the check
	 * task all lock on this list before touching it.
	 */
	private LinkedList<TrasmitterMsgItem> mTrasmitterMsgQueue = new LinkedList<TrasmitterMsgItem>();
	private static final int MAX_RECV_LINKEDLIST_LIMIT = 200;
	private static final int MAX_RECV_MAP_USER_LIMIT = 100;
	
	public TransparentTrasmitter(YYConfig config, LinkdManager linkd,
			ForwardSeqGenerator generator, YYClient.TransparentTrasmitterMonitor monitor) {
		mConfig = config;
		mLinkd = linkd;
		mGenerator = generator;
		mMonitor = monitor;
		
		// Server acks and forwarded packets arrive through the same handler, which dispatches on
		// the uri.
		mLinkd.regUriHandler(IProtoHelper.PCS_ForwardToUserURI, mUriDataHandler);
		mLinkd.regUriHandler(IProtoHelper.PCS_ForwardToUserAckURI, mUriDataHandler);
	}
	
	private boolean mCheckTaskRunning;
	
	UriDataHandler mUriDataHandler = new UriDataHandler(){
		@Override
		public void onData(int uri, ByteBuffer data, boolean hasHead) {
			// Skips the header so that unmarshalling starts at the packet body.
			IProtoHelper.skipHeader(data);
			if(uri == IProtoHelper.PCS_ForwardToUserAckURI)
			{
				handleForwardToUserAck(data);
			} else if(uri == IProtoHelper.PCS_ForwardToUserURI)
			{
				handleForwardToUser(data);
			}
		}
	};

	private void handleForwardToUserAck(ByteBuffer data) {
		
		PCS_ForwardToUserAck forwardUserAck = new PCS_ForwardToUserAck();
		try {
			forwardUserAck.unmarshall(data);
		} catch (InvalidProtocolData e) {
			e.printStackTrace();
			return;
		}
		//重新回到起点
		data.rewind();
		
		//找到该seqid对应的msgid
		int msgid = removeSendMessage(forwardUserAck.seqId, -1);
		Log.v(TAG, "TransparentTrasmitter handleForwardToUserAck msgid=" + msgid);
		// The server's resCode is passed straight through. -1 means a peer ack or a timeout
		// already removed the item, so no second callback is made.
		if(msgid != -1)
		{
			//回调
			mMonitor.onTransmitMessageRes(msgid, forwardUserAck.resCode);
		}
	}

	private void handleForwardToUser(ByteBuffer data){
		Log.v(TAG, "TransparentTrasmitter handleForwardToUser");

		PCS_ForwardToUser forward = new PCS_ForwardToUser();
		try {
			forward.unmarshall(data);
		} catch (InvalidProtocolData e) {
			e.printStackTrace();
			return;
		}
		
		// Only forwarded packets that carry a transparent message or its ack are handled; for any
		// other packet the buffer is only rewound.
		if(forward.packetData != null && 
				(forward.uOUri == IProtoHelper.PTransparentTrasmitMsgURI ||
				forward.uOUri == IProtoHelper.PTransparentTrasmitMsgAckURI))
		{
			ByteBuffer msg = ByteBuffer.wrap(forward.packetData);
			// The inner payload is little-endian, matching how sendToLinkd marshals it.
			msg.order(ByteOrder.LITTLE_ENDIAN);

			// The sender's name is the address used to reply; sendToLinkd on the other side fills
			// it from its own config name.
			String remoteName = forward.forwardInfo.senderName;
			if(forward.uOUri == IProtoHelper.PTransparentTrasmitMsgAckURI)
			{
				Log.v(TAG, "TransparentTrasmitter PTransparentMsgAck");

				PTransparentMsgAck ack = new PTransparentMsgAck();
				try {
					ack.unmarshall(msg);
				} catch (InvalidProtocolData e) {
					e.printStackTrace();
					return;
				}
				
				//移除该msgid对应的待回应消息
				int msgid = removeSendMessage(-1, ack.mMsgId);
				if(msgid != -1)
				{
					//回调
					mMonitor.onTransmitMessageRes(msgid, RES_SUC);
				}
			} else
			{
				Log.v(TAG, "TransparentTrasmitter PTransparentMsg");

				PTransparentMsg inmsg = new PTransparentMsg();
				try {
					inmsg.unmarshall(msg);
				} catch (InvalidProtocolData e) {
					e.printStackTrace();
					return;
				}
				// Returns null for a message id already seen from this sender, so a resent message
				// is neither acked again nor delivered twice.
				String recMsg = handleTransparentMsg(inmsg);
				
				//回复ack包
				if(recMsg != null)
				{
					transparentMsgAck(remoteName, inmsg.mMsgId);
					mMonitor.onRecvTransmitMessage(remoteName, recMsg);
				}
			}
		} else
		{
			data.rewind();
		}
	}
	
	/**
	 * Returns the message text when msgId is new for this sender and records the id; returns null
	 * otherwise.
	 */
	private String handleTransparentMsg(PTransparentMsg msg)
	{
		String ret = null;
		
		// The time is truncated to int. Differences are taken in int arithmetic, and a negative
		// difference is treated as stale.
		final int now = (int)System.currentTimeMillis();
		TrasmitterInfo info;
		boolean isInMap = false;
		info = mTrasmitterInfoMap.get(msg.mSrcUid);
		if(info == null)
		{
			info = new TrasmitterInfo();
		} else
		{
			isInMap = true;
		}

		if(info.mLinkedList == null)
		{
			info.mLinkedList = new LinkedList<>();
		}
		
		// When the list holds more than MAX_RECV_LINKEDLIST_LIMIT ids, the oldest id is dropped
		// before the new one is added, so the list holds at most 201 ids.
		if(!info.mLinkedList.contains(msg.mMsgId))
		{
			if(info.mLinkedList.size() > MAX_RECV_LINKEDLIST_LIMIT)
			{
				info.mLinkedList.removeFirst();
			}
			
			info.mLinkedList.add(msg.mMsgId);
			
			//map内超过了用户个量限制
			synchronized (mTrasmitterInfoMap) 
			{
				LinkedList<Integer> toDelKeys = new LinkedList<Integer>();
				// Removes every sender last heard from more than a day ago. If there are none, it
				// removes the one with the largest age instead. For example, with senders last
				// heard 5 s and 30 s ago, the 30 s sender is removed.
				if(!isInMap && mTrasmitterInfoMap.size() > MAX_RECV_MAP_USER_LIMIT)
				{
					Integer maxDiff=0;
					Integer key = 0;
					Set<Integer> keys = mTrasmitterInfoMap.keySet();
					for(Integer one : keys)
					{
						TrasmitterInfo keyinfo = mTrasmitterInfoMap.get(one);
						int tempDiff = now - keyinfo.mLastRecTs;
						
						//超过一天没更新，可以移除
						if(tempDiff < 0 || tempDiff > 1 *24*60*60*1000)
						{
							toDelKeys.add(one);
						} else
						{
							if(tempDiff > maxDiff)
							{
								maxDiff = tempDiff;
								key = one;
							}
						}
					}
					if(toDelKeys.size() == 0)
					{
						toDelKeys.add(key);
					}
					
					while(toDelKeys.size() > 0)
					{
						Integer first = toDelKeys.removeFirst();
						mTrasmitterInfoMap.remove(first);
					}
				}
				
				// The receive time is refreshed only when a new message id arrives from this
				// sender.
				info.mLastRecTs = now;
				mTrasmitterInfoMap.put(msg.mSrcUid, info);
			}
			
			ret = msg.mTransparentMsg;
		}
		
		return ret;
	}

	private void transparentMsgAck(String userId, int msgId)
	{
		Log.v(TAG, "transparentMsgAck");
		
		// The ack gets its own forward seq but is not queued, so it is sent once and never resent.
		int seqId = mGenerator.genForwardSeq();
		
		PTransparentMsgAck ack = new PTransparentMsgAck();
		ack.mMsgId = msgId;
		sendToLinkd(IProtoHelper.PTransparentTrasmitMsgAckURI, ack, seqId, userId);
	}
	
	/**
	 * 发送透明消息
	 * @param userId 对端的userId
	 * @param msg 要传输的文本消息
	 * @return 消息标识，可以在onTransmitMessageRes获取返回状态
	 */
	public int transparentMsg(String userId, String msg)
	{
		Log.v(TAG, "transparentMsg userId=" + userId + ", msg=" + msg);

		int seqId = mGenerator.genForwardSeq();
		
		PTransparentMsg outMsg = new PTransparentMsg();
		outMsg.mSrcUid = mConfig.uid();
		outMsg.mMsgId = genTransparentMsgId();
		outMsg.mTransparentMsg = msg;
		
		// The returned buffer is the complete forward packet. It is kept so that resends repeat it
		// byte for byte with the same seqId.
		ByteBuffer bb = sendToLinkd(IProtoHelper.PTransparentTrasmitMsgURI, outMsg, seqId, userId);
		
		//设置待回应的消息构造
		TrasmitterMsgItem item = new TrasmitterMsgItem();
		item.msg  = bb;
		item.seqId = seqId;
		item.msgId = outMsg.mMsgId;
		item.startTS = System.currentTimeMillis();
		item.timeout = SDKTimeouts.IP_READ_TIMEOUT;
		item.resendCount = 3;
		// Resends are spaced timeout/resendCount apart. For a 9000 ms timeout, resends fall due
		// after about 3 s and 6 s, and the item expires after 9 s. Because the check runs once a
		// second, each step can lag by up to a second.
		item.nextTS = item.startTS + item.timeout/item.resendCount;
		
		synchronized (mTrasmitterMsgQueue) {
			mTrasmitterMsgQueue.add(item);
		}
		
		startSendCheckTask();
		
		// Callers use this msgId to match the later onTransmitMessageRes callback.
		return outMsg.mMsgId;
	}
	
	/**
	 * Marshals msg into a buffer sized by msg.size() and embeds its array as packetData. It then
	 * wraps the packet in a PCS_ForwardToUser addressed to userId, sends it and returns the
	 * encoded packet.
	 */
	public ByteBuffer sendToLinkd(int uri, Marshallable msg, int seqId, String userId){
		int msgSize = msg.size();
		
		PCS_ForwardToUser forwardMsg = new PCS_ForwardToUser();
		ByteBuffer bb = ByteBuffer.allocate(msgSize);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb = msg.marshall(bb);

		bb.rewind();
		forwardMsg.packetData = bb.array();

		CForwardInfo forwardInfo = new CForwardInfo();
		forwardInfo.SetUpType(1);
		forwardInfo.SetForwardType(1);
		forwardInfo.senderUid = mConfig.uid();
		forwardInfo.senderName = mConfig.name();
		forwardInfo.toName = userId;
		forwardInfo.appId = mConfig.appId();
		forwardInfo.seqId = seqId;
		
		Log.v(TAG, "sendToLinkd userId:" + userId + ", senderName:" + forwardInfo.senderName + 
				", seqId:" + forwardInfo.seqId + ", userId=" + userId + ", appId:" + forwardInfo.appId);
		
		forwardMsg.uOUri = uri;
		forwardMsg.forwardInfo = forwardInfo;
		ByteBuffer forwardBb = IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_ForwardToUserURI, forwardMsg);
		mLinkd.send(forwardBb);
		
		return forwardBb;
	}
	
	int mLastTransparentMsgId = 0;
	/**
	 * Seeded the first time from the absolute value of the truncated current time, then
	 * incremented on each call.
	 */
	private int genTransparentMsgId()
	{
		if(mLastTransparentMsgId==0)
		{
			mLastTransparentMsgId = (int)System.currentTimeMillis();
			mLastTransparentMsgId = Math.abs(mLastTransparentMsgId);
		}
		return mLastTransparentMsgId++;
	}
	
	/**
	 * One outgoing message awaiting an ack, with the encoded packet kept for resending.
	 */
	static class TrasmitterMsgItem
	{
		public ByteBuffer msg;
		public int seqId;
		public int msgId;
		
		//发送时间
		public long startTS;
		//下一帧检查时间点
		public long nextTS;
		//设置超时
		public int timeout;
		//重试次数
		public int resendCount;
	}
	
	/**
	 * Recent message ids from one sender plus the last receive time in truncated int milliseconds.
	 */
	static class  TrasmitterInfo
	{
		public LinkedList<Integer> mLinkedList;
		public int mLastRecTs;
	}
	
	/**
	 * Removes the first queued item whose seqId or msgId matches; either argument set to -1 is
	 * ignored. Returns that item's msgId, or -1 if nothing matched.
	 */
	private int removeSendMessage(int seqId, int msgid)
	{
		int result = -1;
		
		synchronized (mTrasmitterMsgQueue) {
			Iterator<TrasmitterMsgItem> iterator = mTrasmitterMsgQueue.iterator();
			while (iterator.hasNext()) {
				TrasmitterMsgItem item = iterator.next();
				if(seqId != -1 && item.seqId == seqId)
				{
					iterator.remove();
					result = item.msgId;
					break;
				} else if(msgid != -1 && item.msgId == msgid)
				{
					iterator.remove();
					result = item.msgId;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * The flag keeps at most one post pending from this method; stopSendCheckTask clears it.
	 */
	private synchronized void startSendCheckTask() {
		Log.v(TAG, "startSendCheckTask mCheckTaskRunning=" + mCheckTaskRunning);
		if (!mCheckTaskRunning) {
			Daemon.handler().postDelayed(mSendCheckTask, CHECK_INTERNAL);
			mCheckTaskRunning = true;
		}
	}

	private synchronized void stopSendCheckTask() {
		Log.v(TAG, "stopSendCheckTask mCheckTaskRunning=" + mCheckTaskRunning);
		Daemon.handler().removeCallbacks(mSendCheckTask);
		mCheckTaskRunning = false;
	}

	/**
	 * Reposts itself every CHECK_INTERNAL ms while the queue holds items, and stops once the queue
	 * is empty.
	 */
	private Runnable mSendCheckTask = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			
			synchronized (mTrasmitterMsgQueue) {
				//删除并回调超时的消息
				Iterator<TrasmitterMsgItem> iterator = mTrasmitterMsgQueue.iterator();
				//发送了需要重试
				while (iterator.hasNext()) {
					TrasmitterMsgItem item = iterator.next();
					//超时
					if (item.startTS + item.timeout < now) {
						iterator.remove();
						//回调超时
						mMonitor.onTransmitMessageRes(item.msgId, RES_CLIENT_SEND_TIMEOUT);
					} else if(item.nextTS < now){
						// Rewinds so that the whole stored packet is sent again from its start.
						item.msg.rewind();
						Log.v(TAG, "sendCheckTask resend msgid=" + item.msgId);
						mLinkd.send(item.msg);
						item.nextTS += item.timeout/item.resendCount;
					}
				}
			
				if (mTrasmitterMsgQueue.isEmpty()) {
					stopSendCheckTask();
				} else {
					Daemon.handler().postDelayed(mSendCheckTask, CHECK_INTERNAL);
				}
			}
		}
	};
}
