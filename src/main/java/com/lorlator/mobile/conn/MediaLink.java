/*
 * Base class for one media connection to a server address. It owns a TCP or UDP channel, acts as
 * that channel's ILinkHandler and routes each received packet by its protocol URI. Subclasses
 * supply login, ping and RTT logic through the abstract methods and register per-URI handlers with
 * regUriHandler; packets with no such handler go to the extra handler set from outside. The link
 * also counts bytes and packets with estimated header overhead, zeroes mPingCount whenever data
 * arrives and holds one LinkQualityChecker. Errors reach the IConnectListener through a looper
 * task.
 */
package com.lorlator.mobile.conn;

import android.util.SparseArray;

import com.lorlator.mobile.audio.net.ILastRttListener;
import com.lorlator.mobile.audio.statistics.outlet.P2pPing3Stat;
import com.lorlator.mobile.media.utils.SdkConfig;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.network.AbstractChannel;
import com.lorlator.mobile.video.network.ILinkHandler;
import com.lorlator.mobile.video.network.NetworkLooper;
import com.lorlator.mobile.video.network.TCPSecureLink;
import com.lorlator.mobile.video.network.TimerTask;
import com.lorlator.mobile.video.network.UDPLink;
import com.lorlator.mobile.video.protocol.IProtoHelper;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/***
 * Link的抽象层
 */
public abstract class MediaLink implements ILinkHandler {
    /**
     * No-op listener for places that need a response callback but ignore it.
     */
    public static final IPeerResponseListener kDummyResponseListener = new IPeerResponseListener() {
        @Override
        public void onResponse(int appId) {}
    };

    /**
     * Per-packet IP plus transport header sizes, added to payload lengths in the byte counters.
     */
    public static final int TCP_IP_HEADER_LENGTH = 40;
    public static final int UDP_IP_HEADER_LENGTH = 28;
	
	protected final static String TAG = "yy-audio";
	
	public final boolean kIsTcp;
	public final int kIP;
	public final int kPort;
	/**
	 * Protocol tag plus socket address, used in log lines.
	 */
	public final String kInfo;
	public final int kGroupCode;
	
    /**
     * Handlers keyed by URI; they take precedence over mExtDataHandler.
     */
    protected SparseArray<ILinkDataHandler> mPreDataHandlers;

    protected ILinkDataHandler mExtDataHandler;

    protected ILastRttListener mLastRttListener;

    protected IConnectListener mConnListener;
    
    protected NetworkLooper mLooper;
    private AbstractChannel mChannel;
    
    private long mBytesRead = 0;
    private long mBytesWrite = 0;
    private int mPktsRecv = 0;
    private AtomicInteger mPktsSend = new AtomicInteger(0);
    protected AtomicInteger mPingCount;//收到数据则此字段设为0
    
    private boolean dropLink = false;
    
    private long lastCheckTs = 0;
    private LinkQualityChecker mLinkQualityChecker = new LinkQualityChecker();
    
	public MediaLink(NetworkLooper looper, int groupCode, int ip, int port, boolean isTcp, IConnectListener connListener) {
		mLooper = looper;
        kIsTcp = isTcp;
        kIP = ip;
        kPort = port;
        kGroupCode = groupCode;

        // The int IP is turned into an address string, and the socket address is built once and
        // handed to the channel.
        InetSocketAddress kSockAddr = new InetSocketAddress(Utils.getIpString(ip), port);
        if (isTcp) {
            mChannel = new TCPSecureLink(mLooper, kSockAddr, this);
            kInfo = "[TCP]" + kSockAddr;
        } else {
            mChannel = new UDPLink(mLooper, kSockAddr, this);
            kInfo = "[UDP]" + kSockAddr;
        }

        mConnListener = connListener;
        mPingCount = new AtomicInteger(0);
        mPreDataHandlers = new SparseArray<ILinkDataHandler>();
	}

    /**
     * 建立底层物理连接
     */
    public boolean connect() {
        return mChannel.connect();
    }

    public void close() {
        // Subclass cleanup runs after the channel is closed.
        mChannel.close();
        handleCloseEvent();
    }

    public long addrKey() {
        // Port goes in the high 32 bits and IP in the low 32; the mask keeps an IP with its top
        // bit set from sign-extending over the port. Port 0x1F90 with IP 0x0A000001 gives
        // 0x00001F900A000001.
        return (long) kPort << 32 | (long) kIP & 0xFFFFFFFFL;
    }

    public boolean isTcp() {
        return kIsTcp;
    }

    public long bytesRead() {
        return mBytesRead;
    }

    public long bytesWrite() {
        return mBytesWrite;
    }

    public int pktsRecv() {
        return mPktsRecv;
    }

    public int pktsSend() {
        return mPktsSend.get();
    }

    @Override
    public void onConnected() {
        handleConnectedEvent();
    }

    /**
     * 出错时在looper线程中通知连接断开
     */
    @Override
    public void onError() {
        // Delay 0 runs the disconnect callback as a looper task rather than inside onError itself.
        mLooper.addTask(new TimerTask(0) {
            @Override
            public void onTimeout() {
                Log.e(TAG, "[medialink]on error!!!, notify disconnect:" + kInfo);
                mConnListener.onDisconnected(MediaLink.this);
            }
        });
    }

    @Override
    public void onData(ByteBuffer bb) {
        // Any incoming data counts as proof of life for the ping counter.
        mPingCount.set(0);

        if (kIsTcp) {
            // TCP counts only bytes; UDP also counts packets.
            mBytesRead += bb.limit() + TCP_IP_HEADER_LENGTH;
        } else {
            mBytesRead += bb.limit() + UDP_IP_HEADER_LENGTH;
            mPktsRecv++;
        }

        int uri = IProtoHelper.peekUri(bb);
        boolean iscompact = IProtoHelper.peekCompactHeader(bb);
        // For compact headers the URI from peekUri is replaced by the mapped compact URI.
        if(iscompact){
            uri = handleCompactUri(bb);
            if(uri == -1){
                Log.e(TAG, "[medialink]drop compact header packet with unknown uri=" + IProtoHelper.peekCompactUri(bb));
                return;
            }
        }

        ILinkDataHandler preHandler;
        // 中转包按内层uri分发
        if (uri == 3584514) {
            // Absolute getInt leaves the buffer position untouched for the handler; the inner URI
            // is read at byte offset 26.
            int inneruri = bb.getInt(26);
            preHandler = mPreDataHandlers.get(inneruri);
        } else {
            preHandler = mPreDataHandlers.get(uri);
        }
        // The registered handler goes first, then the extra handler; with neither, the packet is
        // dropped.
        if (preHandler != null) {
            preHandler.onLinkData(uri, bb, this);
        } else if (mExtDataHandler != null) {
            mExtDataHandler.onLinkData(uri, bb, this);
        }
    }

    @Override
    public void onRelayedData(int uri, ByteBuffer data) {
        // Relayed data skips the per-URI handlers and goes only to the extra handler.
        if (mExtDataHandler != null) {
            mExtDataHandler.onLinkData(uri, data, this);
        }
    }

    /**
     * 解析压缩头uri
     */
    private int handleCompactUri(ByteBuffer b){
        int result = -1;
        // Compact URI 4 is accepted only when the SDK config enables its compressed header, and 2
        // always; anything else yields -1 and onData drops the packet.
        if(IProtoHelper.peekCompactUri(b) == 4){
            if(SdkConfig.instance().isChatQVoiceExHeaderZip()){
                result = 4;
            }
        }else if(IProtoHelper.peekCompactUri(b) == 2){

            result = 2;

        }

        return result;
    }

    protected void regUriHandler(int uri, ILinkDataHandler h) {
        // Registering the same URI again replaces the earlier handler.
        mPreDataHandlers.put(uri, h);
    }

    public void setExtraDataHandler(ILinkDataHandler h) {
        mExtDataHandler = h;
    }

    public void setLastRttListener(ILastRttListener listener) {
        mLastRttListener = listener;
    }

    public boolean send(ByteBuffer data) {
        // Counters grow even when sendData reports failure, so they track attempts.
        boolean ret = mChannel.sendData(data);
        if (kIsTcp) {
            mBytesWrite += data.limit() + TCP_IP_HEADER_LENGTH;
        } else {
            mBytesWrite += data.limit() + UDP_IP_HEADER_LENGTH;
            mPktsSend.incrementAndGet();
        }
        return ret;
    }
    
    public abstract void getP2pRttStat(P2pPing3Stat.P2pRttResult result);

    /**
     * link连接建立成功以后的操作，这个函数仅仅是通知子类，父类已经完成了必要的处理
     */
    public abstract void handleConnectedEvent();

    /**
     * 关闭连接链路
     */
    public abstract void handleCloseEvent();

    /**
     * login操作
     */
    public abstract void login();

    /**
     * logout操作
     * @param clearUserData 是否需要清理user数据，释放link占用的系统资源
     */
    public abstract void logout(boolean clearUserData);

    /**
     * login是否成功
     * @return 是否login成功
     */
    public abstract boolean isLogined();

    public abstract int getRTTRS();

    public abstract int getLatestRttMS();

    public abstract int getRttMS();

    public abstract void startSlave();

    public abstract void checkConnection();

    /**
     * One checker per link, created with the link and never replaced.
     */
    public LinkQualityChecker getLinkQualityChecker(){
		return mLinkQualityChecker;
	}
}
