/*
 * Connects the app's channel screens to ChannelModel. Outgoing requests such as joining, quitting,
 * changing subchannel and opening video go through this module to ChannelModel. Results come back
 * through the callback methods it implements, and those callbacks update the shared channel
 * Properties and raise E_Event_Biz events. channelTopSid, channelAsid and channelSubSid are the
 * shared state: joinChannel reads them before quitting, success callbacks set them, and resetData
 * clears them on quit or on most failed joins. A separate HTTP path (infoOfUid) fetches a live
 * user's fan and flower counts and stores the flower count.
 */
package com.duowan.sdk.channel;

import com.duowan.Ln;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;
import com.duowan.sdk.def.E_Const_Biz;
import com.duowan.sdk.def.E_Event_Biz;
import com.duowan.sdk.def.Event_Biz;
import com.duowan.sdk.def.Properties;
import com.duowan.sdk.login.LoginModule;
import com.duowan.sdk.util.HttpService;
import com.duowan.sdk.util.UrlBuild;
import com.duowan.utils.JsonProcessor;
import com.yy.androidlib.util.notification.NotificationCenter;
import com.yy.sdk.ChannelModel;
import com.yy.sdk.SelfInfoModel;
import com.yy.sdk.TypeInfo;
import com.yy.sdk.callback.ChannelCallback;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelModule extends com.duowan.ark.module.Module implements ChannelCallback.JoinQuitChannel, ChannelCallback.SubChannel,
        ChannelCallback.ChannelInfo, ChannelCallback.ChannelUserInfo {
    protected ChannelModuleData mChannelData = null;

    public ChannelModule(){
        mName = E_Const_Biz.moduleName("yy.channel");
        mChannelData = new ChannelModuleData();
        addData(mChannelData);	

        // The handler is given by name as a string, so renaming onLoginModeChange must be mirrored
        // here.
        Event_Biz.LoginModeChange.connect(this, "onLoginModeChange");
        L.debug(this, "ChannelModule constructed");
        
        // Registers as an observer with NotificationCenter, which openVideo also uses to reach the
        // Video observer.
        NotificationCenter.INSTANCE.addObserver(this);
    }

    /**
     * Only leaves when a top channel is stored; a stored top sid of 0 means not in a channel.
     */
    public void onLoginModeChange(LoginModule.LoginMode mode) {
    	Long topsid = Properties.channelTopSid.get();
        if (topsid == 0) return;
        Event_Biz.LeaveChannel.send();
    }
    
    /**
     * After login, rejoins the stored channel with firstJoin true, so the same-channel shortcut in
     * joinChannel is skipped.
     */
    public void onLoginSuccessful(Integer evt, final Object[] args) {
        Long tsid = Properties.channelTopSid.get();
        if (tsid == 0) return;
        Long ssid = Properties.channelSubSid.get();
        joinChannel(tsid, ssid, true, true);
    }
    
    /**
     * Fails fast before any request when offline, then quits any current channel before asking
     * ChannelModel to join; the outcome arrives later in onJoinChannel.
     */
    public void joinChannel(Long tsid, Long ssid, Boolean firstJoin, Boolean notifyKickOthers) {
        boolean networkAvailable = Ln.isNetworkAvailable();
    	boolean isOnline = Ln.isOnline();
        if(!networkAvailable || !isOnline) {
        	// Network loss wins over login state: with no network, reason is
        	// KJoinResultNetworkBroken (2) whether logged in or not; with network but not online,
        	// it is KJoinResultNotLogin (3).
        	int reason = !networkAvailable ? ChannelModuleData.KJoinResultNetworkBroken :
        		                                       ChannelModuleData.KJoinResultNotLogin;
        	// The top sid is narrowed to int for the event payload.
        	sendEventMain(E_Event_Biz.E_JoinChannelFailed, new Integer[] {reason, tsid.intValue()});
        	return;
        }
        
        // For a repeat join to the stored top and sub sid, E_JoinChannel is sent at once; there is
        // no return, so the quit and join below still run.
        if(!firstJoin && Properties.channelTopSid.get().longValue() == tsid.longValue() && Properties.channelSubSid.get().longValue() == ssid.longValue()) {
            sendEvent(E_Event_Biz.E_JoinChannel);
            Utils.dwAssert(false);
        }
        // Either a top sid or an asid counts as being in a channel, so the old channel is quit
        // before the new join is requested.
        if (Properties.channelTopSid.get() != 0 || Properties.channelAsid.get() != 0)
            quitChannel();
        
        ChannelModel.joinChannel(tsid, ssid, true, "", null);
        sendEventMain(E_Event_Biz.E_JoinChannelStart, new Long[] {tsid, ssid});
    }

    public void quitChannel() {
        ChannelModel.quitChannel();
    }
    
    /**
     * Reports the pending join as failed with KJoinResultUnknown for the given top sid.
     */
    public void cancelKickOtherClient(Integer topsid) {
    	sendEvent(E_Event_Biz.E_JoinChannelFailed, ChannelModuleData.KJoinResultUnknown, topsid);
    }
    
    public boolean isTextDisabledGuest() {
    	return ChannelModel.getChannelTextStatus() == TypeInfo.ChannelTextStatus.ChannelTextDisableVisitor;
    }
    
    public boolean isTextDisabledAll() {
    	return ChannelModel.getChannelTextStatus() == TypeInfo.ChannelTextStatus.ChannelTextDisableAll;
    }
    
    public static TypeInfo.ChannelRole getChannelRole() {
		return ChannelModel.userChannelRole();
    }

    public static TypeInfo.ChannelRole getChannelRoleByUid(long uid) {
		return ChannelModel.userChannelRoleByUid(uid);
    }
	
	public static List<TypeInfo.HistoryChannelInfo> historyChannels() {
		return ChannelModel.historyChannels();
	}
	
	public static void delHistoryChannel(long topsid) {
		ChannelModel.delHistoryChannel(topsid);
	}
	
	/**
	 * The start event goes out right after the request; success or failure comes later through
	 * onSubChannelChange.
	 */
	public void changeSubChannel(Long subsid, String password) {
        ChannelModel.changeSubChannel(subsid, password);
        sendEvent(E_Event_Biz.E_Channel_SubSessionStartChange);
    }
	
	/**
	 * The query uses the caller's own uid and the target uid; only responses that contain the
	 * success marker are parsed, and failures are only logged.
	 */
	public void infoOfUid(final Long uid) {
		final int myUid = Properties.uid.get().intValue();
		HttpService.OnDownloadListener listener = new HttpService.OnDownloadListener() {
			
			public void onDownloadFailed(String url) {
				L.error("urlfail", "query the info of %d fail, url is %s", uid, url);
			}
			
			public void onDownloadDone(byte[] data, String url) {
				L.info("urlsuccess", "query the info of %d success, url is %s", uid, url);
				
				if (!isSuccess(data)) return;
				dealWithData(uid, data);
			}
		};
		
		HttpService.get(getLiveUrl(myUid, uid), listener);
	}
	
	public static void querySubChannelDetail(long subSid) {
		ChannelModel.querySubChannelDetail(subSid);
	}
	
	public static int videoStreamsCount() {
	    return ChannelModel.videoStreamsCount();
	}
	
	public static List<TypeInfo.SubChannelInfo> subChannelChildrenBySid(long sid) {
		return ChannelModel.subChannelChildrenBySid(sid);
	}
	
	public static void querySubChannelUserList(long pos, long num) {
	    ChannelModel.querySubChannelUserList(ChannelModel.subSid(), pos, num);
	}
	
	public void openVideo(TypeInfo.VideoStream videoStream) {
	    L.info("openVideo", "start video: %s", videoStreamToString(videoStream));
	    
	    // If the stream is already open, the Video observer gets onVideoStart directly instead of
	    // the stream being reopened, so listeners still see a start.
	    if (ChannelModel.isVideoStreamOpened(videoStream)) {
	        NotificationCenter.INSTANCE.getObserver(ChannelCallback.Video.class).onVideoStart(videoStream);
	    } else {
	        ChannelModel.openVideo(videoStream);
	    }
	}
	
	private String videoStreamToString(TypeInfo.VideoStream videoStream) {
	    return String.format("[userGroup: %d, streamId: %d, appId: %d, subSid: %d, uid: %d, timeStamp: %d]",
	            videoStream.userGroupId, videoStream.streamId, videoStream.appId,
	            videoStream.subSid, videoStream.uid, videoStream.timestamp);
	}
    
	/**
	 * Clears every channel-related Property, including the stored sids, so later checks of
	 * channelTopSid read as not in a channel.
	 */
	private void resetData() {
		Properties.channelName.reset();
		Properties.subChannelName.reset();
		Properties.channelTopSid.reset();
		Properties.channelSubSid.reset();
		Properties.channelAsid.reset();
		Properties.channelFaceUri.reset();
		Properties.channelOnlineCount.reset();
		Properties.flowerCount.reset();
		Properties.speakerName.reset();
		Properties.speakerUid.reset();
	}
	
    @Override
    public void onJoinChannel(TypeInfo.JoinChannelResult result, long asid, long sid) {
        L.debug(this, "onJoinResult, asid: %d, sid: %d, result: %s", asid, sid, result);

        // Nonexistent-channel results raise their own event and, unlike the other failures, leave
        // the stored channel data untouched.
        if (result == TypeInfo.JoinChannelResult.JoinChannelResultProxyANonExistent
                || result ==  TypeInfo.JoinChannelResult.JoinChannelResultNonexistent) {
            sendEvent(E_Event_Biz.E_JoinChannelNonExist);
        } else if (result == TypeInfo.JoinChannelResult.JoinChannelResultKickOff) {
        	resetData();
            // Kick-off during a join uses ChannelEventKickOut as the reason and -1 in the slot
            // where onKickOff passes a destination channel.
            sendEvent(E_Event_Biz.E_ChannelKickOut, TypeInfo.ChannelKickOffReason.ChannelEventKickOut, sid, -1L);
        } else if (result == TypeInfo.JoinChannelResult.JoinChannelResultBannedId) {
        	resetData();
            sendEvent(E_Event_Biz.E_JoinChannelBannedId, sid);
        } else if (result == TypeInfo.JoinChannelResult.JoinChannelResultBannedIp
                || result == TypeInfo.JoinChannelResult.JoinChannelResultBannedPc) {
        	resetData();
            sendEvent(E_Event_Biz.E_JoinChannelBannedPc, sid);
        } else if (result != TypeInfo.JoinChannelResult.JoinChannelResultSuccess) {
        	resetData();
            sendEvent(E_Event_Biz.E_JoinChannelFailed, ChannelModuleData.KJoinResultUnknown, sid);
        } else {
            // On success, sends a user info update with a single extra entry, then stores asid and
            // top sid; the sub sid is stored later in onSubChannelChange.
            Map<Long, String> extrainfo = new HashMap<Long, String>();
            extrainfo.put(2l, "4097");
            ChannelModel.sendUinfoModify(SelfInfoModel.uid(), sid, extrainfo);
            Properties.channelAsid.set(asid);
            Properties.channelTopSid.set(sid);
            sendEvent(E_Event_Biz.E_JoinChannel);
        }
    }
    
    @Override
    public void onQuitChannel(boolean result, long topSid) {
        L.debug(this, "onQuitResult, sid: %d, result: %b", topSid, result);
        
        resetData();
        Event_Biz.LeaveChannel.send();
        sendEvent(E_Event_Biz.E_QuitChannel);
    }
    
    @Override
     public void onKickOff(TypeInfo.ChannelKickOffReason reason, long topSid, long uid, long optUid, long asid, String desc) {
        // Kicks aimed at other users are ignored; for our own user, asid is passed on as the
        // channel to move to.
        if (uid != SelfInfoModel.uid()) return;
        L.info(this, "onKickOff, reason: %s, sid: %d, toChannel: %d", reason, topSid, asid);
        sendEvent(E_Event_Biz.E_ChannelKickOut, reason, topSid, asid);
    }

    @Override
    public void onSubChannelChange(TypeInfo.SubChannelChangedResult result, long subSid) {
        L.debug(this, "onSubChannelChange, sid: %d, result: %s", subSid, result);
        // A failure passes the result and sub sid on and leaves the stored sub sid unchanged.
        if (TypeInfo.SubChannelChangedResult.SubChannelChangedResultSuccess != result) {
            sendEvent(E_Event_Biz.E_Channel_SubSessionChangedFail, result, subSid);
        } else {
            Utils.dwAssert(0 != subSid);
            // The new sub sid is stored before the event, so listeners already read it; flower
            // permission and channel names are then refreshed for it.
            Properties.channelSubSid.set(subSid);
            sendEvent(E_Event_Biz.E_Channel_SubSessionChanged, subSid);
            Properties.allowFlower.set(ChannelModel.isAllowFlower());
            updateChannelInfo();
        }
    }
    
    @Override
    public void onSubChannelUserList(long sid) {
        L.debug(this, "onSubChannelUserList, sid: %d", sid);
    }

    @Override
    public void onSubChannelUserPage(long sid, long pageNumber, List<TypeInfo.ChannelUserInformation> spUserInfo) {
        L.debug(this, "onSubChannelUserPage, subSid: %d, pos: %d", sid, pageNumber);
        sendEvent(E_Event_Biz.E_Channel_MemberListChanged, spUserInfo);
    }

    @Override
    public void onChannelAdminList(long sid, List<Long> uids) {
        L.debug(this, "onChannelAdminList, subSid: %d", sid);
        // Admin lists for other subchannels are dropped; for the current one, user details are
        // requested and arrive in onChannelUserInfo.
        if (sid == ChannelModel.subSid()) {
            ChannelModel.queryUserInfo(uids);
        }
    }
    
    @Override
    public void onChannelUserInfo(List<TypeInfo.ChannelUserInformation> sInfo) {
        L.info(this, "onChannelUserInfo, channelUserInformations size: %d", sInfo.size());
        sendEvent(E_Event_Biz.E_Channel_AdminList, sInfo);
    }
    

    @Override
    public void onUserCapabilityChanged(long uid, long sid, TypeInfo.SessionUserCapability cap) {
    }
    
    @Override
    public void onSubChannelOnLineCount(List<TypeInfo.ChannelOnlineCount> counts) {
         // Only the entry for the current sub sid is stored, as a string; if several entries
         // match, the last one wins. The full list is always forwarded.
         for (TypeInfo.ChannelOnlineCount count : counts) {
            if (count.sid == Properties.channelSubSid.get()) {
            	Properties.channelOnlineCount.set(String.valueOf(count.count));
            }
        }
        sendEvent(E_Event_Biz.E_Channel_OnlineCount, counts);
    }
    
    /**
     * Plain holder for one public chat message, filled by ChannelPubTextModule; sid and uid are
     * narrowed to int there.
     */
    public static class ChatText {
	    public Integer sid;
	    public Integer uid;
	    public String nickName;
	    public Long timestamp;
	    public String text;
	    public Map<String, String> imgUrlMap;
    }
    
    @Override
    public void onChannelBasicInfo(long channelId) {
        L.debug(this, "onChannelBasicInfo, sid: %d", channelId);
    
    }

    @Override
    public void onChannelFullInfo(long channelId) {
        L.debug(this, "onChannelFullInfo, sid: %d", channelId);
        
        // For the current top channel, builds the list with the top channel first and its children
        // after it; children and childrenCount are cleared on the object ChannelModel returned, so
        // the top entry carries no nested children.
        if (channelId == ChannelModel.sid()) {
            List<TypeInfo.SubChannelInfo> lists = new ArrayList<TypeInfo.SubChannelInfo>();
            TypeInfo.SubChannelInfo topChannel =  ChannelModel.subChannelInfoBySid(channelId);
            if (topChannel != null) {
                topChannel.children = null;
                topChannel.childrenCount = 0;
                lists.add(topChannel);
                lists.addAll(ChannelModel.subChannelChildrenBySid(channelId));
                sendEvent(E_Event_Biz.E_Channel_SubChannelListUpdate, lists);
            }
        }
        
        // Names and style are refreshed only when the info concerns the current top or sub
        // channel.
        if (channelId == ChannelModel.subSid() || channelId == ChannelModel.sid()) {
            updateChannelInfo();            
        }

    }
    @Override
    public void onSubChannelDetailChanged(long subSid) {
        L.debug(this, "onSubChannelDetailChanged, sid: %d", subSid);
        
        // The detail event is sent only when ChannelModel has info for this sid.
        TypeInfo.SubChannelInfo info = ChannelModel.subChannelInfoBySid(subSid);
        if (info != null) {
            sendEvent(E_Event_Biz.E_Channel_SubsessionDetail, info);
        }
        if (subSid == ChannelModel.subSid() || subSid == ChannelModel.sid()) {
            updateChannelInfo();
        }
    }
    
    @Override
    public void onSubChannelDetailUpdated(long subSid, long resCode, long uid, long mask) {
        L.debug(this, "onSubChannelDetailUpdated, subSid = %d, resCode = %d, updator = %d, mask = %d", 
                subSid, resCode, uid, mask);
    }
    
    public static TypeInfo.SubChannelInfo currentChannelInfo() {
    	// Passes ChannelModel's value through, which can be null.
    	TypeInfo.SubChannelInfo info = ChannelModel.currentChannelInfo();
		return info;
	}
    
    private void updateChannelInfo() {
    	TypeInfo.SubChannelInfo info = ChannelModel.currentChannelInfo();
        if (info != null) {
    		// A null or empty description leaves both names unchanged; otherwise the top channel
    		// name and the subchannel name both take the description.
    		if (info.description != null && !info.description.equals("")) {
    			Properties.subChannelName.set(info.description);
    			Properties.channelName.set(info.description);
    		}
    	    sendEvent(E_Event_Biz.E_CurrentSessionStyleInit, info.style.getValue());
        }
    }
    
    /**
     * Builds the query URL with a fixed appId, an empty sign and the JSON from getData as the data
     * argument.
     */
    private String getLiveUrl(long myUid, long liveUid) {
    	UrlBuild urlBuild = new UrlBuild();
    	
    	urlBuild.setPrefix("http://gate.sample-embed.example/1.0/iphone/channelInfoOfLiveUid")
        .arg("appId", 1001)
        .arg("sign", "")
        .arg("data", getData(myUid, liveUid));
    	
    	return urlBuild.getUrl();
    }
    
    /**
     * Both uids are written as quoted strings, e.g. myUid 5 and liveUid 9 give
     * {"myUid":"5","liveUid":"9"}.
     */
    private static final String UID_DATA = "{\"myUid\":\"%d\",\"liveUid\":\"%d\"}";
    private String getData(long myUid, long liveUid) {
    	Formatter formatter = new Formatter();
    	return formatter.format(UID_DATA, myUid, liveUid).toString();
    }
    
    /**
     * Decodes the bytes with the platform default charset and only looks for a fixed marker
     * substring, with no JSON parsing.
     */
    private boolean isSuccess(byte[] data) {
    	String result = new String(data);
    	return result.contains("成功返回");
    }
    
    /**
     * Expects a JSON object whose "data" object holds fansCount and flowerCount as strings; a
     * missing outer or inner object ends silently with no event.
     */
    private void dealWithData(long liveUid, byte[] data) {
    	HashMap<String, Object> map = (HashMap<String, Object>) JsonProcessor.analysis(data);
		if (null == map) return;
		
		Map<String, Object> lastMap = (HashMap<String, Object>) map.get("data");
		if (null == lastMap) return;
		
		String fansCount = (String)lastMap.get("fansCount");
		String flowerCount = (String)lastMap.get("flowerCount");
		
		// The flower count is stored as the speaker's count when liveUid is the current speaker,
		// otherwise as the user's own count when it is our uid. A missing or non-numeric
		// flowerCount makes Integer.valueOf throw NumberFormatException here.
		if (liveUid == Properties.speakerUid.get().longValue()) {
			Properties.flowerCount.set(Integer.valueOf(flowerCount));
		} else if (liveUid == Properties.uid.get().intValue()) {
			Properties.flower.set(Integer.valueOf(flowerCount));
		}
		
		// The event is sent for any uid, with the raw count strings.
		sendEvent(E_Event_Biz.E_Channel_InfoOfLiveUid, liveUid, fansCount, flowerCount);
    }
}
