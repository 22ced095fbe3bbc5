/*
 * Runs a login as a chain of ILoginTask steps on an executor. startLogin stops any earlier login,
 * registers for network changes and queues a runnable that seeds mTask with a CheckTask. doLogin
 * then runs the current task and installs whatever task it returns, ending after a Result task or
 * when its run flag is cleared. Each start creates a fresh AtomicBoolean in mRun, so stopLogin
 * halts only the loop that owns that flag. Network callbacks and relogin interrupt the current
 * task rather than replacing it.
 */
package com.duowan.mobile.login;

import android.util.Log;

import com.duowan.mobile.connection.DataChannel;
import com.duowan.mobile.login.policy.ILoginPolicy;
import com.duowan.mobile.login.task.CheckTask;
import com.duowan.mobile.login.task.DoLoginTask;
import com.duowan.mobile.login.task.ILoginTask;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.utils.NetworkMonitor;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LoginTaskScheduler implements NetworkMonitor.OnNetworkChange {

    private static final String TAG = "login";
    private final ExecutorService mThread;
    
    /**
     * The current step, shared between the executor thread and callers. doLogin sets it and only
     * clean clears it, so a finished task stays readable.
     */
    private final AtomicReference<ILoginTask> mTask = new AtomicReference<ILoginTask>();
    /**
     * Run flag of the most recently started loop, or null after stopLogin.
     */
    private final AtomicReference<AtomicBoolean> mRun = new AtomicReference<AtomicBoolean>();
    
    private final LoginHelper mHelper;
    private final DataChannel mConn;
    
    public LoginTaskScheduler(LoginHelper helper, DataChannel conn) {
        mThread = ThreadPoolFactory.getSingleThreadPool();
        mHelper = helper;
        mConn = conn;
    }

    public void login(BaseLoginRequest lr) {
        YLog.debug(TAG, "login begin, lr.type = %s, username = %s", lr.getLoginType(), lr.getUsername());
        YLog.debug(TAG, "login traces, " + YLog.stackTrace());
        if (mHelper == null) {
            YLog.debug(TAG, "mHelper is null, break login");
            return ;
        }
        
        ILoginPolicy policy = mHelper.getPolicyByRequest(lr);
        Log.i("logintrace", "login, lr.type = " + lr.getLoginType() + ", username = "+lr.getUsername() + ", policy = "+policy);
        YLog.debug(TAG, "login begin, policy = %s", policy);
        if (policy != null) {
            startLogin(policy, lr);
        }
    }
    
    /**
     * A request counts as a duplicate only when a task with a policy exists and is either running
     * or the channel is online. In that case any guest request is a duplicate, and so is a request
     * equal to the task's own. Example: a guest request while a user session is online is ignored,
     * so it does not replace that session.
     */
    private boolean isSameLoginRunning(BaseLoginRequest lr) {
        ILoginTask task = mTask.get();
        if (task == null) {
            return false;
        }
        
        ILoginPolicy curPolicy = task.getPolicy();
        BaseLoginRequest req = task.getRequest();
                
        if (curPolicy == null || !(task.isRunning() || mConn.isOnline())) {
            return false;
        }
        
        if (lr.getLoginType() == AccountType.Guest) {
            Log.i("logintrace", "login, guest, but login is running");
            YLog.info(TAG, "login is running, no need to run guest login again");
            return true;
        }
        
        if (req != null && req.equals(lr)) {
            Log.i("logintrace", "login, user, but login is running");
            YLog.info(TAG, "same login is running, no need to do it again");
            return true;
        }
        
        return false;
    }
    
    /**
     * When the current DoLoginTask is waiting for a proto operation, startLogin lets even a
     * duplicate request replace it.
     */
    private boolean isWaitForProtoOperation() {
        ILoginTask task = mTask.get();
        return task != null && task instanceof DoLoginTask && ((DoLoginTask) task).isWaitProtoOperation();
    }

    public void relogin() {
        if (mConn.isOnline()) {
            YLog.debug(this, "relogin canceled for current user is online");
            return;
        }
        
        ILoginTask task = mTask.get();
        if (task != null) {
            // A finished task is restarted with its nextPolicy and the same request. A running
            // task is only interrupted, and DoLoginTask is exempt from that.
            if (!task.isRunning()) {
                YLog.debug(this, "relogin, doLogin");
                startLogin(task.nextPolicy(), task.getRequest());
            } else {
                if (canInterruptForRelogin(task)) {
                    interruptTask();
                }
            }
        } else {
            YLog.warn(this, "received relogin but there is no current task");
        }
    }
    
    public boolean onLoginProto(IProto proto) {
        ILoginTask task = mTask.get();
        // Returns false when there is no task; otherwise the current policy decides whether the
        // proto is handled.
        return task != null ? task.getPolicy().onLoginProto(proto) : false;
    }
    
    private boolean canInterruptForRelogin(ILoginTask task) {
        return !(task instanceof DoLoginTask);
    }
    
    public BaseLoginRequest getLoginRequest() {
        ILoginTask task = mTask.get();
        return task != null ? task.getRequest() : null;
    }
    
    public AccountType getLoginType() {
        ILoginTask task = mTask.get();
        if (task != null) {
            ILoginPolicy policy = task.getPolicy();
            if (policy != null) {
                return policy.getLoginType();
            }
        }
        return AccountType.None;
    }
    
    public boolean isRunning() {
        ILoginTask task = mTask.get();
        return task != null ? task.isRunning() : false;
    }
    
    /**
     * The loop's flag is cleared before the task is stopped, so when task.run returns, doLogin
     * neither installs its successor nor keeps looping. CANCELED is reported only when a running
     * task was actually stopped.
     */
    public void stopLogin() {
        NetworkMonitor.instance().removeListener(this);
        
        AtomicBoolean run = mRun.getAndSet(null);
        if (run != null) {
            run.set(false);
        }
        ILoginTask task = mTask.get();
        if (task != null && task.isRunning()) {
            task.stop();
            ILoginPolicy policy = task.getPolicy();
            if (policy != null) {
                policy.reportEnd(LoginResult.CANCELED);
            }
        }
    }
    
    private void startLogin(final ILoginPolicy policy, final BaseLoginRequest lr) {
        YLog.debug(TAG, "startLogin, policy = %s, username = %s", policy, lr.getUsername());
        Log.i("logintrace", "startLogin, policy = " + policy + ", username = " + lr.getUsername());
        // A duplicate request is ignored unless the current task is waiting for a proto operation.
        if (isSameLoginRunning(lr) && !isWaitForProtoOperation()) {
            YLog.debug(TAG, "same login is running, ignore current request");
            return;
        }
        
        YLog.debug(TAG, "startLogin, stop current login");
        stopLogin();
        
        NetworkMonitor.instance().addListener(this);
        final AtomicBoolean run = new AtomicBoolean(true);
        mRun.set(run);
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                YLog.debug(TAG, "startLogin, login begin for %s", lr.getUsername());
                // The flag is checked again on the executor thread, because stopLogin or a newer
                // startLogin may clear it while this runnable waits in the queue; the CheckTask is
                // then never installed.
                if (run.get()) {
                    mTask.set(new CheckTask(policy, lr));
                    doLogin(run);
                }
            }
        });
    }
    
    private void doLogin(AtomicBoolean run) {
        Log.i("logintrace", "doLogin begin, task = "+mTask.get());
        YLog.debug(TAG, "LoginManager.doLogin begin, thread = %d", Thread.currentThread().getId());
        ILoginTask task;
        while (run.get()) {
            task = mTask.get();
            if (task != null) {
                ILoginTask newTask = task.run(mConn);
                // If the flag was cleared during task.run, the returned task is dropped, so a
                // stopped loop never overwrites the task of a newer login.
                if (run.get()) {
                    // A Result task ends the loop and stays in mTask, so relogin can restart it
                    // with nextPolicy.
                    if (task.getType() == ILoginTask.Type.Result) {
                        run.set(false);
                    } else {
                        mTask.set(newTask);
                    }
                }
            } else {
                // A null successor stored in the previous pass ends the loop here.
                run.set(false);
            }
        }
        Log.i("logintrace", "doLogin end");
        YLog.debug(this, "LoginManager.doLogin end, thread = %d", Thread.currentThread().getId());
    }
    
    private void interruptTask() {
        ILoginTask task = mTask.get();
        // Result tasks are never interrupted, because their loop has already ended.
        if (task != null && task.getType() != ILoginTask.Type.Result) {
            task.interrupt();
        }
    }
    
    public void clean() {
        stopLogin();
        // Dropping the task as well makes getLoginRequest return null and leaves relogin with
        // nothing to resume.
        mTask.set(null);
    }
    
    @Override
    public void onDisconnected(int type) {
        interruptTask();
    }
    
    @Override
    public void onConnected(int type) {
        ILoginTask task = mTask.get();
        // A newly available connection interrupts only a Connect step; other steps continue.
        if (task != null && task.getType() == ILoginTask.Type.Connect) {
            task.interrupt();
        }
    }
    
    @Override
    public void onConnecting(int type) {
    }
    
}
