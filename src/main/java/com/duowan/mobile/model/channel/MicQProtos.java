/*
 * Keeps the client's copy of a channel's microphone queue in step with server messages and sends
 * the local user's requests to join or leave it. enQ and deQ encode a request for the current
 * channel id and write it through the provider's proto accessor. Each inner handler class takes
 * one kind of queue message and posts its work through the provider's runOnUI. When the current
 * State is valid, it parses the message, updates that state's shared MicQ and the provider's mic
 * queue counter, and may switch the local mic off. It then reports MIC_QUEUE_CHANGED, plus a
 * message-specific notification in all but one handler, and most handlers also advance video when
 * the state has video. The provider is the only dependency: proto writing, media control, role
 * checks, notifications and thread posting are all reached through it.
 */
package com.duowan.mobile.model.channel;

import android.text.TextUtils;

import com.duowan.mobile.channel.utils.Counter;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ChannelProtoNative;
import com.duowan.mobile.parser.ChannelProtoParser;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.YLog;

class MicQProtos {
    private static final String TAG = "MicQProtos";

    /**
     * Single source for every collaborator used here; the handlers read channel state through it
     * on each run and never cache it.
     */
    private final ChannelResourceProvider mProvider;

    MicQProtos(ChannelResourceProvider provider) {
        mProvider = provider;
    }

    /**
     * Sends nothing when the current state is not valid, so a call made outside a valid channel
     * state is silently dropped.
     */
    public void enQ() {
        YLog.verbose(TAG, "enQ");
        State cur = current();
        if (cur.isValid()) {
            writeProto(ChannelProtoNative.toSessionMicqueueJoin(cur.currentSid()));
        }
    }
    /**
     * Mirrors enQ: the leave request is encoded for the current sid and sent only while the state
     * is valid.
     */
    public void deQ() {
        YLog.verbose(TAG, "deQ");
        State cur = current();
        if (cur.isValid()) {
            writeProto(ChannelProtoNative.toSessionMicqueueLeave(cur.currentSid()));
        }
    }

    private void writeProto(byte[] data) {
        mProvider.getProtoAccessor().writeProto(data);
    }

    private void nextVideo() {
        mProvider.getMediaController().nextVideoAuto();
    }

    private void switchMic(boolean on) {
        mProvider.getMediaController().switchMic(on);
    }

    private void queryFirstMicPhoto() {
        mProvider.queryFirstMicPhoto();
    }

    /**
     * Every handler routes its work through here, so queue updates, counter changes and
     * notifications happen inside the provider's runOnUI and not in onProto itself.
     */
    private void post(Runnable runnable) {
        mProvider.runOnUI(runnable);
    }

    /**
     * Looked up again on each call, so a runnable that runs after the state has changed sees the
     * newer state.
     */
    private State current() {
        return mProvider.current();
    }

    /**
     * The variable arguments are passed on unchanged, so each notification's arguments must match
     * what its listeners expect for that api id.
     */
    private void notifyResult(int api_id, Object... args) {
        mProvider.notifyResult(api_id, args);
    }

    /**
     * The counter is kept separate from MicQ: handlers copy mic.left() into it and switch it on or
     * off themselves.
     */
    private Counter getCounter() {
        return mProvider.getMicQueCounter();
    }

    // ------------------ handle MicQ -------------------
    class OnSessionMicQNotified implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQNotified");
            // The proto is captured as final and parsed only inside the runnable, after the state
            // check.
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueListNotify ack = ChannelProtoParser.SessionMicqueueListNotify.from(pro);
                        YLog.info(TAG, "mic Q recieved: sid=%d, len(uids)=%d muted=%b, micQ.size=%d", 
                                ack.channel_id, FP.length(ack.micqueue_info.uids), ack.micqueue_info.is_mute, cur.micQ().size());
                        MicQ mic = cur.micQ();
                        ChannelProtoParser.SessionMicqueueInfo info = ack.micqueue_info;
                        // The MicQ object doubles as the lock that several handlers take, so this
                        // whole chain of setters is applied as one unit with respect to them.
                        synchronized (mic) {
                            // Remaining time is total minus time already spent, e.g. total_time
                            // 120 and spend_time 45 give left 75. The uid list is applied last.
                            mic.setTotal(info.total_time).setMuted(info.is_mute).setDisabled(info.is_disable)
                            .setLeft(info.total_time - info.spend_time).from(info.uids);
                        }
                        // Whenever first() returns false after the refresh, the local mic is
                        // switched off.
                        if (!mic.first()) {
                            switchMic(false);
                        }
                        // The counter takes the new remaining time and runs only while the queue
                        // is unmuted and non-empty; with 75 left, unmuted and two uids, it shows
                        // 75 and runs.
                        getCounter().setCounter(mic.left()).toggle(!mic.muted() && !mic.empty());
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_NOTIFY, ack.channel_id);
                        // Video is advanced only after listeners have been told about the new
                        // queue.
                        if(cur.hasVideo()) {
                            nextVideo();
                        }
                    }
                }

            });
        }
    }

    class OnSessionMicQTop implements IProtoHandler {
        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQTop");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueTop ack = ChannelProtoParser.SessionMicqueueTop.from(pro);
                        int size = cur.micQ().size();
                        YLog.info(TAG, "mic Q top: sid=%d, uid=%d, micQ.size = %d", ack.channel_id, ack.uid, size);
                        // With exactly one local entry nothing changes and no notification is
                        // sent, not even MIC_QUEUE_CHANGED.
                        if (size == 1) {
                            // 本地只有一个麦的时候，不处理
                            YLog.info(TAG, "Only one item in MicQ, do not shift any more.");
                        } else {
                            // An empty queue just gains the uid; otherwise shift(uid, 1) is
                            // applied to the existing list.
                            if (size == 0) {
                                cur.micQ().add(ack.uid);
                            } else {
                                cur.micQ().shift(ack.uid, 1);
                            }
                            queryFirstMicPhoto();
                            notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                            // Moving an entry marks the channel item's style as MICQUEUE.
                            cur.item().setStyle(ChannelProtoParser.SessionDetail.Style.MICQUEUE);
                            if(cur.hasVideo()) {
                                nextVideo();
                            }
                        }
                    }
                }
            });
        }
    }


    class OnSessionMicQJoin implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQJoin");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueJoin ack = ChannelProtoParser.SessionMicqueueJoin.from(pro);
                        YLog.info(TAG, "mic Q join: sid=%d, uids=%s, micQ.size = %d", 
                                ack.channel_id, TextUtils.join(",", ack.uids), cur.micQ().size());
                        MicQ mic = cur.micQ();
                        synchronized (mic) {
                            // Uids already in the queue are skipped, and the first-mic photo is
                            // queried once per newly added uid: three new uids among four give
                            // three queries.
                            for (Integer uid : ack.uids) {
                                if (!mic.contains(uid)) {
                                    mic.add(uid);
                                    queryFirstMicPhoto();
                                }
                            }
                        }
                        // Only the on/off state changes here; the counter's value is left as it
                        // was.
                        getCounter().toggle(!mic.muted());
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_JOIN, ack.channel_id, ack.uids);
                        if(cur.hasVideo()) {
                            nextVideo();
                        }
                    }
                }
            });
        }
    }

    class OnSessionMicQLeave implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQLeave");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueLeave ack = ChannelProtoParser.SessionMicqueueLeave.from(pro);
                        YLog.info(TAG, "OnSessionMicQLeave: sid=%d, uids=%s, micQ.size = %d", 
                                ack.channel_id, TextUtils.join(",", ack.uids), cur.micQ().size());
                        MicQ mic = cur.micQ();
                        synchronized (mic) {
                            // Unlike Join, the photo query runs for every uid in the message, even
                            // one that was not in the queue.
                            for (Integer uid : ack.uids) {
                                mic.remove(uid);
                                queryFirstMicPhoto();
                            }
                        }
                        // The remaining time is reset only when the queue becomes empty, and then
                        // 0 is pushed into the counter; a non-empty queue keeps its time.
                        if (mic.size() == 0)
                            getCounter().setCounter(mic.setLeft(0).left());
                        // The local mic is switched off whenever the local user's uid is among
                        // those leaving.
                        if (ack.uids.contains(LoginInfo.getInstance().getUid())) {
                            switchMic(false);
                        }
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_LEAVE, ack.channel_id, ack.uids);
                        if(cur.hasVideo()) {
                            nextVideo();
                        }
                    }
                }
            });
        }
    }

    class OnSessionMicQTimeout implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQTimeout");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueTimeout ack = ChannelProtoParser.SessionMicqueueTimeout.from(pro);
                        MicQ mic = cur.micQ();
                        synchronized (mic) {
                            mic.remove(ack.uid);
                            queryFirstMicPhoto();
                        }
                        // A local user who times out has the mic switched off only when the role
                        // checker does not report manager.
                        if (ack.uid == LoginInfo.getInstance().getUid() && !mProvider.getRoleChecker().isManager()) {
                            switchMic(false);
                        }
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_TIMEOUT, ack.channel_id, ack.uid);
                        if(cur.hasVideo()) {
                            nextVideo();
                        }
                    }
                }
            });
        }
    }

    class OnSessionMicQTurn implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQTurn");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueTurn ack = ChannelProtoParser.SessionMicqueueTurn.from(pro);
                        YLog.info(TAG, "OnSessionMicQTurn: sid=%d, uid=%d, time:%d, micQ.size = %d", 
                                ack.channel_id, ack.uid,  ack.time, cur.micQ().size());
                        MicQ mic = cur.micQ();
                        // Left unlocked, the chain shifts the uid to position 0, sets left to the
                        // server's time and copies it to the counter, e.g. time 60 gives a counter
                        // of 60. The counter runs unless the queue is muted.
                        getCounter().setCounter(mic.shift(ack.uid, 0).setLeft(ack.time).left()).toggle(!mic.muted());
                        queryFirstMicPhoto();
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_TURN, ack.channel_id, ack.uid, ack.time);
                        if(cur.hasVideo()) {
                            nextVideo();
                        }
                    }
                }
            });
        }
    }

    class OnSessionMicQMove implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQMove");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueMove ack = ChannelProtoParser.SessionMicqueueMove.from(pro);
                        YLog.info(TAG, "OnSessionMicQMove: sid=%d, uid=%d, down:%B, mic Q size = %d", 
                                ack.channel_id, ack.uid, ack.is_down, cur.micQ().size());
                        // is_down decides the direction of the move; the queue itself does the
                        // reordering.
                        cur.micQ().move(ack.uid, ack.is_down);
                        queryFirstMicPhoto();
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_MOVE, ack.channel_id, ack.uid, ack.is_down);
                        cur.item().setStyle(ChannelProtoParser.SessionDetail.Style.MICQUEUE);
                        if(cur.hasVideo()) {
                            nextVideo();
                        }
                    }
                }
            });
        }
    }



    class OnSessionMicQMute implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQMute");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueMute ack = ChannelProtoParser.SessionMicqueueMute.from(pro);
                        YLog.info(TAG, "OnSessionMicQMute: sid=%d, uid=%d, muted:%B, time=%d",
                                ack.channel_id, ack.uid, ack.is_mute, ack.time);
                        MicQ mic = cur.micQ();
                        // The mute flag and the muting uid are stored first, and then the counter
                        // is stopped when muted and run when not.
                        getCounter().toggle(!mic.setMuted(ack.is_mute).setMutedUid(ack.uid).muted());
                        // Only an open local mic is switched off, so a mic that is already closed
                        // gets no redundant call.
                        if(mic.muted() && cur.mic() == State.Mic.OPEN) {
                            switchMic(false);
                        }
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_MUTE, ack.channel_id, ack.uid, ack.is_mute, ack.time);
                    }
                }
            });
        }
    }

    class OnSessionMicQKickAll implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQKickAll");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueKickAll ack = ChannelProtoParser.SessionMicqueueKickAll.from(pro);
                        YLog.info(TAG, "OnSessionMicQKickAll: sid=%d, admin=%d", ack.channel_id, ack.admin_uid);
                        MicQ mic = cur.micQ();
                        synchronized (mic) {
                            // Membership is checked before the clear below, because afterwards the
                            // local uid could no longer be found.
                            if (mic.contains(LoginInfo.getInstance().getUid()) && cur.mic() == State.Mic.OPEN) {
                                switchMic(false);
                            }
                            // Clearing and zeroing the remaining time happen inside the lock, and
                            // the counter receives that 0.
                            getCounter().setCounter(mic.clear().setLeft(0).left());
                        }
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_KICK_ALL, ack.channel_id, ack.admin_uid);
                    }
                }
            });
        }
    }

    class OnSessionMicQKick implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQKick");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueKick ack = ChannelProtoParser.SessionMicqueueKick.from(pro);
                        YLog.info(TAG, "OnSessionMicQKick: sid=%d, admin=%d, uid=%d, micQ size=%d",
                                ack.channel_id, ack.admin_uid,  ack.uid, cur.micQ().size());
                        MicQ mic = cur.micQ();
                        synchronized (mic) {
                            mic.remove(ack.uid);
                            // After removal the remaining time resets to the full total if anyone
                            // is left, e.g. total 90 gives 90, and to 0 if the queue is now empty.
                            mic.setLeft(mic.empty() ? 0 : mic.total());
                            queryFirstMicPhoto();
                        }
                        getCounter().setCounter(mic.left());
                        // The local mic is switched off only when the kicked uid is the local user
                        // and the mic is open.
                        if (ack.uid == LoginInfo.getInstance().getUid() && cur.mic() == State.Mic.OPEN) {
                            switchMic(false);
                        }
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_KICK, ack.channel_id, ack.admin_uid, ack.uid);
                        if(cur.hasVideo()) {
                            nextVideo();
                        }
                    }
                }
            });
        }
    }

    class OnSessionMicQDrag implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQDrag");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueDrag ack = ChannelProtoParser.SessionMicqueueDrag.from(pro);
                        YLog.info(TAG, "mic Q drag: sid=%d, admin=%d, uid=%d, micQ.size = %d", 
                                ack.channel_id, ack.admin_uid, ack.uid, cur.micQ().size());
                        MicQ mic = cur.micQ();
                        synchronized (mic) {
                            // A dragged uid that is already queued causes no change or photo
                            // query, but the counter is still toggled and listeners are still
                            // notified.
                            if (!mic.contains(ack.uid)) {
                                mic.add(ack.uid);
                                queryFirstMicPhoto();
                            }
                        }
                        getCounter().toggle(!mic.muted());
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_DRAG, ack.channel_id, ack.admin_uid, ack.uid);
                        if(cur.hasVideo()) {
                            nextVideo();
                        }
                    }
                }
            });
        }
    }

    class OnSessionMicQDisabled implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQDisabled");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueDisable ack = ChannelProtoParser.SessionMicqueueDisable.from(pro);
                        YLog.info(TAG, "OnSessionMicQDisabled: sid=%d, admin=%d, disable=%B", 
                                ack.channel_id, ack.admin_uid, ack.is_disable);
                        // Only the disabled flag changes; entries, time and counter stay as they
                        // are.
                        cur.micQ().setDisabled(ack.is_disable);
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_DISABLE, ack.channel_id, ack.admin_uid, ack.is_disable);
                    }
                }
            });
        }
    }

    class OnSessionMicQDoubleTime implements IProtoHandler {

        @Override
        public void onProto(final IProto pro) {
            YLog.info(TAG, "OnSessionMicQDoubleTime");
            post(new Runnable() {
                @Override
                public void run() {
                    State cur = current();
                    if (cur.isValid()) {
                        ChannelProtoParser.SessionMicqueueDoubleTime ack = ChannelProtoParser.SessionMicqueueDoubleTime.from(pro);
                        YLog.info(TAG, "OnSessionMicQDoubleTime: sid=%d, uid=%d, time=%d", 
                                ack.channel_id, ack.uid, ack.time);
                        MicQ mic = cur.micQ();
                        synchronized (mic) {
                            // An empty queue first gains the uid, so the new time then applies to
                            // it. In every case the remaining time becomes ack.time, e.g. 240, and
                            // the counter shows the same value.
                            if (mic.empty()) {
                                mic.add(ack.uid);
                                queryFirstMicPhoto();
                            }
                            getCounter().setCounter(mic.setLeft(ack.time).left());
                        }
                        notifyResult(Channel.Msg.MIC_QUEUE_CHANGED);
                        notifyResult(Channel.Msg.SESSION_MICQUEUE_DOUBLE_TIME, ack.channel_id, ack.admin_uid, ack.uid, ack.time);
                    }
                }
            });
        }
    }
}
