/*
 * Wraps a Connector with a reader, a writer, a parse queue and network monitoring, and reports
 * connects, breaks, disconnects and network recovery to an EventListener. connect opens the socket
 * through the Connector, then starts the reader, which feeds mQueue, and the writer. A break,
 * whether from a network change or from a call to the public onBroken, stops both workers, clears
 * the online flag and closes the socket. The online flag is set from outside and only counts while
 * a socket is connected.
 */
package com.duowan.mobile.connection;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.duowan.mobile.connection.socket.ISocket;
import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.protocol.IProtoParser;
import com.duowan.mobile.protocol.ProtoParsers;
import com.duowan.mobile.utils.NetworkMonitor;
import com.duowan.mobile.utils.YLog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class DataChannel implements NetworkMonitor.OnNetworkChange {
    private static final int NO_TYPE = -1;
    private final ProtoStats mProtoStats = new ProtoStats();
    private final YYTrafficStats mTrafficStats = new YYTrafficStats();
    private final ProtoParseQueue mQueue;
    private final ProtoReader mReader = new ProtoReader();
    private final ProtoWriter mWriter = new ProtoWriter();
    private final EventListener mListener;
    /**
     * Set by setOnline and cleared whenever closeSocket runs.
     */
    private AtomicBoolean mOnline = new AtomicBoolean();
    private AtomicBoolean mRegisterNetMonitor = new AtomicBoolean();
    /**
     * The last reported network type. It holds NO_TYPE until the first report, so the first report
     * never counts as a change.
     */
    private AtomicInteger mNetType = new AtomicInteger(NO_TYPE);
    final Connector mConnector;

    /**
     * The queue receives this channel and the shared stats objects, and the processor is given a
     * reference back to this channel.
     */
    public DataChannel(EventListener listener, Connector conn, ProtoProcessor processor) {
        mConnector = conn;
        mListener = listener;
        mQueue = new ProtoParseQueue(this, processor, new ProtoParsers());
        mQueue.setStatsUtils(mProtoStats, mTrafficStats);
        processor.setDataChannel(this);
    }

    public ProtoStats getProtoStats() {
        return mProtoStats;
    }

    public YYTrafficStats getTrafficStats() {
        return mTrafficStats;
    }

    public void addProtoParser(IProtoParser parser) {
        mQueue.getParses().addProtoParser(parser);
    }

    public void removeProtoParser(IProtoParser parser) {
        mQueue.getParses().removeProtoParser(parser);
    }

    public void clearParsers() {
        mQueue.getParses().reset();
    }

    public boolean writeProto(byte[] data) {
        return mWriter.write(data);
    }

    public boolean writeProto(byte[] data, String errorMsg) {
        return mWriter.write(data, errorMsg);
    }

    public byte[] readOneProto() throws Exception {
        ISocket socket = mConnector.getSocket();
        return socket != null ? socket.readOneProto() : null;
    }

    public void setOnline(boolean onLine) {
        mOnline.set(onLine);
    }

    public boolean isOnline() {
        return isConnected() && mOnline.get();
    }

    public long getHeartBeatInterval() {
        return mConnector.getHeartBeatInterval();
    }

    public boolean isConnected() {
        return mConnector.isConnected();
    }

    public boolean isConnecting() {
        return mConnector.isConnecting();
    }

    public InetSocketAddress getRemoteAddress() {
        ISocket socket = mConnector.getSocket();
        // Returns an address with an empty host and port 0, rather than null, when there is no
        // socket.
        return socket != null ? socket.getRemoteAddress() : new InetSocketAddress("", 0);
    }

    /**
     * synchronized so only one connect runs per channel. A channel that is already connected
     * returns true without notifying the listener. On success, the queue's maximum proto interval
     * is set from the heartbeat interval that the key exchange produced.
     */
    public synchronized boolean connect() {
        boolean ret = false;
        if (isConnected()) {
            ret = true;
        } else {
            registerNetworkMonitor();
            ret = mConnector.connect();
            if (ret) {
                mQueue.setProtoMaxIntervalSecs(mConnector.getHeartBeatInterval());
                mReader.start(this, mQueue);
                mWriter.start(this);
            } else {
                YLog.warn("login", "Connect fail, stop reader and writer");
                // Stops any reader and writer left from an earlier session, since no socket is
                // available to them.
                mReader.stop();
                mWriter.stop();
            }

            if (mListener != null) {
                mListener.onConnect(ret);
            }
        }

        return ret;
    }

    boolean writeToSocket(byte[] data) {
        ISocket socket = mConnector.getSocket();
        // Returns false instead of failing when no socket exists.
        return socket != null ? socket.write(data) : false;
    }

    public void disconnect() {
        closeSocket();

        if (mListener != null) {
            mListener.onDisconnect();
        }
    }

    public void close() {
        disconnect();
        // Unlike disconnect, also removes network monitoring and stops the parse queue.
        unregisterNetworkMonitor();
        mQueue.stop();
    }

    private boolean closeSocket() {
        YLog.debug("login", "DataChannel.closeSocket, %s", YLog.stackTrace());
        mReader.stop();
        mWriter.stop();
        // getAndSet reports whether the channel was online, so onBroken notifies the listener only
        // once per online session, even if several breaks arrive.
        boolean old = mOnline.getAndSet(false);
        mConnector.closeSocket();
        return old;
    }

    public void onBroken() {
        boolean prevOnline = closeSocket();
        if (prevOnline && mListener != null) {
            mListener.onBroken();
        }
    }

    public interface EventListener {
        void onConnect(boolean result);

        void onBroken();

        void onDisconnect();

        void onNetworkConnected();
    }

    @Override
    public void onDisconnected(int oldNetType) {
        YLog.debug("login", "DataChannel.onDisconnected, type = %d, data channel broken", oldNetType);
        onBroken();
    }

    @Override
    public void onConnected(int newNetType) {
        updateNetType(newNetType);

        if (mListener != null) {
            mListener.onNetworkConnected();
        }
    }

    @Override
    public void onConnecting(int newNetType) {
        updateNetType(newNetType);
    }

    private void updateNetType(int netType) {
        int old = mNetType.get();
        // A change from one reported network type to a different one is treated as a broken
        // connection.
        if ((old != NO_TYPE) && (old != netType)) {
            onBroken();
        }
        mNetType.set(netType);
    }

    private void registerNetworkMonitor() {
        // compareAndSet means repeated connect calls register the receiver and the listener only
        // once. unregisterNetworkMonitor undoes this under the same flag.
        if (mRegisterNetMonitor.compareAndSet(false, true)) {
            YLog.debug(this, "DataChannel.registerNetworkMonitor");
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            BasicConfig.instance().context().registerReceiver(NetworkMonitor.instance(), filter);
            NetworkMonitor.instance().addListener(this);
        }
    }

    private void unregisterNetworkMonitor() {
        if (mRegisterNetMonitor.compareAndSet(true, false)) {
            YLog.debug(this, "DataChannel.unregisterNetworkMonitor");
            BasicConfig.instance().context().unregisterReceiver(NetworkMonitor.instance());
            NetworkMonitor.instance().removeListener(this);
        }
    }
}
