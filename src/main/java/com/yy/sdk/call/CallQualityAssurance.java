/*
 * Tracks outgoing call-signalling requests until their matching response arrives, resends each
 * stored packet on a fixed schedule, and reports a timeout when the retries run out. The
 * constructor fills a request-to-config table and a response-to-request reverse table, then starts
 * a polling thread. addToQAList records a pending request keyed by its request URI, and
 * removeDataFromQAList drops it when the response is seen. About every 500 ms the thread calls
 * onCheckQaMap, which counts ticks, resends through the session's linkd dispatcher, or passes an
 * expired entry to timeoutErrorHandler. All access to pending entries synchronizes on mQAElemMap.
 */
package com.yy.sdk.call;

import android.annotation.SuppressLint;

import com.yy.sdk.call.CallResult.CallEndReason;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class CallQualityAssurance {
    private static final String TAG = "lorlator-call";
    final static int KLocateSeqInU2UMsg = 14;
    /**
     * Pseudo request and response URIs that pair up like the IProtoHelper ones; they key a
     * single-attempt 120 s schedule and have their own timeout and end-reason cases below.
     */
    final static int FAKE_PSTARTCALL_URI = 1;
    final static int FAKE_PSTARTCALLRES_URI = 2;
    final static int KQACheckTimeInterval = 500;// QA检查间隔时间
    final static int KMaxRetryTimesType0 = 2;
    /**
     * Timeouts are counted in 500 ms checks, so 3 * 2 is 6 checks, about 3 s. Entry i is the wait
     * before resend i+1, and the entry at index mMaxRetryTimes is the wait before giving up, so
     * each array needs at least max-retries + 1 entries. Type 0 resends after about 3 s and again
     * 5 s later, then fails 6 s after that.
     */
    final static int[] KType0Timeout = new int[]{3 * 2, 5 * 2, 6 * 2};
    final static int KMaxRetryTimesType1 = 2;
    final static int[] KType1Timeout = new int[]{3 * 2, 5 * 2, 10 * 2};
    final static int KMaxRetryTimesType2 = 2;
    final static int[] KType2Timeout = new int[]{5 * 2, 10 * 2, 15 * 2};
    final static int KMaxRetryTimesType3 = 0;
    /**
     * With zero retries and one 240-check entry, a type-3 request is never resent and times out
     * after about 120 s.
     */
    final static int[] KType3Timeout = new int[]{120 * 2};

    class QAConfig {// QA配置类

        public QAConfig(int req_uri, int res_uri,
                        int[] timeout_vec, int max_retry_times) {
            mReqUri = req_uri;
            mResUri = res_uri;
            mTimeoutVec = timeout_vec;
            mMaxRetryTimes = max_retry_times;
        }

        int mReqUri;// 请求uri
        int mResUri;// 请求回应uri
        int[] mTimeoutVec;// 超时时间
        int mMaxRetryTimes;// 最大重试次数
    }

    /**
     * Progress of one pending request: mCheckTimes counts ticks since it was added or last resent,
     * and mRetryTimes indexes mTimeoutVec; onCheckQaMap resends only when mType is 0.
     */
    class QAElem {// QA元素类
        QAConfig mQaConfig;// QA配置类
        int mCheckTimes;// 已经检查次数
        int mRetryTimes;// 重新发送的次数
        int mType;// 类型： 0 二进制数据包类型
    }

    class QAByteBufferElem extends QAElem {// 携带二进制数据包的QA元素类
        ByteBuffer mPackData;// 二进制数据包
    }

    class CallQAThread extends Thread {
        boolean mRunning = false;

        @Override
        public void run() {
            // The timed wait makes each pass run onCheckQaMap roughly every KQACheckTimeInterval
            // ms; an interrupt from stopCallQAThread only cuts the wait short, and the loop ends
            // once mRunning is false.
            while (mRunning) {
                synchronized (mEvent) {
                    try {
                        mEvent.wait(KQACheckTimeInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                onCheckQaMap();
            }
        }

        /**
         * A Thread object can be started only once, so a stopped instance is not reused: release
         * sets the field to null and addToQAList builds a new thread.
         */
        public void startCallQAThread() {
            if (!mRunning) {
                mRunning = true;
                start();
            }
        }

        public void stopCallQAThread() {
            mRunning = false;
            try {
                interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Object mEvent = new Object();
    CallSession mCallSession;// 回掉操作helper
    Map<Integer, QAConfig> mQAConfigMap;// QA 配置map 大key为请求的uri，小key为回应的uri
    Map<Integer, Integer> mQaRes2ReqConfig;// QA 配置map 大key为回应的uri， 小key为请求的uri
    Map<Integer, QAElem> mQAElemMap;// QA执行元素map
    CallQAThread mCallQAThread;// QA线程，时间轮询检查

    public CallQualityAssurance(CallSession callSesssion) {
        mCallSession = callSesssion;
        mQAConfigMap = new HashMap<Integer, QAConfig>();
        mQaRes2ReqConfig = new HashMap<Integer, Integer>();
        mQAElemMap = new HashMap<Integer, QAElem>();
        mCallQAThread = new CallQAThread();
        initQAConfig();
    }

    void initQAConfig(){// 初始化QA配置MAP
        addQAConfig(IProtoHelper.PRequestChannel2URI, IProtoHelper.PRequestChannel2ResURI, KType0Timeout, KMaxRetryTimesType0);
        addQAConfig(IProtoHelper.PJoinChannel2URI, IProtoHelper.PJoinChannelResURI, KType0Timeout, KMaxRetryTimesType0);

        addQAConfig(IProtoHelper.PStartCallURI, IProtoHelper.PAlertingURI, KType2Timeout, KMaxRetryTimesType2);
        addQAConfig(IProtoHelper.PAlertingURI, IProtoHelper.PStartCallConfirmURI, KType1Timeout, KMaxRetryTimesType1);
        addQAConfig(IProtoHelper.PStartCallConfirmURI, IProtoHelper.PStartCallConfirmAckURI, KType1Timeout, KMaxRetryTimesType1);

        addQAConfig(FAKE_PSTARTCALL_URI, FAKE_PSTARTCALLRES_URI, KType3Timeout, KMaxRetryTimesType3);

        addQAConfig(IProtoHelper.PStartCallResURI, IProtoHelper.PContractAckURI, KType1Timeout, KMaxRetryTimesType1);
        addQAConfig(IProtoHelper.PChangeInfoURI, IProtoHelper.PChangeInfoAckURI, KType1Timeout, KMaxRetryTimesType1);
        addQAConfig(IProtoHelper.PReGetMediaServerURI, IProtoHelper.PReGetMediaServerResURI, KType0Timeout, KMaxRetryTimesType0);
        addQAConfig(IProtoHelper.PStopCallURI, IProtoHelper.PStopCallAckURI, KType0Timeout, KMaxRetryTimesType0);

        // The reverse table lets a response find its request when removeDataFromQAList gets no
        // request URI; because PAlertingURI and PStartCallConfirmURI are also responses, receiving
        // one clears the pending request before it in the chain.
        Set<Integer> key = mQAConfigMap.keySet();
        for(int one:key){
            int req_uri = mQAConfigMap.get(one).mReqUri;
            int res_uri = mQAConfigMap.get(one).mResUri;
            mQaRes2ReqConfig.put(res_uri, req_uri);
        }

        mCallQAThread.startCallQAThread();
    }

    boolean needQA(int req_uri) {// 是否需要QA
        return mQAConfigMap.containsKey(req_uri);
    }

    /**
     * Rejects unconfigured URIs and URIs that are already pending, so a repeat add while one is
     * tracked keeps the first buffer and its schedule.
     */
    QAConfig checkAddValid(int req_uri) {
        QAConfig qaConfig = null;
        qaConfig = mQAConfigMap.get(req_uri);
        if (qaConfig == null) {
            Log.i(TAG, "checkAddValid mQAConfigMap no contains reqUri:" + req_uri);
            return null;
        } else if (mQAElemMap.containsKey(req_uri)) {
            Log.i(TAG, "checkAddValid mQAElemMap no contains reqUri:" + req_uri);
            return null;
        }
        return qaConfig;
    }

    /**
     * A reqUri of 0 means the caller only knows the response URI, which is mapped back through
     * mQaRes2ReqConfig; a nonzero reqUri is used directly, and resUri then only appears in the
     * log.
     */
    QAElem checkRemoveValid(int resUri, int reqUri) {
        QAElem qaElem = null;
        int req_uri = 0;
        if (reqUri != 0) {
            req_uri = reqUri;
        } else {// 未带请求的uri时通过回应的uri查询
            if (!mQaRes2ReqConfig.containsKey(resUri)) {
                Log.i(TAG, "checkRemoveValid mQaRes2ReqConfig not find for res uri =" + resUri);
                return null;
            } else {
                req_uri = mQaRes2ReqConfig.get(resUri);
            }
        }

        qaElem = mQAElemMap.get(req_uri);// 因为MAP的KEY是请求的URI
        if (qaElem == null) {
            Log.i(TAG, "checkRemoveValid mQAElemMap not findfor res uri =" + resUri);
            return null;
        }
        return qaElem;
    }

    void addQAConfig(int req_uri, int res_uri,
                     int[] timeout_vec, int max_retry_times) {
        mQAConfigMap.put(req_uri, new QAConfig(req_uri, res_uri,
                timeout_vec, max_retry_times));
    }

    /**
     * The buffer is kept as given and only resent on retries; this method does not send it.
     */
    void addToQAList(int req_uri, ByteBuffer dataBuf) {
        QAConfig qaConfig = null;
        Log.i(TAG, "addToQAList reqUri:" + req_uri);
        synchronized (mQAElemMap) {
            qaConfig = checkAddValid(req_uri);
            if (qaConfig == null) {
                Log.i(TAG, "addToQAList fail:qaConfig == null");
                return;
            }

            Log.v(TAG, "addToQAList reqUri:" + req_uri);

            QAByteBufferElem qaStringElem = new QAByteBufferElem();

            qaStringElem.mPackData = dataBuf;

            // Worked case: the first tick moves -1 to 0, so a target of 6 is reached on the
            // seventh tick. Because that first tick falls somewhere in the first 500 ms, the
            // resend comes 3.0 to 3.5 s after adding.
            qaStringElem.mCheckTimes = -1;// 创建的时候time次数设置为-1，因为定时器第一次检查的时候时间加0.5秒，而不是已经过去0.5秒
            qaStringElem.mRetryTimes = 0;
            qaStringElem.mType = 0;

            qaStringElem.mQaConfig = qaConfig;

            mQAElemMap.put(req_uri, qaStringElem);

            // release leaves this field null, so work that arrives after a release starts a fresh
            // thread.
            if(mCallQAThread == null){
                mCallQAThread = new CallQAThread();
                mCallQAThread.startCallQAThread();
            }
        }
    }

    void onCheckQaMap() { // 检查是否有超时数据需要重发
        QAElem timeOutElem = null;
        synchronized (mQAElemMap) {
            // An empty map returns here before the release check below, so the thread keeps
            // polling after a normal removal empties the map.
            if (!(mQAElemMap != null && mQAElemMap.size() > 0)) {
                return;
            }
            Set<Integer> key = mQAElemMap.keySet();
            for (int one : key) {
                QAElem qaElem = mQAElemMap.get(one);
                QAConfig qaConfig = qaElem.mQaConfig;
                qaElem.mCheckTimes++;
                // Example for type 1 ({6,10,20}, max 2): resend at tick 6, resend 10 ticks later,
                // then after 20 more ticks mRetryTimes equals the max and the entry expires.
                if (qaElem.mCheckTimes != qaConfig.mTimeoutVec[qaElem.mRetryTimes]) {// 超时间隔没有到达不需要处理
                    continue;
                }

                if (qaElem.mRetryTimes != qaConfig.mMaxRetryTimes) {// 未超过重发次数 继续重新发送
                    qaElem.mRetryTimes++;
                    qaElem.mCheckTimes = 0;//因为检查的是时候已经减了一次，所以将检查间隔设置为0不是-1
                    Log.v(TAG, "onCheckQaMap msg resend req uri:" + qaElem.mQaConfig.mReqUri + " res uri:" + qaElem.mQaConfig.mResUri + " retry times:" + qaElem.mRetryTimes);
                    switch (qaElem.mType) {
                        case 0:
                            QAByteBufferElem byteBufElem = (QAByteBufferElem) qaElem;
                            mCallSession.mVCMgr.dispatchToLinkd(byteBufElem.mPackData);
                            break;
                        default:
                            break;
                    }

                } else {// 超过重发次数
                    // Handling is deferred until after the loop because the handler removes map
                    // entries, and removing during a HashMap keySet for-each throws
                    // ConcurrentModificationException. Only one expiry is handled per pass, and
                    // entries after it miss this pass's tick.
                    timeOutElem = qaElem;
                    break;
                }
            }

            // Session callbacks from here run on the QA thread while mQAElemMap is locked.
            if(timeOutElem != null) {
                timeoutErrorHandler(timeOutElem);
            }
            // The map can only be empty here when this pass found entries and the timeout handling
            // removed them, so this is where an idle thread is stopped.
            if(mQAElemMap.isEmpty()){
                release();
            }
        }
    }

    /**
     * The entry is removed by its config's request URI, which is also its map key.
     */
    void removeDataFromQAList(int res_uri, int reqUri) {
        QAElem qaElem = null;
        Log.i(TAG, "removeDataFromQAList resUri:" + res_uri + " reqUri:" + reqUri);
        synchronized (mQAElemMap) {
            if(mQAElemMap == null || mQAElemMap.isEmpty()){
                return;
            }
            qaElem = checkRemoveValid(res_uri, reqUri);
            if (qaElem == null) {
                Log.e(TAG, "removeStringDataFromQAList not find:cachedElem == null");
                return;
            } else {
                mQAElemMap.remove(qaElem.mQaConfig.mReqUri);
            }
        }
    }

    void clear(){
        if(mQAElemMap != null) {
            synchronized (mQAElemMap) {
                mQAElemMap.clear();
            }
        }
    }

    void stopCall(QAElem qaElem){
        Log.v(TAG, "timeoutErrorHandler stopCall");
        clear();
        mCallSession.onCallMsgTimeOut(qaElem.mQaConfig.mReqUri);
    }

    void timeoutErrorHandler(QAElem qaElem){
        Log.v(TAG, "timeoutErrorHandler msg timeout req uri:"+qaElem.mQaConfig.mReqUri+" res uri:"+qaElem.mQaConfig.mResUri+" retry times:"+qaElem.mRetryTimes);
        int req_uri = qaElem.mQaConfig.mReqUri;
        // These request timeouts remove the entry and tell the session, which can end the call.
        switch (req_uri) {
            case FAKE_PSTARTCALL_URI:
            case IProtoHelper.PRequestChannel2URI:
            case IProtoHelper.PJoinChannel2URI:
            case IProtoHelper.PStartCallURI:
            case IProtoHelper.PAlertingURI:
                {
                    mQAElemMap.remove(req_uri);
                    if (mCallSession != null) {
                        mCallSession.onCallMsgTimeOut(req_uri);
                    }
                }
                break;

            // These request timeouts are dropped without telling the session.
            case IProtoHelper.PReGetMediaServerURI:
            case IProtoHelper.PStartCallResURI:
            case IProtoHelper.PChangeInfoURI:
            case IProtoHelper.PStartCallConfirmURI:
                {
                    mQAElemMap.remove(req_uri);
                }
                break;

            // A stop-call timeout clears every pending entry, reports through stopCall and stops
            // the thread; the later release in onCheckQaMap then finds the thread already null and
            // does nothing.
            case IProtoHelper.PStopCallURI:
                stopCall(qaElem);
                release();
                break;
            default:
                {
                    mQAElemMap.remove(req_uri);
                }
                break;
        }

    }

    /**
     * Stopping sets mRunning to false and interrupts; when this runs on the QA thread itself, the
     * loop ends after the current pass. Entries are cleared only when a thread existed.
     */
    public void release() {
        if(mCallQAThread != null) {
            mCallQAThread.stopCallQAThread();
            mCallQAThread = null;
            clear();
        }
    }

    /**
     * local picks the local or remote variant; the result is -1 for request URIs without a timer
     * reason and for PRequestChannel2URI when local is false.
     */
    public int getCallEndReasonByTimer(int reqUri, boolean local){
        int reason = -1;
        switch (reqUri) {
            case FAKE_PSTARTCALL_URI:
                reason = local?CallEndReason.CALLEND_REASON_LOCAL_NO_PSTARTCALLRES:CallEndReason.CALLEND_REASON_REMOTE_NO_PSTARTCALLRES;
                break;
            case IProtoHelper.PRequestChannel2URI:
                if (local) {// 对端没有对应的结束原因
                    reason = CallEndReason.CALLEND_REASON_LOCAL_REQUEST_CHANNEL_FAIL;
                }
                break;
            case IProtoHelper.PAlertingURI:
                reason = local?CallEndReason.CALLEND_REASON_LOCAL_NO_PSTARTCALLCONFIRM:CallEndReason.CALLEND_REASON_REMOTE_NO_PSTARTCALLCONFIRM;
                break;
            case IProtoHelper.PStartCallURI:
                reason = local?CallEndReason.CALLEND_REASON_LOCAL_NO_PALTERING:CallEndReason.CALLEND_REASON_REMOTE_NO_PALTERING;
                break;
            case IProtoHelper.PJoinChannel2URI:
                reason = local?CallEndReason.CALLEND_REASON_LOCAL_JOIN_CHANNEL_FAIL:CallEndReason.CALLEND_REASON_REMOTE_JOIN_CHANNEL_FAIL;
                break;
        }
        return reason;
    }

}
