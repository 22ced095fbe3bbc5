/*
 * Runs UDP hole punching between two peers and then carries their traffic. startPunch opens a raw
 * UDP link and a repeating timer that executes every valid command in a shared set. A
 * punch-request forward from the server link (onData) supplies the peer's addresses and adds punch
 * commands; packets arriving on the UDP link are dispatched by uri in onRecv. The first try-punch
 * ack fixes the peer address and starts keep-alives, and a can-use-link exchange decides whether
 * p2p mode starts. Results go to the listener; stopPunch resets the state so a new session can
 * start.
 */
package com.lorlator.mobile.conn.p2p;

import android.text.TextUtils;

import com.lorlator.mobile.audio.net.IRttProvider;
import com.lorlator.mobile.conn.ILinkDataHandler;
import com.lorlator.mobile.conn.LinkQualityChecker;
import com.lorlator.mobile.media.utils.Utils;
import com.lorlator.mobile.util.Log;
import com.lorlator.mobile.video.network.NetworkLooper;
import com.lorlator.mobile.video.network.RawUDPLink;
import com.lorlator.mobile.video.network.TimerTask;
import com.lorlator.mobile.video.p2p.PCanUseP2pLink;
import com.lorlator.mobile.video.p2p.PCanUseP2pLinkAck;
import com.lorlator.mobile.video.p2p.PP2pPunchReqForward;
import com.lorlator.mobile.video.p2p.PTryPunch;
import com.lorlator.mobile.video.p2p.PTryPunchAck;
import com.lorlator.mobile.video.protocol.IProtoHelper;
import com.lorlator.mobile.video.protocol.ProtoHeaders;
import com.lorlator.mobile.video.protocol.UriDataHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Iterator;

public class P2pPuncher implements RawUDPLink.IRawLinkHandler, UriDataHandler
{
    private static final String TAG = "yy-p2p";
    public static final boolean ENABLE_ONLY_IN_INTRANET = true;
    /**
     * Added to every payload length so byte counters include the 20-byte IPv4 and 8-byte UDP
     * headers: a 100-byte payload counts as 128.
     */
    private static final int UDP_IP_HEADER_LENGTH = 28;
    /**
     * Delay passed to each TimerTask between runs of the punch commands.
     */
    private static final int PUNCH_TIMER_INTERV = 1000;
    private NetworkLooper mLooper;
    private IPunchListener mPunchListener;
    /**
     * Guards startPunch against a second start; only stopPunch clears it.
     */
    private volatile boolean mIsStarted;
    private int mUid;
    private int mPeerUid;
    private int mSid;
    /**
     * Stored as a short, so ports above 32767 read back negative and need masking with 0xFFFF.
     */
    private short mLocalUdpPort;
    private SocketAddress mMediaAddr;
    /**
     * Null until the first try-punch ack; also required by exchangeP2pLinkInfo and reset by
     * stopPunch.
     */
    private SocketAddress mPeerAddr;
    private RawUDPLink mPunchLink;
    private IPunchCommand mRequestPunchCmd;
    private IPunchCommand mPunchLocalCmd;
    private IPunchCommand mPunchPublicCmd;
    /**
     * Non-null means a punch-back is already running, which keeps onTryPunch from adding a second
     * one.
     */
    private IPunchCommand mPunchBackCmd;
    private HeartBeatCmd2 mHeartBeatCmd2;
    private TimerTask mTimerTask;
    /**
     * Being a set, adding a command that is already present keeps a single entry, so the request
     * command runs once even if added twice.
     */
    private HashSet<IPunchCommand> mTimerCommands;
    private ByteBuffer mSendBuf;
    private boolean mIsPunchStarted = false;
    private boolean mIsTryPunchRecv = false;
    private boolean mIsTryPunchAckRecv = false;
    private boolean mIsP2pModeStarted = false;
    private int mPktsRecv = 0;
    private int mPktsSend = 0;
    private long mBytesRead = 0;
    private long mBytesWrite = 0;
    private LinkQualityChecker mLinkQualityChecker;
    private ILinkDataHandler mExtDataHandler;
    private IRttProvider mRttMsProvider;
    private ByteBuffer mP2pLinkInfoBuffer = null;
    
    public P2pPuncher(NetworkLooper looper, int uid, int sid, IPunchListener listener) {
        mLooper = looper;
        mUid = uid;
        mSid = sid;
        mPunchListener = listener;
        mIsStarted = false;

        // Shared by the acks this class builds; each use clears it first.
        mSendBuf = ByteBuffer.allocate(8192 + 2048 + 10);
        mTimerCommands = new HashSet<IPunchCommand>();
        
        mLinkQualityChecker = new LinkQualityChecker();
    }

    public boolean isTryPunchRecv() {
        return mIsTryPunchRecv;
    }

    public boolean isTryPunchAckRecv() {
        return mIsTryPunchAckRecv;
    }

    public boolean isP2pModeStarted() {
        return mIsP2pModeStarted;
    }

    public void setPeerP2pModeStarted(boolean isPeerP2pModeStarted) {
    	// Sets the mode flag alone: the link is not connected to the peer and the listener is not
    	// told, unlike punchSucceed.
    	mIsP2pModeStarted = isPeerP2pModeStarted;
    }
    
    public int uid() {
        return mUid;
    }

    public int peerUid() {
        return mPeerUid;
    }

    public int sid() {
        return mSid;
    }

    public short localPort() {
        return mLocalUdpPort;
    }

    public SocketAddress mediaSvrAddr() {
        return mMediaAddr;
    }
    
    public SocketAddress peerAddr() {
        return mPeerAddr;
    }
    
    public LinkQualityChecker getQualityChecker() {
        return mLinkQualityChecker;
    }

    /*
     * start punching the hole:
     * open the local UDP link, schedule the periodic timer task which runs
     * the punch commands and, for the caller, request a punch.
     */
    public void startPunch(SocketAddress msAddr, boolean isCaller) {
        if (mIsStarted) {
            Log.w(TAG, "[p2p]puncher already started.");
            return;
        }

        Log.w(TAG, "[p2p]puncher start.");
        
        mMediaAddr = msAddr;
        mPunchLink = new RawUDPLink(mLooper, this);
        mPunchLink.open();
        // Read after open, since the local port is only known once the link is bound.
        mLocalUdpPort = (short)mPunchLink.localAddress().getPort();
        mIsStarted = true;
        // Drops commands left from an earlier session before the new timer starts running the set.
        mTimerCommands.clear();
        scheduleTimerTasks();

        // Created for every start but only run once requestPunch adds it, at once for the caller
        // and on the server's forward otherwise.
        mRequestPunchCmd = new RequestPunchCmd();
        
        if (isCaller) {
            requestPunch();
        }
        
        // Called only after the link is open and the timer scheduled.
        mPunchListener.onPunchStarted(this);
    }
    
    /**
     * stop the punch process immediately.
     */
    public void stopPunch() {
        // Commands are marked invalid rather than removed; the timer loop drops invalid entries
        // and startPunch clears the set.
        mIsStarted = false;
        if (mRequestPunchCmd != null) {
            mRequestPunchCmd.setValid(false);
        }
        if (mPunchPublicCmd != null) {
            mPunchPublicCmd.setValid(false);            
        }
        if (mPunchLocalCmd != null) {
            mPunchLocalCmd.setValid(false);                        
        }
        if (mPunchBackCmd != null) {
            mPunchBackCmd.setValid(false);                                    
            // Nulled so that onTryPunch in a later session can create a new punch-back, which its
            // null check would otherwise block.
            mPunchBackCmd = null;
        }
        if (mHeartBeatCmd2 != null) {
            mHeartBeatCmd2.setValid(false);
        }
        if (mPunchLink != null) {
            mPunchLink.close();
            mPunchLink = null;
            mMediaAddr = null;
        }
        if (mTimerTask != null) {
            // Removing the pending task ends the chain, since each timeout schedules the next one.
            mLooper.removeTask(mTimerTask);            
        }
        
        // Reset so that a new session accepts the server's forward and the first try-punch ack
        // again.
        mIsPunchStarted = false;
        mIsTryPunchRecv = false;
        mIsTryPunchAckRecv = false;
        mIsP2pModeStarted = false;
        mPeerAddr = null;
    }

    /**
     * Tells the peer whether we can use the p2p link; the peer answers with an ack carrying its
     * listener's decision, handled in onPCanUseP2pLinkAck. Does nothing until a peer address is
     * known.
     */
    public void exchangeP2pLinkInfo(boolean canUse) {
    	if (mPeerAddr == null) {
    		Log.e(TAG, "peer addr is not ready yet.");
    		return;
    	}
        PCanUseP2pLink msg = new PCanUseP2pLink();
        msg.uid = mUid;
        msg.setUseP2pLink(canUse);
        Log.i(TAG, "exchangeP2pLinkInfo useP2pLink = " + canUse);
        
        // Allocated once on first use, then cleared and reused for each message.
        if (mP2pLinkInfoBuffer == null) {
        	mP2pLinkInfoBuffer = ByteBuffer.allocate(15);
        	mP2pLinkInfoBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        mP2pLinkInfoBuffer.clear();
        msg.marshal(mP2pLinkInfoBuffer);
        sendData(mP2pLinkInfoBuffer, mPeerAddr);
    }
    
    public boolean isStarted() {
        return mIsStarted;
    }

    //
    // on Data callback by UDP
    //
    @Override
    public void onRecv(ByteBuffer data, SocketAddress source)
    {
        // Every packet is counted, including ones later ignored or unknown.
        mPktsRecv++;
        mBytesRead += data.limit() + UDP_IP_HEADER_LENGTH;
        
        // Packets with a compact header skip the uri switch and all go to the external handler.
        if (!ProtoHeaders.peekCompactHeader(data)) {
            int p2pUri = ProtoHeaders.peekUri(data);
            switch (p2pUri) {
                case 5377026: // try punch
                    onTryPunch(data, source);
                    break;
                case 5377282: // try punch ack
                    onTryPunchAck(data, source);
                    break;
                case 5378562: // can use p2p link
                    onPCanUseP2pLink(data, source);
                    break;
                case 5378818: // can use p2p link ack
                    onPCanUseP2pLinkAck(data, source);
                    break;
                case 5378050: // keep alive
                    // Keep-alives that arrive before a try-punch ack has created the heartbeat
                    // command are dropped.
                    if (mHeartBeatCmd2 != null)               
                        mHeartBeatCmd2.onHeartBeat(this, data, source);
                    break;
                case 5378306: // keep alive ack
                    if (mHeartBeatCmd2 != null)
                        mHeartBeatCmd2.onHeartBeatAck(this, data, source);
                    break;
                default:
                    // Any uri not handled here is passed on with the raw buffer.
                    if (mExtDataHandler != null) {
                        mExtDataHandler.onLinkData(p2pUri, data, null);
                    } else {
                        Log.e(TAG, "[HolePuncher]unknown p2p msg, uri=" + p2pUri);
                    }
                    break;
            }
        } else {
            int compactUri = IProtoHelper.peekCompactUri(data);
            if (mExtDataHandler != null) {
                mExtDataHandler.onLinkData(compactUri, data, null);
            } else {
                Log.e(TAG, "[HolePuncher]unknown compact p2p msg, uri=" + compactUri);
            }
        }
    }

    @Override
    public void onError() {
        Log.e(TAG, "[p2p-puncher]raw UDP link error, stop punch.");
        stopPunch();
        
        // Reported with inPunch true, the same as a local punch failure.
        mPunchListener.onPunchFailed(this, true);
    }
    
    /**
     * Unlike punchFail, the link and timer keep running; only p2p mode ends and the listener is
     * told with inPunch false.
     */
    public void stopUsingP2pLink() {
        Log.e(TAG, "[p2p]#### stop using p2p link.");
        mIsP2pModeStarted = false;
        mPunchListener.onPunchFailed(this, false);
    }
    
    public void remotePunchFail() {
        Log.e(TAG, "[p2p]#### remote punch failed.");
        // A failure reported by the peer side stops everything but is passed on with inPunch
        // false.
        stopPunch();
        mPunchListener.onPunchFailed(this, false);
    }
    
    /**
     * Reached from commands such as HeartBeatCmd2 when the quality checker rejects the link.
     */
    public void punchFail() {
        Log.e(TAG, "[p2p]#### punch failed.");
        stopPunch();
        mPunchListener.onPunchFailed(this, true);
    }

    /**
     * Needs an open link, so it must run between startPunch and stopPunch. Connecting to the peer
     * lets sendData without an address reach it.
     */
    public void punchSucceed() {
        Log.e(TAG, "[p2p]#### punch succeed, peer addr:" + mPeerAddr);
        mIsP2pModeStarted = true;
        if (!mPunchLink.isConnected()) {
            mPunchLink.connect(mPeerAddr);
        }
        mPunchListener.onPunchSucceed(this);
    }

    /**
     * Packets and bytes are counted before the send, so a failed send still counts; with no link
     * nothing is counted and false is returned.
     */
    public boolean sendData(ByteBuffer data, SocketAddress targetAddr)
    {
        boolean sended = false;
        if (mPunchLink != null) {
            mPktsSend++;
            mBytesWrite += data.limit() + UDP_IP_HEADER_LENGTH;
            sended = mPunchLink.sendData(data, targetAddr);
        }
        return sended;
    }
    
    /**
     * Sends only over a link already connected by punchSucceed; otherwise returns false.
     */
    public boolean sendData(ByteBuffer data) {
        boolean sended = false;
        if (mPunchLink != null && mPunchLink.isConnected()) {
            mPktsSend++;
            mBytesWrite += data.limit() + UDP_IP_HEADER_LENGTH;
            sended = mPunchLink.sendData(data);
        }
        return sended;
    }

    /**
     * Each timeout builds and queues a new task, so mTimerTask always refers to the pending one
     * that stopPunch removes.
     */
    private void scheduleTimerTasks() {
        // run the valid punch commands, drop the invalid ones and reschedule
        mTimerTask = new TimerTask(PUNCH_TIMER_INTERV) {
            @Override
            public void onTimeout() {
                Iterator<IPunchCommand> i = mTimerCommands.iterator();
                while (i.hasNext()) {
                    IPunchCommand cmd = i.next();
                    if (cmd.isValid()) {
                        cmd.execute(P2pPuncher.this);
                    } else {
                        // Removing through the iterator is the only way to drop entries
                        // mid-iteration without a ConcurrentModificationException.
                        i.remove();
                    }
                }
                scheduleTimerTasks();
            }
        };
        mLooper.addTask(mTimerTask);
    }

    /**
     * Compares host address text and port; any address that is not an InetSocketAddress makes the
     * result false.
     */
    private boolean isSameInetAddress(SocketAddress lhs, SocketAddress rhs) {
        if(lhs instanceof InetSocketAddress && rhs instanceof InetSocketAddress){
            InetSocketAddress addrLhs = (InetSocketAddress)lhs;
            InetSocketAddress addrRhs = (InetSocketAddress)rhs;
            if (TextUtils.equals(addrLhs.getAddress().getHostAddress(), addrRhs.getAddress().getHostAddress())
                && addrLhs.getPort() == addrRhs.getPort()) {
                return true;
            }
        }
        
        return false;
    }

    private void onTryPunch(ByteBuffer data, SocketAddress srcAddr)
    {
        PTryPunch punch = PTryPunch.unmarshal(data);

        mIsTryPunchRecv = true;
        // Recorded before the source check, so a try-punch from an ignored second address still
        // updates the peer uid.
        mPeerUid = punch.uid;

        // While no peer address is fixed, try-punches from any source are acked.
        if (mPeerAddr != null && !isSameInetAddress(srcAddr, mPeerAddr)) {
            Log.e(TAG, "[p2p]ignore TryPunch msg from second hole:" + srcAddr
                + ",cur peer=" + mPeerAddr);
            return;
        }

        PTryPunchAck ack = new PTryPunchAck();
        ack.peerUid = mUid;
        ack.uid = punch.uid;
        ack.seq = punch.seq;
        mSendBuf.clear();
        ack.marshal(mSendBuf);
        sendData(mSendBuf, srcAddr);

        // If the peer's punch reached us before any ack of ours, we start punching back to that
        // source; this happens once per session.
        if (!mIsTryPunchAckRecv && mPunchBackCmd == null)
        {
            mPunchBackCmd = new TryPunchCmd(srcAddr);
            mTimerCommands.add(mPunchBackCmd);
        }
    }

    private void onTryPunchAck(ByteBuffer data, SocketAddress srcAddr)
    {
        // The first ack wins: it fixes the peer address and starts keep-alives with HeartBeatCmd2.
        if (mPeerAddr == null) {
            Log.i(TAG, "[p2p]on punch connected, connected peer:" + srcAddr);
            mPeerAddr = srcAddr;
            mIsTryPunchAckRecv = true;
            mHeartBeatCmd2 = new HeartBeatCmd2(srcAddr, mRttMsProvider);
            mTimerCommands.add(mHeartBeatCmd2);
        } else if (!srcAddr.equals(mPeerAddr)) {
            Log.w(TAG, "[p2p]on punch connected, ignore other peer:" + srcAddr);
        }
    }
    
    private void onPCanUseP2pLink(ByteBuffer data, SocketAddress srcAddr) {
        PCanUseP2pLink msg = new PCanUseP2pLink();
        msg.unmarshall(data);
        Log.i(TAG, "onPCanUseP2pLink useP2pLink = " + msg.canUseP2pLink());
         
        // A positive offer is always answered, with the listener's own decision; a negative one
        // only ends p2p mode if it had started.
        if (msg.canUseP2pLink()) {
            boolean useP2pLink = mPunchListener.onUseP2pLink(this);
            PCanUseP2pLinkAck ack = new PCanUseP2pLinkAck();
            ack.uid = mUid;
            ack.setUseP2pLink(useP2pLink);
            mSendBuf.clear();
            ack.marshal(mSendBuf);
            sendData(mSendBuf, srcAddr);
        } else if (mIsP2pModeStarted) {
        	stopUsingP2pLink();
        }
    }
    
    private void onPCanUseP2pLinkAck(ByteBuffer data, SocketAddress srcAddr) {
    	PCanUseP2pLinkAck ack = new PCanUseP2pLinkAck();
    	ack.unmarshall(data);
    	Log.i(TAG, "onPCanUseP2pLinkAck useP2pLink = " + ack.canUseP2pLink());
    	if (ack.canUseP2pLink()) {
    		// Succeeds once, when the peer agrees and p2p mode is not yet on; a refusal ends a
    		// running p2p mode.
    		if (!mIsP2pModeStarted) {
    			punchSucceed();
    		}
    	} else if (mIsP2pModeStarted) {
    		stopUsingP2pLink();
    	}
    }

    //
    // on Data callback from the server link
    //
    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead)
    {
        switch(uri) {
        case 5376770: // punch request forward
            PP2pPunchReqForward msg = PP2pPunchReqForward.unmarshal(data);
            // Handled once per session; stopPunch clears the flag so a later session accepts a new
            // forward.
            if (!mIsPunchStarted) {
                SocketAddress localAddr = new InetSocketAddress(Utils
                    .getIpString(msg.local_ip), msg.local_port & 0xFFFF);
                SocketAddress publicAddr = new InetSocketAddress(Utils
                    .getIpString(msg.public_ip), msg.public_port & 0xFFFF);
                Log.i(TAG, "[p2p]recv punch request forward:" + localAddr.toString()
                    + "," + publicAddr.toString());
                mPunchLocalCmd = new TryPunchCmd(localAddr);
                mPunchPublicCmd = new TryPunchCmd(publicAddr);
                mTimerCommands.add(mPunchLocalCmd);
                // On the caller side the request command is already in the set, so this adds
                // nothing new.
                requestPunch();
                mIsPunchStarted = true;
            }
            break;
            
        default:
            break;
        }
    }

    private void requestPunch()
    {
        // Relies on startPunch having created mRequestPunchCmd.
        mTimerCommands.add(mRequestPunchCmd);
    }

    public void setExtraDataHandler(ILinkDataHandler h) {
        mExtDataHandler = h;
    }
    
    /**
     * Should be set before the first try-punch ack, when its value is handed to the heartbeat
     * command.
     */
    public void setRttProvider(IRttProvider provider) {
        mRttMsProvider = provider;
    }
    
    /**
     * The traffic counters run from construction and are not reset by stopPunch.
     */
    public int pktsRecv() {
        return mPktsRecv;
    }
    
    public int pktsSend() {
        return mPktsSend;
    }
    
    public long bytesRead() {
        return mBytesRead;
    }
    
    public long bytesWrite() {
        return mBytesWrite;
    }
    
    public int latestRTT() {
        // Reports 0 outside p2p mode, and -1 before the heartbeat has measured an ack.
        return (mIsP2pModeStarted && mHeartBeatCmd2 != null)?
                mHeartBeatCmd2.latestRTT() : 0;
    }
}
