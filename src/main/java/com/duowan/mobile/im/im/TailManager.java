/*
 * Decides, per forum id and per IM conversation uid, whether an outgoing message should get a
 * tail. It uses a singleton that keeps a call count and a last-call time for each id, in two
 * separate SparseArrays. The first call for an id and every tenth call after it return true, and
 * an idle gap of more than one hour restarts the count.
 */
package com.duowan.mobile.im.im;

import android.util.SparseArray;

public class TailManager {
    
    private static final int ONE_HOUR = 60 * 60 * 1000;
    
    private static final TailManager tailManager = new TailManager();
    private SparseArray<TailInfo> hashMapForum =  new SparseArray<TailManager.TailInfo>();
    private SparseArray<TailInfo> hashMapIMConversation =  new SparseArray<TailManager.TailInfo>();
    
    private TailManager(){
        
    }
    
    public static TailManager getInstance(){
        return tailManager;
    }
    
    public boolean needAddTailForForum(int forumId) {
        boolean needAddTail = true;
        TailInfo tail = (TailInfo)hashMapForum.get(forumId);
        // On the first call for an id, the count is stored as 1 and true is returned directly,
        // without going through needAddTail.
        if(tail == null){
            tail = new TailInfo();
            tail.timeMilis = System.currentTimeMillis();
            tail.times = 1;
            hashMapForum.put(forumId, tail);
        }else{
            needAddTail = needAddTail(tail);
        }
        
        return needAddTail;
    }

    public boolean needAddTailForIMConversation(int uid) {
        boolean needAddTail = true;
        TailInfo tail = (TailInfo)hashMapIMConversation.get(uid);
        if(tail == null){
            tail = new TailInfo();
            tail.timeMilis = System.currentTimeMillis();
            tail.times = 1;
            hashMapIMConversation.put(uid, tail);
        }else{
            needAddTail = needAddTail(tail);
        }
        
        return needAddTail;
    }
    
    public boolean needAddTail(TailInfo tail) {
        boolean needAddTail = false;
        long t = System.currentTimeMillis();
        // Example: for one id, calls 1, 11 and 21 return true. A call that comes more than
        // ONE_HOUR after the previous one resets times to 0, so times becomes 1 and the call
        // returns true.
        if ((t - tail.timeMilis) > ONE_HOUR) {
            tail.times = 0;
        }

        tail.timeMilis = t;
        tail.times = tail.times + 1;
        needAddTail = ((tail.times % 10) == 1);
        return needAddTail;
    }
    
    
    static class TailInfo{
        long timeMilis;
        int times;
    }
}
