/*
 * Holds an ordered queue of user ids together with flags and two counters. Queue operations are
 * synchronized on the instance. Index-based edits ignore out-of-range positions instead of
 * throwing. Helpers that take no uid act on the logged-in user's uid from LoginData.
 */
package com.duowan.mobile.model.channel;

import com.duowan.mobile.utils.FP;
import com.bratevik.login.LoginData;

import java.util.ArrayList;
import java.util.List;

public class MicQ {
    private List<Integer> queue = new ArrayList<Integer>();
    private boolean disabled;
    private boolean muted;
    private int left;
    private int total;
    private int mMutedUid;

    public MicQ() {
        super();
    }

    public MicQ(List<Integer> q) {
        super();
        queue.addAll(q);
    }

    public int myidx() {
        // Returns -1 when the logged-in user is not in the queue.
        return indexOf(LoginData.getInstance().getUid());
    }

    public synchronized int indexOf(int uid) {
        return queue.indexOf(uid);
    }

    public boolean first() {
        return first(LoginData.getInstance().getUid());
    }

    public synchronized boolean first(int uid) {
        // Returns false for an empty queue, and otherwise checks only the head entry.
        return !FP.empty(queue) && queue.get(0) == uid;
    }

    public synchronized MicQ reset() {
        queue.clear();
        mMutedUid = 0;
        total = 0;
        left = 0;
        disabled = false;
        muted = false;
        return this;
    }

    public synchronized int size() {
        return FP.size(queue);
    }

    public synchronized boolean empty() {
        return FP.empty(queue);
    }

    public synchronized MicQ clear() {
        queue.clear();
        return this;
    }

    public synchronized MicQ remove(int uid) {
        // Boxing the uid selects remove(Object), which removes the value; a plain int would remove
        // by position instead.
        queue.remove(Integer.valueOf(uid));
        return this;
    }

    public synchronized MicQ removeAt(int i) {
        if (i >= 0 && i < FP.size(queue))
            queue.remove(i);
        return this;
    }

    public synchronized int get(int i) {
        // Returns 0 for any index outside 0..size()-1.
        return i >= 0 && i < FP.size(queue) ? queue.get(i) : 0;
    }

    public synchronized MicQ add(int uid) {
        queue.add(uid);
        return this;
    }

    public synchronized MicQ insert(int i, int uid) {
        // The bound allows i == size(), which appends at the end.
        if (i >= 0 && i <= FP.size(queue))
            queue.add(i, uid);
        return this;
    }

    public synchronized MicQ move(int uid, boolean isDown) {
        // indexOf and size are synchronized on the same monitor, and Java monitors are reentrant,
        // so these nested calls do not block.
        int i = indexOf(uid);
        if (i != -1)
            FP.swap(queue, i, FP.limit(i + (isDown ? 1 : -1), 0, size() - 1));
        return this;
    }

    public synchronized MicQ shift(int uid, int to) {
        int i = indexOf(uid);
        if (i != -1)
            FP.swap(queue, i, to);
        return this;
    }

    public synchronized MicQ setAt(int i, int uid) {
        if (i >= 0 && i < FP.size(queue))
            queue.set(i, uid);
        return this;
    }

    public synchronized MicQ from(List<Integer> q) {
        // Replaces the whole contents, keeping the order of q.
        queue.clear();
        queue.addAll(q);
        return this;
    }

    public synchronized boolean contains(int uid) {
        return queue.contains(uid);
    }

    public synchronized List<Integer> toList() {
        return FP.toList(queue);
    }

    public boolean disabled() {
        return disabled;
    }

    public MicQ setDisabled(boolean f) {
        disabled = f;
        return this;
    }

    public boolean muted() {
        return muted;
    }

    public MicQ setMuted(boolean m) {
        muted = m;
        return this;
    }

    public MicQ setLeft(int sec) {
        left = sec;
        return this;
    }

    public int left() {
        return left;
    }

    public MicQ setTotal(int t) {
        total = t;
        return this;
    }

    public int total() {
        return total;
    }

    public int mutedUid() {
        return mMutedUid;
    }

    public MicQ setMutedUid(int uid) {
        mMutedUid = uid;
        return this;
    }

}
