/*
 * Broadcasts every message to all registered handlers, each wrapped in a DispatcherWrapper that
 * owns its own executor from ThreadPoolFactory, so dispatch only queues work and returns. Wrapper
 * equality follows the handler, so the set keeps each handler once. Removing a handler or calling
 * reset shuts its executor down, after which late messages are logged and dropped.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class ProtoDispatcher {

    private CopyOnWriteArraySet<DispatcherWrapper> mDispatchers = new CopyOnWriteArraySet<DispatcherWrapper>();
    
    private static class DispatcherWrapper {
        private final IProtoHandler mDispatcher;
        
        private final ExecutorService mThread;

        public DispatcherWrapper(IProtoHandler dp) {
            mDispatcher = dp;
            mThread = ThreadPoolFactory.getSingleThreadPool();
        }

        public boolean contains(IProtoHandler dp) {
            return mDispatcher == dp || (mDispatcher != null && mDispatcher.equals(dp));
        }

        public void clean() {
            mThread.shutdownNow();
        }

        /**
         * Two wrappers are equal when their handlers are equal, which lets CopyOnWriteArraySet.add
         * reject a handler already registered.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || !(o instanceof DispatcherWrapper)) {
                return false;
            }

            DispatcherWrapper dp = (DispatcherWrapper) o;
            return (mDispatcher == null) ? super.equals(dp) : mDispatcher.equals(dp.mDispatcher);
        }

        @Override
        public int hashCode() {
            return mDispatcher == null ? super.hashCode() : mDispatcher.hashCode();
        }

        /**
         * Runs the handler on this wrapper's executor; once clean has shut it down, execute throws
         * RejectedExecutionException, which is logged instead of breaking the dispatch loop.
         */
        public void onProto(final IProto proto) {
            if(mDispatcher != null) {
                try{
                    mThread.execute(new Runnable() {
                        public void run() {
                            mDispatcher.onProto(proto);
                        }
                    });
                } catch (RejectedExecutionException re) {
                    YLog.info(this, "Dispatcher is closed which is %s", mDispatcher);
                }
            }
        }
    }

    public void add(IProtoHandler dp) {
        if(dp != null) {
            DispatcherWrapper dw = new DispatcherWrapper(dp);
            // A duplicate handler leaves the existing wrapper in place, so the new wrapper's
            // executor is shut down rather than left unused.
            if(!mDispatchers.add(dw)) {
                dw.clean();
            }
        }
    }

    public void add(List<IProtoHandler> dpList) {    
        if(!FP.empty(dpList)) {
            for(IProtoHandler dp : dpList) {
                add(dp);
            }
        }
    }

    public void reset() {
        // Copies the wrappers and clears the set first, so dispatch stops reaching them before
        // their executors are shut down.
        HashSet<DispatcherWrapper> dwset = new HashSet<DispatcherWrapper>(mDispatchers);
        mDispatchers.clear();
        for(DispatcherWrapper dw : dwset) {
            dw.clean();
        }
    }

    public void remove(IProtoHandler dp) {
        // Matches by identity or equals; the set holds at most one equal wrapper, so the loop
        // stops at the first hit.
        for (DispatcherWrapper dw : mDispatchers) {
            if (dw.contains(dp)) {
                mDispatchers.remove(dw);
                dw.clean();
                break;
            }
        }
    }

    /**
     * Iterates a snapshot of the set, so handlers added or removed during a dispatch do not change
     * this loop.
     */
    public void dispatch(IProto proto) {
        for (DispatcherWrapper dw : mDispatchers) {
            dw.onProto(proto);
        }
    }

}
