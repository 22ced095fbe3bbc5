/*
 * Keeps named boolean switches in one lazily created shared instance; registering and setting both
 * store into the same map, and names never stored read as false.
 */
package com.duowan.ark.httpd;

import com.duowan.ark.util.Utils;

import java.util.HashMap;
import java.util.Set;

public class SwitchManger {
    private static SwitchManger instance = null;
    private HashMap<String,Boolean> stateMap = null;
    private SwitchManger() {
        stateMap = new HashMap<String,Boolean>();
    }
    
    public static SwitchManger instance() {
        if (instance == null) {
            instance = new SwitchManger();
        }
        return instance;
    }
    
    public void registerSwitch(String tag,boolean state) {
        setState(tag, state);
    }
    
    public void unRegisterSwitch(String tag) {
        // Removing a name that was never registered trips the assertion before the remove.
        Utils.dwAssert(stateMap.containsKey(tag));
        stateMap.remove(tag);
    }
    
    public Set<String> keySet() {
        // Returns the map's live key view, so later changes to the switches show through it.
        return stateMap.keySet();
    }
    
    public Boolean state(String tag) {
        // Unknown tags read as FALSE; a tag stored with a null value returns null.
        return stateMap.containsKey(tag) ? stateMap.get(tag) : Boolean.FALSE;
    }
    
    public void setState(String tag, Boolean state) {
        stateMap.put(tag, state);
    }
}
