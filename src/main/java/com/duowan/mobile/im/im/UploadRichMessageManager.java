/*
 * Uploads the local images and voice clips named in an outgoing message's text, then lets the
 * outbox send the message. handleRichMessage finds the tags, and requestUpload starts each upload
 * and records its path in one RichMsgWrapper per message. mUploadMap indexes every pending path to
 * its wrapper. Results arrive through the P2P_UPLOAD handler registered in start(). A success
 * rewrites the text and sends the message once its last path is done. A failure is retried once
 * with useFallback set, and a second failure drops all of the message's uploads and reports a send
 * failure.
 */
package com.duowan.mobile.im.im;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.im.im.UploadImCommon.MediaType;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.UploadMediaUtils;
import com.duowan.mobile.service.CallbackHandler;
import com.duowan.mobile.service.EventNotifyCenter;
import com.duowan.mobile.service.IBizModel;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UploadRichMessageManager<T> {

    private BaseMessageOutBox<T> mOutBox;
    private final IBizModel mService;
    /**
     * Shared by all wrappers and read from the event handler. It is keyed by local file path, so a
     * path belongs to only one wrapper at a time.
     */
    private ConcurrentHashMap<String, RichMsgWrapper> mUploadMap = new ConcurrentHashMap<String, UploadRichMessageManager<T>.RichMsgWrapper>();

    public UploadRichMessageManager(BaseMessageOutBox<T> outBox, IBizModel service) {
        mOutBox = outBox;
        mService = service;
    }
    
    public void start(){
        EventNotifyCenter.add(UserInfoService.class, mCallback);
    }
    
    /**
     * Unregisters the handler and forgets every pending path, but leaves each wrapper's own map as
     * it is.
     */
    public void stop(){
        EventNotifyCenter.remove(mCallback);
        mUploadMap.clear();
    }
    
    public int mapSize(){
        return mUploadMap.size();
    }
    
    public boolean handleRichMessage(T msgInfo) {
        boolean needUpload = false;
        String text = mOutBox.getMessageText(msgInfo);
        if (!MessageUtils.isNormalMsg(text)) {
            List<MessageUtils.TaggedInfo> images = MessageUtils.getImageInfo(text);
            needUpload = requestUpload(msgInfo, images, MediaType.SCREEN_SHOT);

            List<MessageUtils.TaggedInfo> voices = MessageUtils.getVoiceInfo(text);
            // Voices are requested in their own statement so they are uploaded even when images
            // already set needUpload. Folding this call into the || would skip them.
            boolean voicesNeedUpload = requestUpload(msgInfo, voices, MediaType.AUDIO);
            needUpload = needUpload || voicesNeedUpload;
        }

        return needUpload;
    }
      
    /**
     * A wrapper already tracking the same message is reused, so all media types of a message share one wrapper.
     * ret is true for any existing local file, even when upload returned false. Such files are not
     * tracked, so no callback reaches them.
     */
    public boolean requestUpload(T msgInfo, List<MessageUtils.TaggedInfo> tags, MediaType mediaType){
        boolean ret = false;
        if(!FP.empty(tags)){
            RichMsgWrapper wp = null;
            for (RichMsgWrapper w : mUploadMap.values()) {
                // Wrappers are matched by reference, not by equals, so only the very same message
                // object shares a wrapper.
                if (w.msg == msgInfo) {
                    wp = w;
                    break;
                }
            }
            if (wp == null) {
                wp = new RichMsgWrapper();
                wp.msg = msgInfo;
            }
            
            for (MessageUtils.TaggedInfo tag : tags) {
                // Tags that already hold a URL, or that point to a missing file, are skipped.
                if (!MessageUtils.isUrl(tag.content) && BasicFileUtils.isFileExisted(tag.content)) {
                    ret = true;
                    if(UploadMediaUtils.upload(tag.content, mediaType, false)){
                        wp.addUploadInfo(tag.content, mediaType);
                    }
                }
            }
        }
        
        return ret;
    }
    
    public class RichMsgWrapper {
        /**
         * Holds this message's paths that are still being uploaded; when it is empty, the message
         * is ready to send.
         */
        public HashMap<String, UploadInfo> uploadMap = new HashMap<String, UploadInfo>();
        public T msg;

        public class UploadInfo {
            public int retry = 0;
            public MediaType type = null;

            public UploadInfo(MediaType t) {
                this.type = t;
            }
        }

        public synchronized boolean isValid(){
           return uploadMap.size()>0; 
        }
        
        /**
         * Registers the path in both maps. A path already held by another wrapper in mUploadMap is
         * taken over by this one.
         */
        public synchronized void addUploadInfo(String path, MediaType t) {
            uploadMap.put(path, new UploadInfo(t));
            mUploadMap.put(path, this);
        }

        public synchronized int getRetryCount(String path) {
            UploadInfo info = uploadMap.get(path);
            // An unknown path returns Integer.MAX_VALUE, so the retry check in onUpload fails and
            // the path is treated as out of retries.
            return (info != null ? info.retry : Integer.MAX_VALUE);
        }

        public synchronized MediaType getMediaType(String path) {
            UploadInfo info = uploadMap.get(path);
            return (info != null ? info.type : null);
        }

        public synchronized void increaseRetryCount(String path) {
            UploadInfo info = uploadMap.get(path);
            if (info != null) {
                info.retry++;
            }
        }

        public synchronized void removeAll() {
            // Each path is removed from the shared map first, and then the local map is cleared.
            // The message itself is not sent.
            Set<String> keys = uploadMap.keySet();
            for(String key:keys){
                mUploadMap.remove(key);
            }
            
            uploadMap.clear();
        }
        
        /**
         * With a URL, the local file is moved to the path derived from that URL: renamed within
         * the same directory, copied otherwise. MSG_UPLOAD_FINISH then carries the message id with the old
         * and new paths. The message is sent once this wrapper's last path is done.
         */
        public synchronized void finishUpload(String path, String url){           
            if (url != null) {
                String dstPath = UploadImCommon.getMediaPathFromUrl(url);
                if (!StringUtils.equal(path, dstPath)) {
                    String dir = BasicFileUtils.getDirOfFilePath(path);
                    String dstDir = BasicFileUtils.getDirOfFilePath(dstPath);
                    if (StringUtils.equal(dir, dstDir)) {
                        BasicFileUtils.renameFile(path, dstPath);
                    } else {
                        YLog.error(this, "upload finish, path = %s, dstPath = %s", path, dstPath);
                        BasicFileUtils.copyFile(path, dstPath);
                    }
                    mService.notifyEvent(IMService.CallbackMessage.MSG_UPLOAD_FINISH, mOutBox.getMessageId(msg), path, dstPath);
                }
            }

            mOutBox.replaceMessageText(msg, path, url);
            uploadMap.remove(path);                
            // The two-argument remove drops the entry only if it still points to this wrapper, so
            // a path taken over by another message stays in place.
            mUploadMap.remove(path, this);
            
            if (uploadMap.size() == 0) {
                mOutBox.sendMessage(msg);
            }
        }
    }

    private CallbackHandler mCallback = new CallbackHandler() {
        @EventNotifyCenter.MessageHandler(message = UserInfoService.CallbackMessage.P2P_UPLOAD)
        public void onUpload(boolean ok, String url, String path) {
            // Paths that are not tracked, such as after stop() or for files whose upload call
            // returned false, are ignored.
            RichMsgWrapper wp = mUploadMap.get(path);
            if (wp != null) {
                if (ok) {
                    wp.finishUpload(path, url);
                } else {
                    // A retry count of 0 allows one retry with useFallback set to true. The next
                    // failure for that path ends the whole message.
                    if (wp.getRetryCount(path) < 1) {
                        wp.increaseRetryCount(path);
                        UploadMediaUtils.upload(path, wp.getMediaType(path), true);
                    } else {
                        wp.removeAll();                        
                        mOutBox.notifyMessageSendFail(wp.msg);
                    }
                }
            }
        }

    };
}
