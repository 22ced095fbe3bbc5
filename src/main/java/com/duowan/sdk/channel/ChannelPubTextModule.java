/*
 * Sends public text into the current subchannel and turns each incoming channel text into a
 * ChannelModule.ChatText event. For incoming text, a display nickname is chosen through a chain of
 * fallbacks. XML-wrapped messages are reduced to their text, and the E_PubText event is then
 * posted through Ln.post. Rejections from the text service are passed straight on as an event.
 */
package com.duowan.sdk.channel;

import com.duowan.Ln;
import com.duowan.ark.easyxml.EasyXml;
import com.duowan.ark.util.L;
import com.duowan.ark.util.StringUtils;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.XmlDef;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.ImModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ChannelCallback;

import java.util.Map;

public class ChannelPubTextModule extends com.duowan.ark.module.Module implements ChannelCallback.ChannelText {
	public ChannelPubTextModule() {
		mName = E_Const_Biz.moduleName("yy.channel.pubtext");
		NotificationCenter.INSTANCE.addObserver(this);
	}
	
	/**
	 * E_TextAboutToSend fires before the send, so listeners see the text even when ChannelModel
	 * rejects it; the text always goes to the current sub sid.
	 */
	public TypeInfo.SendTextResultInfo sendPubText(String text, Integer trueUseEmoticon) {
		sendEvent(E_Event_Biz.E_TextAboutToSend, text); 
	    TypeInfo.SendTextResultInfo res = ChannelModel.sendText(ChannelModel.subSid(), text, trueUseEmoticon);
	    return res;
	}

	@Override
	public void onSetChannelText(long sid, long uid, TypeInfo.ChannelTextStatus status) {
	}

	@Override
	public void onTextArrived(long from, String nickname, long sid, String text, long timestamp, TypeInfo.ChannelChatUserExtInfo extraInfo, Map<String, String> extraInfoMap) {
		ChannelModule.ChatText chat = new ChannelModule.ChatText();
		chat.sid = (int)sid;
		chat.uid = (int)from;
		chat.nickName = nickname;
		chat.imgUrlMap = extraInfoMap;
		// For our own messages, our current nickname replaces the one that came with the text.
		if ( from ==  SelfInfoModel.uid())
			chat.nickName = SelfInfoModel.nickName();
		
		// Each later lookup runs only if the name is still null or empty: IM user info first, then
		// channel user info, and finally the uid itself, so uid 123 with no name anywhere shows as
		// "123".
		if (StringUtils.isNullOrEmpty(chat.nickName)) {
		    TypeInfo.UserInfo info = ImModel.getUserInfo(from);
		    if (info != null) {
		        chat.nickName = info.baseInfo.nick;
		    }
		}
		
		if (StringUtils.isNullOrEmpty(chat.nickName)) {
            TypeInfo.ChannelUserInformation info = ChannelModel.channelUserInfo(from);
            if (info != null && info.userInfo != null) {
                chat.nickName = info.userInfo.nick;
            }
		}
		
		if (StringUtils.isNullOrEmpty(chat.nickName)) {
			// no nickname found anywhere, show the uid instead
			chat.nickName = Long.toString(from);
		}
		
	    chat.timestamp = timestamp;
	    chat.text = messagePreprocessor(text);
	    
		final Object[] args = {chat};
		// The event is sent from a Runnable handed to Ln.post rather than inline; the ChatText is
		// captured in a final array for it.
		Ln.post(new Runnable() {
			@Override
			public void run() {
				sendEvent(E_Event_Biz.E_PubText, args);
			}
		});
	}

	@Override
	public void onWhisperChatNotify(long sourceUid, String sourceName, String text) {
	}

	@Override
	public void onWhisperChatAuthNotify(long sourceUid,
			TypeInfo.ChannelWhisperAuth channelWhisperAuth) {
	}
	
	@Override
	public void onTextChatServiceResult(TypeInfo.ChannelTextReject rejectInfo) {
	    sendEvent(E_Event_Biz.E_TextChatServiceResult, rejectInfo);
	}
	
	private String  messagePreprocessor(String msg) {
	    // Only text that begins with an XML declaration is unwrapped; any parse error, including a
	    // missing txt element, is logged and the original text is returned.
	    if (msg.startsWith("<?xml version=")) {
	        try {
	            XmlDef.PubTextExMsg info = EasyXml.parse(XmlDef.PubTextExMsg.class, msg);
	            msg = info.txt.data;
	        } catch (Exception e) {
	            L.warn(this, "messagePreprocessor: " + e.toString());
	        }
	    }
	    return msg;
	}
}
