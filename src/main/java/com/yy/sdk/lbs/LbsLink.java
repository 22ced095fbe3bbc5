/*
 * Manages one TCP connection to an LBS address, trying its ports one at a time until one connects
 * or all have failed. openLink stores the address and ports and starts connect. The channel calls
 * back through onConnected, onError and onData; the first two post their work to Daemon's handler
 * before telling the LbsLinkManager. Received packets go, with their peeked URI, to whichever
 * UriDataHandler has been set.
 */
package com.yy.sdk.lbs;

import com.yy.sdk.network.AbstractChannel;
import com.yy.sdk.network.ILinkHandler;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Vector;

public class LbsLink implements ILinkHandler {

    private AbstractChannel mChannel = null;
    private InetAddress ip = null;
    /**
     * Ports not yet tried. connect takes from the end, so openLink's array is tried last to first:
     * {80, 443} tries 443, then 80.
     */
    private Vector<Short> ports = null;
    private short curPort = 0;
    private short ispType = 0;
    private LbsLinkManager mLinkManager = null;
    /**
     * Set once by closeLink and never cleared; it blocks further connects and suppresses the
     * connected callback.
     */
    private boolean isClosed = false;
    private UriDataHandler mDataHandler;

    public LbsLink(LbsLinkManager mgr) {
        mLinkManager = mgr;
    }

    public void openLink(final InetAddress addr, final short[] ports, final short isp) {
        this.ip = addr;
        this.ports = new Vector<>();
        for (short p : ports) {
            this.ports.add(p);
        }

        this.ispType = isp;

        connect();
    }

    /**
     * A second call only logs, because the channel is closed only the first time.
     */
    public void closeLink() {
        Log.d("lorlator-lbs", "closeLink " + ip.getHostAddress() + ", isClosed = " + isClosed);
        if (!isClosed) {
            isClosed = true;
            if (mChannel != null) {
                mChannel.close();
            }
        }
    }

    /**
     * Returns false while no channel has been created.
     */
    public boolean sendData(final ByteBuffer bb) {
        return (mChannel != null) ? mChannel.sendData(bb) : false;
    }

    public InetAddress getIp() {
        return ip;
    }

    public short getISP() {
        return ispType;
    }

    private boolean connect() {
        boolean result = true;
        if (ports.isEmpty()) {
            Log.w("lorlator-lbs", "no ports available " + ip.getHostAddress());
            result = false;
        } else if (isClosed) {
            Log.w("lorlator-lbs", "cur link is closed " + ip.getHostAddress());
            result = false;
        } else {
            // take the next port to try from the end of the list
            curPort = ports.lastElement();
            ports.remove(ports.size() - 1);
            Log.i("lorlator-lbs", "connect to " + ip.getHostAddress() + ",port " + curPort);
            // The channel is given PExchangeKeyResURI and reports back to this object through the
            // ILinkHandler methods.
            mChannel = AbstractChannel.createTCPChannel(new InetSocketAddress(ip, curPort), null,
                    IProtoHelper.PExchangeKeyResURI, this);
            mChannel.connect();
        }
        return result;
    }

    @Override
    public void onConnected() {
        Log.i("lorlator-lbs", "connected to " + ip.getHostAddress() + ",port " + curPort);
        Daemon.handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isClosed) {
                    // The working port goes back on the list so that a later connect can reuse it.
                    ports.addElement(curPort);
                    mLinkManager.onConnected(LbsLink.this);
                }
            }
        });
    }

    @Override
    public void onError() {
        Log.w("lorlator-lbs", "failed to connect " + ip.getHostAddress() + ",port " + curPort);

        // connect returns false when no ports remain or the link is closed, and that falls through
        // to reporting the error so the manager can move on.
        Daemon.handler().post(new Runnable() {
            @Override
            public void run() {
                if (mLinkManager.isConnected()) {
                    // linking with other lbs address
                    mLinkManager.onError(LbsLink.this);
                } else if (connect() && !isClosed) {
                    // connecting to next port of cur address
                } else {
                    // connecting to next address
                    mLinkManager.onError(LbsLink.this);
                }
            }
        });
    }

    public void setUriDataHandler(UriDataHandler h) {
        mDataHandler = h;
    }

    @Override
    public void onData(ByteBuffer bb) {
        int uri = IProtoHelper.peekUri(bb);
        Log.v("lorlator-lbs", "onData uri=" + uri + ", len=" + bb.limit());

        if (mDataHandler != null) {
            // Always passes true as the third argument, so handlers such as LbsGetLinkd.onData
            // skip the header before unmarshalling.
            mDataHandler.onData(uri, bb, true);
        } else {
            Log.w("lorlator-lbs", "LbsLink.onData UriDataHandler not found for uri=" + uri);
        }
    }
}
