/*
 * Generic outgoing-message queue. sendMessage saves a message, updates its recent-contact time and
 * enqueues it. A single background thread, started on demand, then wakes about once a second and,
 * while online, writes at most one item per pass. A pass first resends the head of mSentQueue if
 * it has gone 15 seconds without an ack, then a rich message whose upload is ready, then the head
 * of mOutQueue; rich messages go to UploadRichMessageManager first. Written items wait in
 * mSentQueue until onMessageSendAck removes them by the long key from makeKey, and the thread
 * exits once all queues and the upload map are empty.
 */
package com.duowan.mobile.im.im;

import com.duowan.mobile.im.IMService;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.utils.NotifyWrapper;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.service.YService;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseMessageOutBox<T> implements Runnable {
    private static final String TAG = "outbox";
    /**
     * Minimum pause between passes of the sending loop. waitInterval keeps to it even across
     * interrupts.
     */
    private static final long INTERVAL = TimeUtils.SECONDS.toMillis(1);
    /**
     * An unacknowledged message older than this, 15 seconds, is written again by
     * retryTimeoutMessage.
     */
    protected static final long TIMEOUT = TimeUtils.SECONDS.toMillis(15);

    /**
     * True while a sending thread owns the loop. compareAndSet(false, true) lets at most one
     * caller start a thread, and run clears the flag when everything is empty.
     */
    protected AtomicBoolean mRunning = new AtomicBoolean(false);

    /**
     * Holds accepted messages not yet written. The head is polled only after it has been handed to
     * the upload manager or doSend has succeeded, so a failed write is tried again on the next
     * pass.
     */
    protected ConcurrentLinkedQueue<T> mOutQueue = new ConcurrentLinkedQueue<T>();
    /**
     * Holds written messages waiting for an ack, oldest first. A resent entry goes back to the
     * tail with a fresh time.
     */
    protected ConcurrentLinkedQueue<SentMessage> mSentQueue = new ConcurrentLinkedQueue<SentMessage>();
    /**
     * Holds rich messages ready to send. In this class they are added by sendRichMessage and
     * drained by sendReadyRichMsg.
     */
    protected ConcurrentLinkedQueue<T> mRichQueue = new ConcurrentLinkedQueue<T>();
    protected UploadRichMessageManager<T> mUploadMgr;
    protected IMService mService;

    public BaseMessageOutBox(IMService service) {
        mService = service;
        mUploadMgr = new UploadRichMessageManager<T>(this, service);
    }

    /**
     * 从数据中加载未发出的消息
     */
    public void start() {
        YLog.debug(TAG, "before mUploadMgr.start");
        // The upload manager is started and stored messages are loaded before startSendingThread
        // runs, so its emptiness check sees them and a thread is started if any exist.
        mUploadMgr.start();
        YLog.debug(TAG, "loadUnsentMessages");
        loadUnsentMessages();

        startSendingThread();
        YLog.debug(TAG, "OutBox.start complete");
    }

    private void startSendingThread() {
        // Only the caller that flips the flag from false to true may start a thread. If nothing is
        // queued, it flips the flag back so a later sendMessage can start one. With two concurrent
        // senders, the second sees true and relies on the running thread.
        if(mRunning.compareAndSet(false, true)) {
            if(!isEmpty()) {
                new Thread(this).start();
            } else {
                mRunning.set(false);
            }
        }
    }

    private boolean isEmpty() {
        // mapSize counts messages the upload manager still holds. Without this check the thread
        // could stop while an upload is pending, and sendRichMessage does not start a thread
        // itself.
        return mOutQueue.isEmpty() && mSentQueue.isEmpty() && mRichQueue.isEmpty() && mUploadMgr.mapSize() == 0;
    }

    /**
     * 从数据库里加载未发出的消息
     */
    private void loadUnsentMessages() {
        // Stored unsent messages are appended in list order and are not saved again.
        List<T> list = getUnsendMessage();
        for(T msg : list) {
            mOutQueue.add(msg);
        }
    }

    public void stop() {
        // Clearing the flag ends the loop at its next check. The queues are then emptied, so
        // unacknowledged messages are dropped from memory, and start reloads from
        // getUnsendMessage.
        mRunning.set(false);
        mUploadMgr.stop();
        mSentQueue.clear();
        mRichQueue.clear();
        mOutQueue.clear();
    }

    /**
     * 外界调用，用于发信息
     * @param msg
     */
    public final void sendMessage(final T msg) {
        // The Runnable that sends the getSendingNotifyMsg event is wrapped in a NotifyWrapper. Its
        // SQL listener goes to both the recent-time update and saveMessage, and done() is called
        // only after the message has been queued.
        preHandleMessage(msg);
        NotifyWrapper notify = new NotifyWrapper(new Runnable() {
            @Override
            public void run() {
                mService.notifyEvent(getSendingNotifyMsg(), getNotifyId(msg));
            }
        });
        IMUserManager.getInstance().updateRecentTime(getNotifyId(msg), TimeUtils.curTimeInMillis(), notify.getSqlListener());
        saveMessage(msg, notify);
        // The message is queued after saveMessage, so a subclass can fill in fields there; the
        // forum outbox assigns the seqId that makeKey later uses.
        mOutQueue.add(msg);
        notify.done();
        startSendingThread();
    }

    public void onMessageSendAck(List<T> msgList) {
        // Snapshots the sent queue into a map by key, collects the entries matching the acked
        // messages and removes them in one call. Acks for messages not in mSentQueue are ignored.
        // If two sent entries share a key, only the later one kept in the map can be removed.
        Object[] sentMsgs = mSentQueue.toArray();
        if(sentMsgs != null) {
            HashMap<Long, SentMessage> map = new HashMap<Long, SentMessage>();
            for(Object o : sentMsgs) {
                SentMessage sent = (SentMessage)o;
                map.put(makeKey(sent.msg), sent);
            }

            List<SentMessage> rmList = new ArrayList<SentMessage>();
            for(T msg : msgList) {
                SentMessage sent = map.get(makeKey(msg));
                if(sent != null) {
                    YLog.debug(TAG, "onMessageSendAck, msg = %s", getMessageText(msg));
                    rmList.add(sent);
                }
            }

            mSentQueue.removeAll(rmList);
        }
    }

    /**
     * Uses the same lookup for a single key. If no sent entry has this key, sent is null, and
     * ConcurrentLinkedQueue.remove(null) returns false without changing the queue.
     */
    public void onMessageSendAck(long key) {
        Object[] sentMsgs = mSentQueue.toArray();
        if(sentMsgs != null) {
            HashMap<Long, SentMessage> map = new HashMap<Long, SentMessage>();
            for(Object o : sentMsgs) {
                SentMessage sent = (SentMessage)o;
                map.put(makeKey(sent.msg), sent);
            }
            SentMessage sent = map.get(Long.valueOf(key));
            mSentQueue.remove(sent);
        }
    }

    /**
     * 把准备好的富媒体信息放入队列
     * @param msg
     */
    void sendRichMessage(T msg) {
        // 放入队尾
        mRichQueue.add(msg);
    }

    @Override
    public void run() {
        YLog.info(TAG, "Message outbox thread begin");
        // Each pass waits first and then does at most one write. Throwables from a pass are logged
        // so the loop keeps going.
        while(mRunning.get()) {
            waitInterval();

            try {
                // Offline passes send nothing but keep the thread alive, so queued messages are
                // tried again once the connection returns.
                if (YService.getConnectManager().isOnline()) {
                    // 在线，查看是否有消息需要发出
                    if(!retryTimeoutMessage() && !sendReadyRichMsg()) {
                        // Reached only when this pass made no timed-out resend and sent no ready
                        // rich message. The head is peeked, not polled, so if doSend fails it
                        // stays first.
                        T msg = mOutQueue.peek();
                        if(msg != null) {
                            //rich message check
                            if(mUploadMgr.handleRichMessage(msg)) {
                                YLog.info(TAG, "this is rich message, upload first");
                                onUploadRichMessage(msg);
                                mOutQueue.poll();
                            } else {
                                if(doSend(msg)) {
                                    YLog.info(TAG, "succ to send message, wait for send ack");
                                    mOutQueue.poll();
                                    mSentQueue.add(new SentMessage(msg));
                                }
                            }
                        }
                    }
                } else {
                    if (mOutQueue.size() > 0 || mSentQueue.size() > 0 || mRichQueue.size() > 0) {
                        YLog.info(TAG, "MessageOutBox, has message to send but user is offline");
                    } else {
                        YLog.info(TAG, "MessageOutBox is empty and user is offline");
                    }
                }
            } catch(Throwable t) {
                YLog.error(TAG, "error in outbox, %s", t);
            }

            // Stopping takes two steps: clear the flag, then check again. If a message arrived in
            // between and this thread's compareAndSet wins, the loop carries on. If another caller
            // already won the flag and started a new thread, this thread exits.
            if(isEmpty()) {
                YLog.info(TAG, "MessageOutBox, stop send thread");
                mRunning.set(false);
                if(isEmpty() || !mRunning.compareAndSet(false, true)) {
                    break;
                }
            }
        }
        YLog.info(TAG, "Message outbox thread end");
    }

    private void waitInterval() {
        // Sleeps until INTERVAL has passed since begin, recomputing the remaining time after every
        // wake so an interrupt does not shorten the pause. For example, an interrupt after 300 ms
        // leaves a wait of 700, and the loop sleeps again. Other Throwables are rethrown after the
        // arithmetic, which ends the wait early.
        long wait = INTERVAL;
        long begin = System.currentTimeMillis();

        // 注意要处理InterruptException以及其他异常，保证wait满组INTERVAL
        while(wait > 0) {
            try {
                Thread.sleep(wait);
                long elapse = System.currentTimeMillis() - begin;
                wait = (elapse > INTERVAL) ? 0 : (INTERVAL - elapse);
            } catch(InterruptedException e) {
                long elapse = System.currentTimeMillis() - begin;
                wait = (elapse > INTERVAL) ? 0 : (INTERVAL - elapse);
            } catch(Throwable e) {
                long elapse = System.currentTimeMillis() - begin;
                if(elapse > INTERVAL) {
                    wait = 0;
                } else {
                    wait = INTERVAL - elapse;
                }
                throw e;
            }
        }
    }

    /**
     * Checks only the oldest sent entry. If it has waited over TIMEOUT and doSend succeeds, it
     * moves to the tail with a fresh sendTime so the next-oldest gets its turn. If an ack removed
     * it meanwhile, remove returns false and it is not re-added. Returns true whenever the resend
     * was written, which makes run skip the other sends this pass. Example: written at t=0 with no
     * ack, it is resent at the first pass after t=15 s.
     */
    private boolean retryTimeoutMessage() {
        boolean ret = false;
        SentMessage sentMsg = mSentQueue.peek();
        if(sentMsg != null) {
            if(TimeUtils.curTimeInMillis() - sentMsg.sendTime > TIMEOUT) {
                YLog.debug(TAG, "timeout message is found, send it again");
                if(doSend(sentMsg.msg)) {
                    YLog.debug(TAG, "succ to send, wait for send ack");
                    if(mSentQueue.remove(sentMsg)) {
                        //set send time as now
                        sentMsg.sendTime = TimeUtils.curTimeInMillis();
                        //re-add to queue tail
                        mSentQueue.add(sentMsg);
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * The ready message leaves mRichQueue only after doSend succeeds. It is then tracked in
     * mSentQueue for acks and timeouts like any other message.
     */
    private boolean sendReadyRichMsg() {
        boolean ret = false;
        //rich message ready
        T msg = mRichQueue.peek();
        if(msg != null) {
            YLog.debug(TAG, "rich message is ready, send");
            if(doSend(msg)) {
                mRichQueue.poll();
                mSentQueue.add(new SentMessage(msg));
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 实际发送一条信息
     * @param msg
     * @return 是否发送成功
     */
    protected abstract boolean doSend(T msg);

    /**
     * 替换消息文本中的内容，如本地路径替换为上传后的路径
     */
    public abstract void replaceMessageText(T msg, String oldPath, String newPath);

    /**
     *
     * @return msg id
     */
    public abstract int getMessageId(T msg);

    /**
     *
     * @return text or path of message.
     */
    public abstract String getMessageText(T msg);

    /**
     * 预先处理信息，如增加昵称，CustomBubble 等
     * @param msg
     */
    protected abstract void preHandleMessage(T msg);

    /**
     * 用于通知界面显示加载
     */
    protected abstract int getSendingNotifyMsg();

    /**
     * 返回通知使用的ID
     * @param msg
     */
    public abstract int getNotifyId(T msg);

    /**
     * Called from run just before a rich message leaves mOutQueue for upload.
     */
    protected abstract void onUploadRichMessage(T msg);

    /**
     * 保存消息，完成后通过notify通知
     */
    protected abstract void saveMessage(T msg, NotifyWrapper notify);

    /**
     * 从消息中获取Long，用于map key
     * @param msg
     */
    protected abstract long makeKey(T msg);

    /**
     * 从数据库获取未发出消息的列表
     */
    protected abstract List<T> getUnsendMessage();

    /**
     * 当即将放弃发消息时执行的操作，如如在内存列表里删除，通知界面重新加载消息状态等等
     */
    public abstract void notifyMessageSendFail(T msg);

    /**
     * Pairs a written message with the time it was last written. sendTime is reset on each resend
     * and compared against TIMEOUT. Since equals is not overridden, queue removal matches entries
     * by identity.
     */
    protected class SentMessage {
        T msg;
        long sendTime;
        public SentMessage(T m) {
            msg = m;
            sendTime = TimeUtils.curTimeInMillis();
        }
    }
}
