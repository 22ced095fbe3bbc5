/*
 * Each constant holds one shared value with a default, plus weak references to the YDataManager
 * instances that observe it. setValue stores the new value, then calls the listener of each live
 * manager with the new and old values, skipping the manager that made the change. Managers that
 * have been garbage-collected are pruned after the pass. getValue returns the stored object
 * itself.
 */
package com.duowan.pad.base.communication;

import android.util.Pair;

import com.duowan.ark.util.L;
import com.duowan.pad.homepage.ChannelInfo;
import com.duowan.pad.homepage.tab.ChannelTab;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public enum YData {
	
	TopTabs(new ArrayList<ChannelTab>()),
    CurrentTopTab(new ChannelTab()),
    Balance(0.0),
    Lives(new Pair<String, ArrayList<ChannelInfo>>("", new ArrayList<ChannelInfo>())),
	AttentProgramResult(new ChannelInfo.AttentProgramResultData()),
	;

	
    Object mValue;
    /**
     * CopyOnWriteArrayList lets a listener register new managers while a notification runs; the
     * loop keeps iterating the snapshot taken when it began. The weak references keep a manager
     * listed only while something else holds it strongly.
     */
    CopyOnWriteArrayList<WeakReference<YDataManager<?>>> mManagers = new CopyOnWriteArrayList<WeakReference<YDataManager<?>>>();
    
    YData(Object defaultValue) {
        mValue = defaultValue;
    }
    
    void setValue(Object value) {
        setValue(value, null);
    }
    
    /**
     * operator is the manager to skip, and null notifies all of them. The value is stored before
     * any listener runs, so getValue inside a listener already sees it. A listener exception is
     * logged, and the loop goes on to the rest.
     */
    void setValue(Object value, YDataManager<?> operator) {

    	Object oldValue = mValue;
        mValue = value;

        ArrayList<WeakReference<YDataManager<?>>> nullManagers = new ArrayList<WeakReference<YDataManager<?>>>();
        
        for (WeakReference<YDataManager<?>> wr : mManagers) {
            YDataManager<?> manager = wr.get();
            if (manager == null) {
                nullManagers.add(wr);
                continue;
            }
            if (manager == operator)
                continue;
            YDataManager.onValueSetListener listener = manager.mListener;
            
            if (listener != null) {
                try {
                    listener.onValueSet(this, value, oldValue);
                }
                catch (Exception e) {
                    L.error(this, "onValueSetListener exception : %s", e);
                }
            }
        }
        // Removal waits until after the loop and matches by reference, since WeakReference keeps
        // Object's equals.
        for (WeakReference<YDataManager<?>> wr : nullManagers)
            mManagers.remove(wr);
    }
    
    public Object getValue() {
        return mValue;
    }
    
    void addManager(YDataManager<?> manager) {
        mManagers.add(new WeakReference<YDataManager<?>>(manager));
    }
    
    
}
