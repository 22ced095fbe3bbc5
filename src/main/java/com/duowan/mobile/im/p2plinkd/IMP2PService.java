/*
 * Coordinates peer file transfers through link servers for the IM client. start asks the user
 * service for the link server list and creates an RSA key. The server list arrives later through
 * onProto and is kept in an atomic reference. upload and download run the whole transfer on the
 * calling thread: they pick a random server, log in on a pooled thread while the caller waits on a
 * latch, transfer, close, then report the outcome through the user service's notifyEvent. A
 * concurrent map keyed by URL keeps one transfer per URL running at a time.
 */
package com.duowan.mobile.im.p2plinkd;

import android.util.Log;

import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.parser.LoginProtoParser.ServerInfo;
import com.duowan.mobile.parser.PP2PLinkdParser.DataTransRes;
import com.duowan.mobile.parser.PP2PLinkdParser.ServiceType;
import com.duowan.mobile.parser.UserProtoNative;
import com.duowan.mobile.parser.UserProtoParser.GetDataLinkdAck;
import com.duowan.mobile.parser.UserProtoParser.YYUserProto;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.protocol.ProtoRSA;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class IMP2PService implements IProtoHandler {
    /**
     * Replaced whole on each GET_DATA_LINKD_ACK; stays null until the first ack arrives, so
     * transfers started earlier find no server.
     */
    private final AtomicReference<List<ServerInfo>> mLinkd = new AtomicReference<List<ServerInfo>>();
    private final AtomicReference<ProtoRSA> mKey = new AtomicReference<ProtoRSA>();
    /**
     * URL to local path for transfers in progress; an entry exists from the successful putIfAbsent
     * until doTask finishes.
     */
    private final ConcurrentHashMap<String, String> mRunningMap = new ConcurrentHashMap<String, String>();
    private final UserInfoService mService;

    public IMP2PService(UserInfoService service) {
        mService = service;
    }
    
    public void setProtoHandler(final Dispatcher dp) {
        dp.addHandler(YYUserProto.Type.GET_DATA_LINKD_ACK, this);
    }

    /**
     * The request is sent first; key generation then runs on the same thread, and the server list
     * may arrive before or after it.
     */
    public void start() {
        getDataLinkd();
        mKey.set(initKey());
    }
    
    /**
     * Up to five attempts; a key that throws or fails keyIsValid is discarded. After five failures
     * null is stored, and LinkdTcpChannel then skips the key exchange.
     */
    private ProtoRSA initKey() {
        ProtoRSA key = null;
        for (int i = 0; i < 5; ++i) {
            try { 
                key = ProtoRSA.generate(); 
            } catch (Exception e) {
                YLog.error(this, e);
            }
            if (key != null && key.keyIsValid()) {
                break;
            }
            key = null;
        }
        return key;
    }

    public void getDataLinkd() {
        Log.d(LinkdTcpChannel.TAG, "send GetDataLinkd request");
        mService.writeProto(UserProtoNative.toGetDataLinkdReq());
    }

    /**
     * Only GET_DATA_LINKD_ACK is handled; setProtoHandler registers this handler for that type
     * alone.
     */
    @Override
    public void onProto(IProto proto) {
        if (proto.getUri() == YYUserProto.Type.GET_DATA_LINKD_ACK) {
            GetDataLinkdAck ack = (GetDataLinkdAck) proto;
            Log.d(LinkdTcpChannel.TAG, "GetDataLinkdAck, data_linkd.size = " + ack.data_linkd.size());
            mLinkd.set(ack.data_linkd);
        }
    }
    
    /**
     * putIfAbsent returns null only for the first caller with this URL, so a second upload or
     * download of the same URL is dropped silently while one is running.
     */
    public void upload(final String url, final String path) {
        if (mRunningMap.putIfAbsent(url, path) == null) {
            doTask(ServiceType.ENUM_SS_UPLOAD, url, path);
        }
    }
    
    public void download(final String url, final String path) {
        if (mRunningMap.putIfAbsent(url, path) == null) {
            doTask(ServiceType.ENUM_SS_DOWNLOAD, url, path);
        }
    }
    
    public boolean isRunning(final String url) {
        return mRunningMap.containsKey(url);
    }
    
    /**
     * Blocks the caller for the login and the full transfer. A failed login leaves the result at
     * OTHER, and the outcome is still reported.
     */
    private void doTask(ServiceType type, String url, String path) {
        DataTransRes result = DataTransRes.OTHER;
        ILinkdChannel channel = login(type, url, path);
        if (channel != null) {
            result = channel.doTask();
            channel.close();
        }
        // The URL is freed before notifying, so a listener reacting to the event can start the
        // same URL again.
        mRunningMap.remove(url);

        int event = 0;
        switch (type) {
        case ENUM_SS_UPLOAD:
            event = UserInfoService.CallbackMessage.P2P_UPLOAD;
            break;
        case ENUM_SS_DOWNLOAD:
            event = UserInfoService.CallbackMessage.P2P_DOWNLOAD;
            break;
        default:
            break;
        }
        if (event != 0) {
            // Success is reported only for DataTransRes.SUCCESS; every other code, including OTHER
            // after a failed login, reports false.
            mService.notifyEvent(event, result == DataTransRes.SUCCESS, url, path);
        }
    }

    /**
     * Returns a logged-in channel or null. It returns null when no server list has arrived or it
     * is empty, when the login fails, or when the wait is interrupted before the task finishes.
     */
    private ILinkdChannel login(ServiceType type, String url, String path) {
        final Random random = new Random();
        ILinkdChannel ret = null;

        final List<ServerInfo> cp = FP.toList(mLinkd.get());
        final int size = cp.size();
        if (cp.size() > 0) {
            // With three servers, nextInt(3) yields 0, 1 or 2, so each server is equally likely.
            final ServerInfo server = cp.remove(random.nextInt(size));
            ILinkdChannel.Type tcpType = ILinkdChannel.Type.TCP_DOWNLOAD;
            ILinkdChannel.Type udpType = ILinkdChannel.Type.UDP_DOWNLOAD;
            if (type == ServiceType.ENUM_SS_UPLOAD) {
                tcpType = ILinkdChannel.Type.TCP_UPLOAD;
                udpType = ILinkdChannel.Type.UDP_UPLOAD;
            }

            LinkdTcpChannel tcpChannel = new LinkdTcpChannel(tcpType, server, url, path);

            AtomicReference<ILinkdChannel> container = new AtomicReference<ILinkdChannel>();

            // Gets the key current at call time, which may be null if start has not finished or
            // key generation failed.
            LinkdLoginTask tcpTask = new LinkdLoginTask(server, tcpChannel, mKey.get(), container);

            int count = 1;
            // startSignal holds the pooled task until it is released below; doneSignal counts one
            // finish per task, and only one task is started here.
            CountDownLatch startSignal = new CountDownLatch(1);
            CountDownLatch doneSignal = new CountDownLatch(count);

            tcpTask.start(startSignal, doneSignal);
            
            startSignal.countDown();
            try {
                // An interrupt ends the wait early, and the container may still be empty, giving
                // null.
                doneSignal.await();
            } catch (InterruptedException e) {
            }

            ret = container.get();
            // A channel that did not win the container is closed here; the winning one is returned
            // open for the transfer.
            if (tcpChannel != ret) {
                tcpChannel.close();
            }
        }
        return ret;
    }

    /**
     * Runs one channel's login on the cached thread pool. A successful channel is published into a
     * shared container, and a failed one is closed.
     */
    private static class LinkdLoginTask {
        private final ILinkdChannel mChannel;
        private final AtomicReference<ILinkdChannel> mContainer;
        private final ProtoRSA mRsaKey;
        public LinkdLoginTask(ServerInfo server, ILinkdChannel channel, ProtoRSA key, AtomicReference<ILinkdChannel> container) {
            mChannel = channel;
            mContainer = container;
            mRsaKey = key;
        }

        public void start(final CountDownLatch start, final CountDownLatch finish) {
            Log.d(ILinkdChannel.TAG, "LinkdLoginTask start, channel = " + mChannel);
            ThreadPoolFactory.getCachedThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // An interrupt is ignored and the login proceeds anyway.
                        start.await();
                    } catch (InterruptedException e) {
                    }
                    Log.d(ILinkdChannel.TAG, "LinkdLoginTask start, signal start");
                    if (mChannel.login(mRsaKey)) {
                        Log.d(ILinkdChannel.TAG, "LinkdLoginTask start, login success");
                        // compareAndSet keeps only the first successful channel if several tasks
                        // share one container.
                        mContainer.compareAndSet(null, mChannel);
                    } else {
                        Log.d(ILinkdChannel.TAG, "LinkdLoginTask start, login fail");
                        mChannel.close();
                    }
                    // Counted down after both branches, so the caller's await is released after
                    // success or failure. An exception escaping login would skip it.
                    finish.countDown();
                }
            });
        }
    }
}
