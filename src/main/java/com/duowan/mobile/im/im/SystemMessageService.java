/*
 * Handles system messages pushed by the server through two protocol handlers. One forwards a
 * parsed SystemMessageInfo packet as an event unchanged. The other acks a SystemMessageInfo2Notify
 * and parses its tagged text into a SystemMessageData. Parsing reads each field between fixed
 * begin and end tags through the SystemMessageTags lookup table. A message is kept only when its
 * platform tag is android or all and its version tags pass the check against the client version
 * from ServiceConfig. start and stop have empty bodies, so the only state is the IBizModel that
 * writes acks and receives events.
 */
package com.duowan.mobile.im.im;

import android.util.Pair;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.model.SystemMessageData;
import com.duowan.mobile.parser.ImProtoNative;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.VersionUtils;
import com.duowan.mobile.utils.YLog;

import java.util.HashMap;

/**
 * this is the system message service, which handles system messages pushed by the server
 *
 */
public class SystemMessageService {
	/**
	 * Platform tag values accepted by parseMessage; either one passes the platform check.
	 */
	public static final String PLATFORM = "android"; 
	public static final String PLATFORM_ALL = "all";
    private IBizModel mServer = null;

		
	/**
	 * The given model is used both to write acks and to post events.
	 */
	public SystemMessageService(IBizModel service) {
		mServer = service;
	}
	
	/**
	 * start the SystemMessageService
	 */
	public void start() {
	}
	
	/**
	 * stop the SystemMessageService
	 */
	public void stop() {
	}
	

	/**
	 * set protocol handlers, where we will handle part of protocol parse
	 * @param dp
	 */
	public void setProtoHandlers(Dispatcher dp) {		
		// SYSTEM_MESSAGE_INFO2_NOTIFY packets go to the parsing handler, and SYSTEM_MESSAGE_INFO
		// packets go straight to an event.
		dp.addHandler(ImProtoParser.YYImProto.Type.SYSTEM_MESSAGE_INFO2_NOTIFY, new GameCenterMessageNotify());        
		dp.addHandler(ImProtoParser.YYImProto.Type.SYSTEM_MESSAGE_INFO, new SystemMessageInfoHandler());
	}
	
	/**
	 * Maps each tag type to its begin and end markers. The two wrapper markers are not in the map,
	 * and YYMOBILE_TAG is used only to check that it is present.
	 */
	private static class SystemMessageTags {
	    enum TagType{
	    	Platform,
	    	FromVersion,
	    	ToVersion,
	    	Type,
	    	Title,
	    	Logo,
	    	Message,
	    	MsgId,
	    	AName,
	    }
	    
	    private static final String YYMOBILE_TAG = "<yymobile>";
	    private static final String SYSTEM_MSG_TAG = "<sysmessage>";
	    
	    private static final String PLATFORM_BEGIN_TAG = "<platform>";
	    private static final String PLATFORM_END_TAG = "</platform>";
	    private static final String FROM_VER_BEGIN_TAG = "<from_version>";
        private static final String FROM_VER_END_TAG = "</from_version>";
        private static final String TO_VER_BEGIN_TAG = "<to_version>";
        private static final String TO_VER_END_TAG = "</to_version>";
        private static final String TYPE_BEGIN_TAG = "<type>";
        private static final String TYPE_END_TAG = "</type>";
	    private static final String TITLE_BEGIN_TAG = "<title>";
	    private static final String TITLE_END_TAG = "</title>";
	    private static final String LOGO_BEGIN_TAG = "<logo>";
        private static final String LOGO_END_TAG = "</logo>";
	    private static final String MESSAGE_BEGIN_TAG = "<message>";
	    private static final String MESSAGE_END_TAG = "</message>";	    
	    private static final String MSGID_BEGIN_TAG = "<msgid>";
	    private static final String MSGID_END_TAG = "</msgid>";
	    private static final String ANAME_BEGIN_TAG = "<aname>";
	    private static final String ANAME_END_TAG = "</aname>";
	    
	    
	    /**
	     * Filled once in the static block; getContentByTags returns null for a type that is not in
	     * it.
	     */
	    static private HashMap<TagType, Pair<String, String>> mTags = new HashMap<TagType, Pair<String, String>>();
	    
	    static {
	    	mTags.put(TagType.Platform, Pair.create(PLATFORM_BEGIN_TAG, PLATFORM_END_TAG));
	    	mTags.put(TagType.FromVersion, Pair.create(FROM_VER_BEGIN_TAG, FROM_VER_END_TAG));
	    	mTags.put(TagType.ToVersion, Pair.create(TO_VER_BEGIN_TAG, TO_VER_END_TAG));
	    	mTags.put(TagType.Type, Pair.create(TYPE_BEGIN_TAG, TYPE_END_TAG));
	    	mTags.put(TagType.Title, Pair.create(TITLE_BEGIN_TAG, TITLE_END_TAG));
	    	mTags.put(TagType.Logo, Pair.create(LOGO_BEGIN_TAG, LOGO_END_TAG));
	    	mTags.put(TagType.Message, Pair.create(MESSAGE_BEGIN_TAG, MESSAGE_END_TAG));
	    	mTags.put(TagType.MsgId, Pair.create(MSGID_BEGIN_TAG, MSGID_END_TAG));
	    	mTags.put(TagType.AName, Pair.create(ANAME_BEGIN_TAG, ANAME_END_TAG));
	    }
	    
	    /**
	     * Returns the text between the first begin tag and the first end tag after it. It returns
	     * null when the message is null or empty, the begin tag is missing or no end tag follows
	     * it. Example: "<title>Hi</title>" gives begin 0, end 9 and substring 7 to 9, "Hi";
	     * "<title></title>" gives "".
	     */
	    static public String getContentByTags(String message, TagType type) {
	        if(!StringUtils.isNullOrEmpty(message)) {
	        	Pair<String, String> tags = mTags.get(type);
	        	if(tags != null) {
	        		int iFromVerBeginIndex = message.indexOf(tags.first);
	            	int iFromVerEndIndex = message.indexOf(tags.second, iFromVerBeginIndex);
	            	// When the begin tag is absent its index is -1, and the end search then starts
	            	// at 0, so the begin-index check is what rejects that case.
	            	if(iFromVerBeginIndex >= 0 && iFromVerEndIndex > iFromVerBeginIndex) {
	                    return message.substring(iFromVerBeginIndex + tags.first.length(), iFromVerEndIndex);
	                }
	        	}
	        }
	        
	    	return null;
	    }
	}
    
    private class SystemMessageInfoHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
        	ImProtoParser.SystemMessageInfo ack = (ImProtoParser.SystemMessageInfo) proto;
    		// SYS_ACTIVITY_NOTIFY_RECEIVED carries the parsed protocol object as it is.
    		mServer.notifyEvent(IMService.CallbackMessage.SYS_ACTIVITY_NOTIFY_RECEIVED, ack);
        }
	}
    
    private class GameCenterMessageNotify implements IProtoHandler {
    	 @Override
         public void onProto(IProto proto) {
            YLog.debug(this, "system message parse step 1");
    		ImProtoParser.SystemMessageInfo2Notify msg = (ImProtoParser.SystemMessageInfo2Notify) proto;
    		YLog.debug(this, "system message parse step 2");
    		// The ack is written before parsing, so a message that is filtered out or has no
    		// wrapper tag is still acknowledged.
    		byte[] ack = ImProtoNative.toSystemMessageInfo2Ack(msg.id);
    		mServer.writeProto(ack);
            YLog.debug(this, "system message parse step 3");
    		SystemMessageData data = parseMessage(msg);
    		// No event is sent when parsing returns null.
    		if(data != null) {
    		    mServer.notifyEvent(IMService.CallbackMessage.SYS_MESSAGE_RECEIVED, data);
    		}
         }
    	 
    	 private SystemMessageData parseMessage(ImProtoParser.SystemMessageInfo2Notify msg) {
                // Stays null unless every check below passes.
                SystemMessageData nowSystemMessageData = null;
                String message = msg.message;
                YLog.info("im_dev", "SystemMessageService, message = " + msg.message);
               
                // A message without the wrapper tag is logged as invalid and yields null.
                if(null != message && message.indexOf(SystemMessageTags.YYMOBILE_TAG) != -1) {
                	final String strFromVer = SystemMessageTags.getContentByTags(message, SystemMessageTags.TagType.FromVersion);
           		 	final String strToVer = SystemMessageTags.getContentByTags(message, SystemMessageTags.TagType.ToVersion);
           		 	final String strPlatform = SystemMessageTags.getContentByTags(message, SystemMessageTags.TagType.Platform);
                	
           		 	// A missing platform tag gives null, which matches neither value, so the
           		 	// message is dropped.
           		 	if (SystemMessageService.PLATFORM.equals(strPlatform) || SystemMessageService.PLATFORM_ALL.equals(strPlatform)) {
                		VersionUtils verTool = new VersionUtils(ServiceConfig.getInstance().getClientVersion());
                		VersionUtils.VerComparator com = ServiceConfig.getInstance().getVerComparator();
                		if (null != verTool && null != com) {
                			// The message is kept when compareWithLocal returns at least 0 for
                			// from_version, or that tag is "0". It must also return at most 0 for
                			// to_version, or that tag is "0".
                			if ((verTool.compareWithLocal(strFromVer, com) >=0 || strFromVer.equals("0")) &&
                            		(verTool.compareWithLocal(strToVer, com) <=0 || strToVer.equals("0"))) { 

                            	// Each field takes the content of its tag, and a missing tag
                            	// leaves that field null.
                            	nowSystemMessageData = new SystemMessageData();
                            	nowSystemMessageData.baseId = msg.id;
                            	nowSystemMessageData.baseType = msg.type;
                            	nowSystemMessageData.title = SystemMessageTags.getContentByTags(message, SystemMessageTags.TagType.Title);
                            	nowSystemMessageData.logo = SystemMessageTags.getContentByTags(message, SystemMessageTags.TagType.Logo);
                            	nowSystemMessageData.type = SystemMessageTags.getContentByTags(message, SystemMessageTags.TagType.Type);
                            	nowSystemMessageData.message = SystemMessageTags.getContentByTags(message, SystemMessageTags.TagType.Message);
                
                                YLog.info(this, "system msg info = %s", nowSystemMessageData.toString());
                                YLog.info(this, "Rowan SystemMessageInfo2NotifyHandler id: " + nowSystemMessageData.baseId + " title: " + nowSystemMessageData.title);
                            }       	
        				}
                		else {
                			// Reached only when ServiceConfig returns no comparator, since verTool
                			// is always a new object. The message is then dropped.
                			YLog.error(this, "local version and vercomparator must be set to ServiceConfig");
                		}
                	}	
                } else {
                    YLog.error(this, "Rowan SystemMessageInfo2NotifyHandler invalid message");
                }
                
                return nowSystemMessageData;
         }
     }

}
