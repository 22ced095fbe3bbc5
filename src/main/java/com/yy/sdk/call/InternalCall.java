package com.yy.sdk.call;

import com.yy.sdk.call.data.CallDetails;
import com.yy.sdk.call.data.CallDirection;
import com.yy.sdk.call.data.CallState;
import com.yy.sdk.call.data.CallType;
import com.yy.sdk.outlet.AudioController;
import com.yy.sdk.outlet.Call;
import com.yy.sdk.outlet.CallListener;
import com.yy.sdk.outlet.HangupReason;
import com.yy.sdk.outlet.VideoController;

import java.util.HashSet;
import java.util.Set;

/**
 * The Call that CallController hands to the app. The app's actions on it (answer, hang up, video
 * requests) go to the InternalCallListener; CallController keeps its state and details.
 */
public class InternalCall implements Call {
    public interface InternalCallListener {
        void answer(Call call, CallType type);

        void handup(Call call, HangupReason reason);

        void reqRemoteOpenVideo(Call call);

        void reqRemoteCloseVideo(Call call);
    }

    final Set<CallListener> mCallListeners = new HashSet<CallListener>();
    final CallDetails mCallDetails = new CallDetails();

    private int mCallId;
    private int mRemoteUid;
    private final String mRemoteUserId;
    private CallType mCallType;
    private final CallDirection mDirection;
    private volatile CallState mState = CallState.UNKNOWN;
    private int mSid;
    private final InternalCallListener mListener;
    private final AudioController mAudioController;
    private final VideoController mVideoController;

    public InternalCall(int callId, int remoteUid, String remoteUserId, CallType callType,
                        CallDirection direction, InternalCallListener listener,
                        AudioController audio, VideoController video) {
        mCallId = callId;
        mRemoteUid = remoteUid;
        mRemoteUserId = remoteUserId;
        mCallType = callType;
        mDirection = direction;
        mListener = listener;
        mAudioController = audio;
        mVideoController = video;
    }

    /** The call is over: its id no longer matches any call. State, details and listeners stay. */
    void reset() {
        mCallId = -1;
    }

    void setState(CallState state) {
        mState = state;
    }

    void setCallType(CallType type) {
        mCallType = type;
    }

    void setRemoteUid(int uid) {
        mRemoteUid = uid;
    }

    int getRemoteUid() {
        return mRemoteUid;
    }

    void setSid(int sid) {
        mSid = sid;
    }

    int getSid() {
        return mSid;
    }

    @Override
    public CallDetails getDetails() {
        return mCallDetails;
    }

    @Override
    public String getRemoteUserId() {
        return mRemoteUserId;
    }

    @Override
    public CallDirection getDirection() {
        return mDirection;
    }

    @Override
    public CallState getState() {
        return mState;
    }

    @Override
    public CallType getCallType() {
        return mCallType;
    }

    @Override
    public int getCallId() {
        return mCallId;
    }

    @Override
    public AudioController getAudioController() {
        return mAudioController;
    }

    @Override
    public VideoController getVideoController() {
        return mVideoController;
    }

    @Override
    public void addCallListener(CallListener listener) {
        synchronized (mCallListeners) {
            mCallListeners.add(listener);
        }
    }

    @Override
    public void removeCallListener(CallListener listener) {
        synchronized (mCallListeners) {
            mCallListeners.remove(listener);
        }
    }

    @Override
    public void answer(CallType callType) {
        mListener.answer(this, callType);
    }

    @Override
    public void hangup(HangupReason hangupReason) {
        mListener.handup(this, hangupReason);
    }

    @Override
    public void reqRemoteOpenVideo() {
        mListener.reqRemoteOpenVideo(this);
    }

    @Override
    public void reqRemoteCloseVideo() {
        mListener.reqRemoteCloseVideo(this);
    }
}
