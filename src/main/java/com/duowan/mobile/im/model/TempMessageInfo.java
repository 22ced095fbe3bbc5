/*
 * Wraps a MessageInfo with an int type value and a sender string, built only through
 * CreateTempMessageInfo, which rejects null inputs. Construction marks the wrapped message with
 * the LBS temp type, and createImMsg turns it back into an ImProtoParser.ImMsg addressed to the
 * peer.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.utils.YLog;

public class TempMessageInfo {
	
	private MessageInfo mMessageInfo;
	private int mTypeValue;
	private String mSender;
	
	private TempMessageInfo(MessageInfo message, int type, String sender){
		mMessageInfo = message;
		// Changes the caller's own MessageInfo, not a copy, and overwrites any msgType it had.
		mMessageInfo.setMsgType(ImProtoParser.ImTempMsgType.LBS.value());
		mTypeValue = type;
		mSender = sender;
	}
	
	public static TempMessageInfo CreateTempMessageInfo(MessageInfo message, int type, String sender) {
		// Logs and returns null instead of throwing, so callers must check the result.
		if (null == message || null == sender) {
			YLog.error("TempMsg", "Message == null || sender == null");
			return null;
		}
		
		return new TempMessageInfo(message, type, sender);
	}
	
	public MessageInfo asMessageInfo() {
		return mMessageInfo;
	}
	
	public ImProtoParser.ImMsg createImMsg() {
		ImProtoParser.ImMsg imMsg = new ImProtoParser.ImMsg();
		imMsg.id = new ImProtoParser.ImMsgIdentifier();
		imMsg.id.msg_id = mMessageInfo.msgId;
		// the peer is whichever side of the message is not the current user
		imMsg.id.peer_id = (mMessageInfo.toUid 
		        == LoginInfo.getInstance().getMyUid()) ? mMessageInfo.fromUid : mMessageInfo.toUid;
		// Fills only id, peer and text; time and state are not carried over.
		imMsg.msg_text = mMessageInfo.text;
		return imMsg;
	}
	
	public String sender() {
		return mSender;
	}
	
	public int typeValue() {
	    return mTypeValue;
	}
	
	public int setTypeValue(int value) {
	    mTypeValue = value;
	    return mTypeValue;
	}

}
