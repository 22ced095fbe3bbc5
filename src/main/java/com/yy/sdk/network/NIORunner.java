/*
 * Callers on any thread queue a channel and its interest ops, then wake the selector. Only the
 * loop thread moves the queue into the selector before each select, since a register call made
 * elsewhere blocks while select holds the selector. Locks nest as this, then mPending, then the
 * key set.
 */
package com.yy.sdk.network;

import com.yy.sdk.util.Log;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The one "yysdk-NetLoop" thread of the SDK's channels. add registers a channel for connect or
 * read events and starts the loop if it is not running; a connect event calls onConnected, and
 * once that reports the connect finished the channel waits for reads; a read event calls onRead.
 * tryStop ends the loop when no open channel is left.
 */
public class NIORunner implements Runnable {
    private static final String TAG = "yysdk-network";
    private static NIORunner sInstance;

    private Selector mSelector;
    private Thread mThread;
    private volatile boolean mRunning;
    /**
     * Each entry is {NIORunnable, Integer ops}; only the loop thread clears it, in register.
     */
    private final List<Object[]> mPending = new ArrayList<Object[]>();

    public static synchronized NIORunner getInstance() {
        if (sInstance == null) {
            sInstance = new NIORunner();
        }
        return sInstance;
    }

    public synchronized void add(NIORunnable r, int op) throws IOException {
        // A null thread means no loop runs, never started or stopped by tryStop; a new selector is
        // opened because the old loop closes its own.
        if (mThread == null) {
            mSelector = Selector.open();
            mRunning = true;
            mThread = new Thread(this, "yysdk-NetLoop");
            mThread.start();
        }
        synchronized (mPending) {
            mPending.add(new Object[] {r, op});
        }
        // Wakes select so the entry is registered on the next pass instead of after the 1000 ms
        // wait.
        mSelector.wakeup();
    }

    /** Stops the loop when every registered channel is closed. */
    public synchronized void tryStop() {
        if (mThread == null) {
            return;
        }
        synchronized (mPending) {
            if (!mPending.isEmpty()) {
                return;
            }
        }
        synchronized (mSelector.keys()) {
            for (SelectionKey key : mSelector.keys()) {
                // A closed channel's key may still sit in keys() until the next select, so the
                // channel's openness decides, not the key's presence.
                if (key.channel().isOpen()) {
                    return;
                }
            }
        }
        // Clearing mThread makes isCurrent false for the old loop, which then exits and closes its
        // selector; a later add starts a fresh thread.
        mRunning = false;
        mSelector.wakeup();
        mThread = null;
    }

    private synchronized boolean isCurrent() {
        return mRunning && mThread == Thread.currentThread();
    }

    private synchronized void register() {
        // Only the loop thread registers, since any other would block on the selector inside
        // select.
        if (mThread != Thread.currentThread()) {
            return;
        }
        synchronized (mPending) {
            for (Object[] p : mPending) {
                NIORunnable r = (NIORunnable) p[0];
                try {
                    r.channel().register(mSelector, (Integer) p[1], r);
                } catch (ClosedChannelException | CancelledKeyException e) {
                    Log.w(TAG, "register closed channel " + r.address());
                }
            }
            mPending.clear();
        }
    }

    @Override
    public void run() {
        // Held locally so this loop closes its own selector even after add has opened a new one.
        Selector selector = mSelector;
        Log.i(TAG, "NIO loop started");
        while (isCurrent()) {
            try {
                register();
                selector.select(1000);
                for (Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext();) {
                    SelectionKey key = i.next();
                    // The selector never empties selectedKeys itself; a key left in would be
                    // handled again next pass.
                    i.remove();
                    NIORunnable r = (NIORunnable) key.attachment();
                    try {
                        if (key.isConnectable()) {
                            // If onConnected returns false, the key stays interested in connect.
                            // isValid skips keys whose channel the callback closed.
                            if (r.onConnected() && key.isValid()) {
                                key.interestOps(SelectionKey.OP_READ);
                            }
                        } else if (key.isReadable()) {
                            r.onRead();
                        }
                    } catch (CancelledKeyException e) {
                        // the channel was closed in its callback
                    }
                }
            } catch (Exception e) {
                // A failed pass is only logged, so the loop keeps serving the other channels.
                Log.e(TAG, "NIO loop exception", e);
            }
        }
        try {
            selector.close();
        } catch (IOException e) {
            Log.w(TAG, "NIO selector close", e);
        }
        Log.i(TAG, "NIO loop stopped");
    }
}
