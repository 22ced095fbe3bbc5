/*
 * Each constant is an event channel with declared argument types and its own listener table, keyed
 * by increasing int ids. send copies the table under mLock, then calls each listener from the
 * copy, so listeners added or removed during a delivery do not change that delivery. The declared
 * types are used by YSignalManager to find reflective handler methods; send does not check args
 * against them.
 */
package com.duowan.pad.base.communication;

import android.util.SparseArray;

import com.duowan.sdk.im.ImModule;

import java.util.List;

public enum YSignal {
	
	ClickNavigationBar(Integer.class),
	PayProductsGot,
	OpenWeb(String.class),
	LikeRecord(Boolean.class, String.class, Boolean.class),
	SendSubtitle(String.class, Boolean.class),
	RecordLikeCount(Integer.class, Integer.class, String.class),
	IsJudgedRecord(Boolean.class, String.class),
	Subtitle(Integer.class, List.class, String.class),
	IncreasePlayTimes(Boolean.class, String.class),
	CurrentContact(Boolean.class, ImModule.ImContact.class),
	UpdateImContact(Long.class),
	ChangeChatBg(Integer.class),
	UpdateInformBrowser,
	EnterChat(Long.class, Long.class),
	QuitChannel,
    SwitchMic,
    CloseMic;
	private Class<?>[] mParameterTypes;
	
	/**
	 * Ids only grow, so append keeps the keys ascending and listeners are called in registration
	 * order.
	 */
	private SparseArray<YSignalManager.onSignalListener> mListeners = new SparseArray<YSignalManager.onSignalListener>();
    private Object mLock = new Object();
    /**
     * Last id handed out; the first listener gets 1, and ids are never reused after removal.
     */
    private int key = 0;
	
	YSignal(Class<?>... parameterTypes) {
        mParameterTypes = parameterTypes;
    }
	
	Class<?>[] getParameterTypes() {
        return mParameterTypes;
    }
	
	/**
	 * The whole delivery holds this constant's monitor, so the delivering thread can still add or
	 * remove listeners (reentrant), while other threads wait until it finishes.
	 */
	synchronized void send(Object... args) {
        
        SparseArray<YSignalManager.onSignalListener> copyListeners = new SparseArray<YSignalManager.onSignalListener>();
        synchronized (mLock) {
            for (int i = 0, size = mListeners.size(); i < size; i++) {
                int key = mListeners.keyAt(i);
                copyListeners.append(key, mListeners.get(key));
            }
        }

        for (int i = 0, size = copyListeners.size(); i < size; i++) {
            int key = copyListeners.keyAt(i);
            YSignalManager.onSignalListener listener = copyListeners.get(key);
            // An exception thrown by a listener leaves send, and the listeners after it are not
            // called.
            listener.onSignalReceive(this, args);
        }
    }

    /**
     * Returns the new id, which removeListener(int) takes to undo this registration.
     */
    synchronized int addListener(YSignalManager.onSignalListener listener) {
        synchronized (mLock) {
            this.key++;
            mListeners.append(this.key, listener);
            return this.key;
        }
    }
    
    /**
     * Removing an id that is absent does nothing.
     */
    synchronized void removeListener(int key) {
        synchronized (mLock) {
            mListeners.remove(key);
        }
    }
    
    /**
     * indexOfValue compares by reference, so only this exact listener instance matches.
     */
    synchronized void removeListener(YSignalManager.onSignalListener listener) {
        synchronized (mLock) {
            int index = mListeners.indexOfValue(listener);
            mListeners.removeAt(index);
        }
    }
}
