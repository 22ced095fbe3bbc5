/*
 * Keeps one process-wide set of media SDK settings, created by Init and reached through
 * instance(). setDefaultValues resets most fields; the constructor, Init and DeInit all call it,
 * so DeInit restores those defaults on the existing instance instead of dropping it.
 * setFrameNumInVoiceEx is the only setter that checks its argument; each other setter stores what
 * it is given.
 */
package com.lorlator.mobile.media.utils;

public final class SdkConfig {

    /**
     * Null until Init runs, and instance() throws rather than hand it out before then.
     */
    private static SdkConfig sInstance;

    private boolean mUseStereoPlayer;
    private int mJBMaxDelay;
    private int mJBMinDelay;
    
    private boolean mUseGroupChat;
    private boolean mIsMuted;
    private boolean mIsPlayerMuted;
    private int mPlayerMaxCount;
    private int mJBDiscardFrameThreshold;
    
    private int mFrameNumInVoiceEx;
    private boolean mChatQVoiceExHeaderZip;
    private boolean mChatQVoiceExFEC = false;
    
    private boolean mAudioLoopEnable = false;
    
    private boolean mAudioRSEnable = false;
    private boolean mYYCallRSEnable = false;
    private boolean mServerRSEnable = false;
    
    private boolean mSendDoubleVoice = false;
    
    private boolean mMixerEnabled = false;
    private boolean mPeerAliveEnabled = false;
    private int mPeerAliveThreshold;
    
    private int mMaxVolumeLevel;
    
    private boolean mIsGroupCall = false;
    
    public static SdkConfig instance() {
        if (sInstance == null) {
            throw new IllegalStateException("SdkConfig not initialized yet!");
        }
        return sInstance;
    }
    
    /**
     * Each call builds a new instance, so settings changed on an earlier one are lost;
     * setDefaultValues runs again here after the constructor has already run it.
     */
    public static void Init() {
        sInstance = new SdkConfig();
        sInstance.setDefaultValues();
    }
    
    /**
     * Requires Init to have run, since it dereferences sInstance directly. Player mute, mixer,
     * audio loop and the three RS flags are not set by setDefaultValues, so they keep their
     * current values across DeInit.
     */
    public static void DeInit() {
        sInstance.setDefaultValues();
    }

    
    private SdkConfig() {
        setDefaultValues();
    }
    
    /**
     * Goes through the public setters, so the FrameNumInVoiceEx default of 2 passes the same
     * 1-or-2 check as a caller's value.
     */
    private void setDefaultValues() {
        setUseStereoPlayer(false);
        
        setUseGroupChat(false);
        
        setMuted(false);
        
        setJBMaxDelay(1000);
        setJBMinDelay(80);
        
        setJBDiscardFrameThreshold(10);
        setPlayerMaxCount(5);
        
        setFrameNumInVoiceEx(2);
        
        setPeerAliveEnabled(false);
        
        setChatQVoiceExHeaderZip(false);
        
        setChatQVoiceExFEC(false);
        
        setSendDoubleVoice(false);
        
        setPeerAliveThreshold(10);
        
        setMaxVolumeLevel(1);
        
        setIsGroupCall(false);
    }

    public boolean isUseStereoPlayer() {
        return mUseStereoPlayer;
    }

    public void setUseStereoPlayer(boolean mUseStereoPlayer) {
        this.mUseStereoPlayer = mUseStereoPlayer;
    }

    public boolean isUseGroupChat() {
        return mUseGroupChat;
    }

    public void setUseGroupChat(boolean useGroupChat) {
        mUseGroupChat = useGroupChat;
    }
    
    /**
     * True only when group chat is on and mIsMuted is false; it never consults mIsPlayerMuted. For
     * example, group chat on with setMuted(true) gives false.
     */
    public boolean isPausePlayer() {
        return mUseGroupChat && !mIsMuted;
    }
    
    /**
     * Reads the separate player mute flag set by setPlayerMuted, independent of setMuted.
     */
    public boolean isMutePlayer() {
        return mIsPlayerMuted;
    }
    
    public void setPlayerMuted(boolean isMute) {
        mIsPlayerMuted = isMute;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public void setMuted(boolean isMuted) {
        this.mIsMuted = isMuted;
    }

    public int getJBMaxDelay() {
        return mJBMaxDelay;
    }

    /**
     * Stored as given; nothing keeps it above the value set by setJBMinDelay.
     */
    public void setJBMaxDelay(int jbMaxDelay) {
        this.mJBMaxDelay = jbMaxDelay;
    }

    public int getJBMinDelay() {
        return mJBMinDelay;
    }

    public void setJBMinDelay(int minDelay) {
        this.mJBMinDelay = minDelay;
    }

    public int getPlayerMaxCount() {
        return mPlayerMaxCount;
    }
    
    public void setJBDiscardFrameThreshold(int jbDiscardFrameThreshold) {
        mJBDiscardFrameThreshold = jbDiscardFrameThreshold;
    }
    
    public int getJBDiscardFrameThreshold() {
        return mJBDiscardFrameThreshold;
    }

    public void setPlayerMaxCount(int playerMaxCount) {
        this.mPlayerMaxCount = playerMaxCount;
    }

    public int getFrameNumInVoiceEx() {
        return mFrameNumInVoiceEx;
    }

    /**
     * Throws IllegalArgumentException for anything but 1 or 2 and leaves the stored value
     * unchanged, so 3 fails while 1 is kept.
     */
    public void setFrameNumInVoiceEx(int frameNumInVoiceEx) {
        if (frameNumInVoiceEx != 1 && frameNumInVoiceEx != 2) {
            throw new IllegalArgumentException("FrameNumInVoiceEx ONLY could be 1 or 2!");
        }
        mFrameNumInVoiceEx = frameNumInVoiceEx;
    }

    public boolean isMixerEnabled() {
        return mMixerEnabled;
    }

    public void setMixerEnabled(boolean isMixerEnabled) {
        mMixerEnabled = isMixerEnabled;
    }

    public void setChatQVoiceExHeaderZip(boolean enabled) {
        mChatQVoiceExHeaderZip = enabled;
    }
    
    public boolean isChatQVoiceExHeaderZip() {
        return mChatQVoiceExHeaderZip;
    }
    
    public void setChatQVoiceExFEC(boolean enabled) {
        mChatQVoiceExFEC = enabled;
    }
    
    public boolean isChatQVoiceExFEC() {
        return mChatQVoiceExFEC;
    }

    public boolean isPeerAliveEnabled() {
        return mPeerAliveEnabled;
    }
    
    public void setAudioLoopEnable(boolean enable){
        this.mAudioLoopEnable = enable;
    }
    
    public boolean isAudioLoopEnable(){
        return this.mAudioLoopEnable;
    }
    
    public void setYYCallRSEnable(boolean enable){
        this.mYYCallRSEnable = enable;
    }
    
    public boolean isYYCallRSEnable(){
        return this.mYYCallRSEnable; 
    }
    
    public void setServerRSEnable(boolean enable){
        this.mServerRSEnable = enable;
    }
    
    public boolean isServerRSEnable(){
        return this.mServerRSEnable;
    }
    
    public void setAudioRSEnable(boolean enable){
        this.mAudioRSEnable = enable;
    }
    
    public boolean isAudioRSEnable(){
        return this.mAudioRSEnable;
    }

    public void setPeerAliveEnabled(boolean isAliveEnabled) {
        mPeerAliveEnabled = isAliveEnabled;
    }

    public boolean isSendDoubleVoice() {
        return mSendDoubleVoice;
    }

    public void setSendDoubleVoice(boolean isSendDouble) {
        mSendDoubleVoice = isSendDouble;
    }

    public int getPeerAliveThreshold() {
        return mPeerAliveThreshold;
    }

    public void setPeerAliveThreshold(int threshold) {
        mPeerAliveThreshold = threshold;
    }

    public int getMaxVolumeLevel() {
        return mMaxVolumeLevel;
    }

    public void setMaxVolumeLevel(int maxVolume) {
        mMaxVolumeLevel = maxVolume;
    }

    public boolean isGroupCall() {
        return mIsGroupCall;
    }

    public void setIsGroupCall(boolean isGroupCall) {
        mIsGroupCall = isGroupCall;
    }    
}
