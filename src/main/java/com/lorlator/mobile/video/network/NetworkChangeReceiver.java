/*
 * Listens for connectivity broadcasts and passes the availability state to registered listeners.
 * When a broadcast reports connectivity, the timeout constants are reset first, and then every
 * listener still reachable gets onNetworkStateChanged. Listeners are held through weak references,
 * so registering one does not keep it alive. The list is guarded by its own monitor.
 */
package com.lorlator.mobile.video.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorlator.mobile.conn.TimeoutConstants;
import com.lorlator.mobile.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver{
	private static final String TAG = "yy-audio";
	private List<WeakReference<INetworkStateListener>> mListeners = new ArrayList<WeakReference<INetworkStateListener>>();

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra defaults to false, so a broadcast without it counts as the network being
		// available.
		boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if(!noConnectivity){
			Log.i(TAG,"reset timeout values when network changes.");
			TimeoutConstants.reset(context);
		}
		notifyChanged(noConnectivity?false:true);
	}
	
	public void release(){
		if(mListeners!=null){
			synchronized (mListeners) {
				for(WeakReference<INetworkStateListener> listenerRef:mListeners){
					// Clearing each reference before emptying the list means no listener is
					// reachable through this receiver afterwards.
					listenerRef.clear();
				}
				mListeners.clear();
			}
		}
	}
	
	public void addNetworkStateListener(INetworkStateListener listener){
		synchronized (mListeners) {
			if(listener==null || mListeners==null){
				return;
			}
			// Matching uses equals on the live referent, so a listener already registered is not
			// added twice; cleared references never match.
			for(WeakReference<INetworkStateListener> listenerRef:mListeners){
				if(listener.equals(listenerRef.get())){
					return;
				}
			}
			WeakReference<INetworkStateListener> listenerRef = new WeakReference<INetworkStateListener>(listener);
			mListeners.add(listenerRef);
		}
	}
	
	public void removeNetworkStateListener(INetworkStateListener listener){
		synchronized (mListeners) {
			if(listener==null || mListeners==null){
				return;
			}
	
			for(WeakReference<INetworkStateListener> listenerRef:mListeners){
				if(listener.equals(listenerRef.get())){
					// Returning right after removing the item means the loop never continues over
					// the list it has just changed.
					mListeners.remove(listenerRef);
					listenerRef.clear();
					return;
				}
			}
		}
	}

	private void notifyChanged(final boolean available) {
		final String debugTag = "[network-change-receiver]";
		Log.w(TAG,debugTag+"set notifyChanged available="+available);
		synchronized (mListeners) {
			// Cleared references are skipped but not pruned. Callbacks run while the lock is held,
			// so a listener that adds or removes itself from another thread waits until
			// notification ends.
			for(WeakReference<INetworkStateListener> listenerRef:mListeners){
				INetworkStateListener listener = listenerRef.get();
				if(listener!=null){
					listener.onNetworkStateChanged(available);
				}
			}
		}
	}
}
