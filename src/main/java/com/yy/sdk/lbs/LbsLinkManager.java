/*
 * Picks one working connection to the location server and routes traffic over it.
 * selectFastestLink runs compareSpeed, which starts two background lookups, one for the normal
 * host and one for the WT host, each taking addresses from a cached file or from DNS. It then
 * opens an LbsLink to every address and blocks on mConnLock until a link connects, every attempt
 * has failed, or the timeout passes. LbsLink reports back through onConnected and onError, and the
 * first link to connect becomes mSelectedLink. send and onData then use that link, and onData
 * hands replies to the handlers registered for each uri.
 */
package com.yy.sdk.lbs;

import android.content.Context;
import android.content.SharedPreferences;

import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.EnsureSender;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.proto.WrapUriDataHandler;
import com.yy.sdk.util.FileJobLock;
import com.yy.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class  LbsLinkManager implements DataSource, UriDataHandler {
    /**
     * Link-type values passed to LbsLink.openLink: CTL for addresses from the WT host, CNC for
     * addresses from the normal host.
     */
    public static final short CTL = 0;
    public static final short CNC = 0;

    private static final String TAG = "lorlator-lbs";

    /**
     * compareSpeed waits on this lock, and the lookup threads and link callbacks release it
     * through notifyWithData.
     */
    private FileJobLock mConnLock;
    /**
     * Number of the current compareSpeed round. Lookup callbacks that carry a different number
     * belong to an older round and are ignored.
     */
    private int mCompareSeq;
    /**
     * How many of the two lookups (normal and WT) have finished this round; read and written only
     * while holding mConnectingLinks.
     */
    private int mResolvedCount;

    /**
     * Guards mSelectedLink, which send, onConnected, onError and clearLinks all reach from
     * different threads.
     */
    private Object mSelectedLinkSync;
    /**
     * Links that have been opened but have not yet reported connect or error; also used as the
     * lock for mResolvedCount.
     */
    private ArrayList<LbsLink> mConnectingLinks;
    private LbsLink mSelectedLink;
    /**
     * Maps each uri to its registered handlers; onData dispatches from this map.
     */
    private HashMap<Integer, ArrayList<UriDataHandler>> mHandlers;
    private EnsureSender mEnsureSender;
    private Context mContext;

    private final static String LBS_SERVER_ADDR = "lbs.service.example";	//外网LBS
    private final static String WT_LBS_SERVER_ADDR = "wtlbs.service.example";	//外网WT LBS
    private final static String IT_LBS_SERVER_ADDR = "172.19.32.153";		//内网LBS
    private final static String IT_WT_LBS_SERVER_ADDR = "172.19.32.153";	//内网WT LBS
    private final static String ET_LBS_SERVER_ADDR = "203.0.113.6";		//外网LBS，测试用
    private final static String ET_WT_LBS_SERVER_ADDR = "203.0.113.5";		//外网WT LBS，测试用

    /**
     * Current host names, replaced by setLbsAddr whenever the environment changes.
     */
    private String LBS_ADDR = LBS_SERVER_ADDR;
    private String WT_LBS_ADDR = WT_LBS_SERVER_ADDR;

    /**
     * Each openLink call gets the whole port array of the current environment.
     */
    private final static short[] LBS_PORTS = {4001, 5001, 6001};
    private final static short[] IT_LBS_PORTS = {4001, 5001, 6001};
    private final static short[] ET_LBS_PORTS = {14001, 15001, 16001};

    private short[] PORTS = LBS_PORTS;

    private int mEnvIndex;
    /**
     * The stored environment index lives under this preference file and key, so the choice
     * survives a restart.
     */
    private static final String PREF_NAME = "lbsIndex";
    private static final String LBS_IDX_KEY = "lbsIndex";
    /**
     * Used as file names in the app's private files directory for the cached address lists, one
     * file per host.
     */
    private static final String LBS_NAME = "LBS";
    private static final String WT_LBS_NAME = "WT_LBS";
    
    public int getEnvIndex() {
    	return this.mEnvIndex;
    }
    
    /*
     * 0: 内网, 1: 外网测试, 其他: 线上
     */
    private void setLbsAddr(int envIndex) {
    	// Any index other than 0 or 1 selects production. For example, 2, the constructor's
    	// default, or -1 both take the last branch.
    	if(envIndex == 0) {
    		LBS_ADDR = IT_LBS_SERVER_ADDR;
    		WT_LBS_ADDR = IT_WT_LBS_SERVER_ADDR;
    		PORTS = IT_LBS_PORTS;
    	}else if(envIndex == 1) {
    		LBS_ADDR = ET_LBS_SERVER_ADDR;
    		WT_LBS_ADDR = ET_WT_LBS_SERVER_ADDR;
    		PORTS = ET_LBS_PORTS;
    	}else {
    		LBS_ADDR = LBS_SERVER_ADDR;
    		WT_LBS_ADDR = WT_LBS_SERVER_ADDR;
    		PORTS = LBS_PORTS;
    	}
    }

    /**
     * Switches environment at run time: updates hosts and ports, persists the index, and drops
     * state tied to the old hosts.
     */
    public void selectLbs(int envIndex) {
        Log.i(TAG, "LbsLinkdManager.selectLbs: " + envIndex);
        setLbsAddr(envIndex);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously, so the new index is stored before the links are torn down.
        editor.putInt(LBS_IDX_KEY, envIndex).commit();
        this.mEnvIndex = envIndex;
        
        // Closes open links and deletes both cached address files, so the next selectFastestLink
        // resolves the new hosts rather than reusing old addresses.
        clearLinks();
        clearAddrs(LBS_NAME);
        clearAddrs(WT_LBS_NAME);
    }

    public LbsLinkManager(Context pContext) {
        this.mConnLock = new FileJobLock();
        this.mConnectingLinks = new ArrayList<LbsLink>();
        this.mSelectedLink = null;
        this.mSelectedLinkSync = new Object();
        this.mHandlers = new HashMap<Integer, ArrayList<UriDataHandler>>();
        this.mContext = pContext;
        this.mEnsureSender = new EnsureSender(this);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to 2 (production) when no index has been stored yet.
        mEnvIndex = sharedPreferences.getInt(LBS_IDX_KEY, 2);
        setLbsAddr(mEnvIndex);
    }

    /*
     * 检查当前是否有lbs连接
     */
    public boolean checkLinkExist() {
        synchronized (this.mSelectedLinkSync) {
            return this.mSelectedLink != null ? true : false;
        }
    }

    /*
     * 关闭所有连接
     */
    public void clearLinks() {
        // Closes the selected link and every pending link. Each is done under its own lock, so
        // link callbacks that arrive meanwhile see a consistent state.
        synchronized (this.mSelectedLinkSync) {
            if (this.mSelectedLink != null) {
                this.mSelectedLink.closeLink();
            }
            this.mSelectedLink = null;
        }

        synchronized (this.mConnectingLinks) {
        	if (this.mConnectingLinks != null) {
	            for (LbsLink lnk : this.mConnectingLinks) {
	                if (lnk != null) {
	                    lnk.closeLink();
	                }
	            }
	            this.mConnectingLinks.clear();
        	}
        }
        
        // Resets the EnsureSender along with the links.
        this.mEnsureSender.reset();
    }

    /*
     * 从文件加载lbs列表
     */
    private ArrayList<InetAddress> loadAddrs(String name) {
        try {
            FileInputStream fis = this.mContext.openFileInput(name);
            // Reads the whole file in one go, sizing the buffer by available().
            byte[] b = new byte[fis.available()];
            fis.read(b);
            fis.close();
            ByteArrayInputStream ais = new ByteArrayInputStream(b);
            ObjectInputStream ois = new ObjectInputStream(ais);
            // The file holds one serialized ArrayList<InetAddress>, written by saveAddrs.
            ArrayList<InetAddress> addrs = (ArrayList<InetAddress>) ois.readObject();
            ois.close();
            ais.close();
            Log.d(TAG, "LbsLinkdManager.loadAddr success: " + name);
            return addrs;
        } catch (IOException ex) {
            Log.d(TAG, "LbsLinkdManager.loadAddrs not found when loading");
        } catch (ClassNotFoundException ex) {
            Log.d(TAG, "LbsLinkdManager.loadAddrs class error when loading");
        }
        return null;
    }

    /*
     * 向文件保存lbs列表
     */
    private boolean saveAddrs(String name, ArrayList<InetAddress> addrs) {
        // A null or empty list deletes the cache file rather than writing one, and counts as
        // success.
        if (addrs == null || addrs.isEmpty()) {
            clearAddrs(name);
            return true;
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(addrs);
            byte[] b = baos.toByteArray();
            oos.close();
            baos.close();
            FileOutputStream fos = this.mContext.openFileOutput(
                    name, Context.MODE_PRIVATE);
            fos.write(b);
            fos.close();
            Log.d(TAG, "LbsLinkdManager.saveAddrs success: " + name +
                    ", count=" + addrs.size());
            return true;
        } catch (IOException ex) {
            Log.d(TAG, "LbsLinkdManager.saveAddrs not found when saving");
        }
        return false;
    }

    /*
     * 从文件删除lbs列表
     */
    private void clearAddrs(String name) {
        // Deleting a file that does not exist is harmless, so this is safe to call even when
        // nothing is cached.
        File f = new File(this.mContext.getFilesDir(), name);
        f.delete();
        Log.d(TAG, "LbsLinkdManager.clearAddrs: " + name);
    }

    /**
     * Receives one callback per lookup; isWTAddr tells the two lookups apart, and seq is the round
     * that started them.
     */
    interface GetLbsAddrsListener {
        public void onGetSuccess(int seq, ArrayList<InetAddress> addrs, boolean isWTAddr);

        public void onGetFailed(int seq, boolean isWTAddr);
    }

    /*
     * 获取lbs列表, 先从文件加载, 文件加载失败再解析
     */
    private void getLBSAddrs(final int seq, final GetLbsAddrsListener listener) {
        // Two threads run at once, one per host, so the listener gets two callbacks per round,
        // possibly concurrently and in either order.
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "LbsLinkdManager.start getLBSAddrs: seq=" + seq);
                // Prefers the cached list; DNS is queried only when no readable cache file exists.
                ArrayList<InetAddress> addrs = loadAddrs(LBS_NAME);
                if (addrs == null) {
                    InetAddress[] lbsAddrs = null;
                    try {
                        Log.d(TAG, "LbsLinkdManager.start resolve:" + LBS_ADDR);
                        lbsAddrs = InetAddress.getAllByName(LBS_ADDR);
                    } catch (UnknownHostException ex) {
                        ex.printStackTrace();
                    }
                    if (lbsAddrs != null) {
                        addrs = new ArrayList<InetAddress>();
                        for (int i = 0; i < lbsAddrs.length; i++) {
                             // Keeps at most the first three resolved addresses. For example, five
                             // DNS results leave indices 0, 1 and 2.
                             if (i >= 3) {
                                 break;
                             }
                             addrs.add(lbsAddrs[i]);
                         }
                        if (!addrs.isEmpty()) {
                            saveAddrs(LBS_NAME, addrs);
                        }
                    }
                }

                // An unresolvable host, or an empty result, is reported as a failure for this
                // host.
                if (addrs == null || addrs.isEmpty()) {
                    Log.d(TAG, "LbsLinkdManager.getLBSAddrs failed: seq=" + seq);
                    listener.onGetFailed(seq, false);
                } else {
                    Log.d(TAG, "LbsLinkdManager.getLBSAddrs success: seq=" + seq);
                    listener.onGetSuccess(seq, addrs, false);
                }
            }
        }.start();

        // Same steps as above for the WT host, using its own cache file and its own host name.
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "LbsLinkdManager.start getLBSAddrs WT: seq=" + seq);
                ArrayList<InetAddress> addrs = loadAddrs(WT_LBS_NAME);
                if (addrs == null) {
                    InetAddress[] lbsAddrs = null;
                    try {
                        Log.d(TAG, "LbsLinkdManager.start resolve:" + WT_LBS_ADDR);
                        lbsAddrs = InetAddress.getAllByName(WT_LBS_ADDR);
                    } catch (UnknownHostException ex) {
                        ex.printStackTrace();
                    }
                    if (lbsAddrs != null) {
                        addrs = new ArrayList<InetAddress>();
                        for (int i = 0; i < lbsAddrs.length; i++) {
                           if (i >= 3) {
                               break;
                           }
                           addrs.add(lbsAddrs[i]);
                       }
                        if (!addrs.isEmpty()) {
                        	saveAddrs(WT_LBS_NAME, addrs);
                        }
                    }
                }

                if (addrs == null || addrs.isEmpty()) {
                    Log.d(TAG, "LbsLinkdManager.getLBSAddrs WT failed: seq=" + seq);
                    listener.onGetFailed(seq, true);
                } else {
                    Log.d(TAG, "LbsLinkdManager.getLBSAddrs WT success: seq=" + seq);
                    listener.onGetSuccess(seq, addrs, true);
                }
            }
        }.start();
    }

    /*
     * 连接lbs列表
     */
    private boolean doConnect(ArrayList<InetAddress> addrs, boolean isWTAddr) {
        // Opens one LbsLink per address and records each as pending. The return value says whether
        // any link was started, not whether any connected.
        int count = 0;
        if (addrs != null) {
            for (InetAddress addr : addrs) {
                LbsLink lnk = new LbsLink(this);

                if (isWTAddr) {
                    lnk.openLink(addr, PORTS, CTL);
                } else {
                    lnk.openLink(addr, PORTS, CNC);
                }
                // Adds each link under the same lock that onConnected and onError use to remove
                // it.
                synchronized (this.mConnectingLinks) {
                    this.mConnectingLinks.add(lnk);
                    count++;
                }
            }
        }
        Log.d(TAG, "LbsLinkdManager.doConnect isWTAddr=" + isWTAddr +
                ", count=" + count);
        return count > 0 ? true : false;
    }

    /*
     * 获取lbs列表, 并连接其第一个连接成功的
     */
    private boolean compareSpeed() {
        // get lbs server address list
        ++this.mCompareSeq;
        // Bumping the round number makes late callbacks from an earlier round fall through the seq
        // checks below.
        Log.d(TAG, "LbsLinkdManager.compareSpeed mCompareSeq=" +
                this.mCompareSeq);
        synchronized (this.mConnectingLinks) {
            // Reset under the lock that onResolveDone and onError use to read the count.
            this.mResolvedCount = 0;
        }
        getLBSAddrs(this.mCompareSeq, new GetLbsAddrsListener() {
            // Counts failed lookups in this round. Each round gets a new listener, so the count
            // starts at zero.
            private int mFailCount;

            @Override
            public void onGetSuccess(int seq, ArrayList<InetAddress> addrs, boolean isWTAddr) {
                if (seq == mCompareSeq) {
                    synchronized (mSelectedLinkSync) {
                        // A link from the other host already won, so this host's addresses are not
                        // dialled.
                        if (mSelectedLink != null) {
                            return;
                        }
                    }
                    // No link could be started, so the waiter is woken at once.
                    if (!doConnect(addrs, isWTAddr)) {
                        mConnLock.notifyWithData(null);
                    } else {
                        onResolveDone();
                    }
                }
            }

            @Override
            public void onGetFailed(int seq, boolean isWTAddr) {
                if (seq == mCompareSeq) {
                    // A first failure counts as one resolved lookup. A second failure means both
                    // hosts failed, and the waiter is woken.
                    ++mFailCount;
                    if (mFailCount > 1) {
                        mConnLock.notifyWithData(null);
                    } else {
                        onResolveDone();
                    }
                }
            }
        });

        // wait for connection complete
        try {
            // Blocks the calling thread until a callback notifies or the TCP connect timeout
            // expires. Either way, the outcome is judged below.
            this.mConnLock.myWait(SDKTimeouts.TCP_CONN_TIMEOUT);
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
        }

        boolean ok = this.mSelectedLink != null;

        // On failure both cache files are removed, so the next attempt resolves fresh addresses.
        if (!ok) {
            clearAddrs(LBS_NAME);
            clearAddrs(WT_LBS_NAME);
        }

        return ok;
    }

    /**
     * Releases the waiter only once both lookups have finished and no links are pending. For
     * example, if the first lookup finishes, the count is 1 and this returns. If the second
     * finishes while links are still pending, it also returns, and onConnected or onError wakes
     * the waiter later.
     */
    private void onResolveDone() {
        synchronized (this.mConnectingLinks) {
            ++this.mResolvedCount;
            if (this.mResolvedCount < 2 || !this.mConnectingLinks.isEmpty()) {
                return;
            }
        }
        this.mConnLock.notifyWithData(null);
    }

    /*
     * 当连接建立，有可能不成功.
     * 若成功则加入可用连接
     */
    public void onConnected(LbsLink pLink) {
        // Called by an LbsLink when its connection is up. The first link to arrive becomes the
        // selected link and feeds replies into onData, and any later link is closed.
        if (pLink != null) {
            synchronized (this.mSelectedLinkSync) {
                if (this.mSelectedLink == null) {
                    // set selected lbs connection
                    Log.v(TAG, "LbsLinkdManager onConnected:" + pLink);
                    this.mSelectedLink = pLink;
                    this.mSelectedLink.setUriDataHandler(this);
                } else {
                    // close if not
                    Log.v(TAG, "LbsLinkdManager ignore:" + pLink);
                    pLink.closeLink();
                }
            }
            synchronized (this.mConnectingLinks) {
                this.mConnectingLinks.remove(pLink);
            }
            // Wakes compareSpeed, which then sees mSelectedLink set.
            this.mConnLock.notifyWithData(null);
        }
    }

    /*
     * 连接出错回调方法
     */
    public void onError(LbsLink pLink) {
        // Called by an LbsLink when it fails. A failing selected link is dropped, so
        // checkLinkExist and send see no link afterwards.
        if (pLink != null) {
            synchronized (this.mSelectedLinkSync) {
                if (this.mSelectedLink == pLink) {
                    this.mSelectedLink = null;
                }
            }
            pLink.closeLink();
            boolean allDone;
            synchronized (this.mConnectingLinks) {
                this.mConnectingLinks.remove(pLink);
                allDone = this.mConnectingLinks.isEmpty() && this.mResolvedCount >= 2;
            }
            Log.v(TAG, "LbsLinkdManager onError:" + pLink);
            // The waiter is released only once both hosts have reported and no links are pending.
            // An error on one link leaves the others still racing.
            if (allDone) {
                Log.d(TAG, "LbsLinkdManager mConnectingLinks empty");
                this.mConnLock.notifyWithData(null);
            }
        }
    }

    /*
     * 选择最快的LBS连接
     */
    public boolean selectFastestLink() {
        // Returns at once if a link is already up. Otherwise it closes leftovers from earlier
        // rounds and runs a new, blocking compareSpeed round.
        synchronized (this.mSelectedLinkSync) {
            if (this.mSelectedLink != null) {
                return true;
            }
        }
        this.clearLinks();
        return this.compareSpeed();
    }

    /***************************************************************************
     * interface implements
     **************************************************************************/
    @Override
    public boolean isConnected() {
        synchronized (this.mSelectedLinkSync) {
            return this.mSelectedLink != null;
        }
    }

    @Override
    public boolean send(ByteBuffer data) {
        // Sends under the selection lock, so the link cannot be replaced or cleared between the
        // null check and sendData.
        synchronized (this.mSelectedLinkSync) {
            if (this.mSelectedLink == null) {
                Log.e(TAG, "LbsLinkdManager send but no link");
                return false;
            }
            return this.mSelectedLink.sendData(data);
        }
    }

    @Override
    public boolean ensureSend(ByteBuffer bb, int resUri) {
        // Hands the data to EnsureSender, which sends through this object, and always reports
        // true.
        this.mEnsureSender.send(bb, resUri);
        return true;
    }

    @Override
    public void regUriHandler(int uri, UriDataHandler h) {
        // Creates the list for a uri on first use; the same handler is never added twice for one
        // uri.
        ArrayList<UriDataHandler> hl = this.mHandlers.get(uri);
        if (hl == null) {
            hl = new ArrayList<UriDataHandler>();
            this.mHandlers.put(uri, hl);
        }
        if (!hl.contains(h)) {
            hl.add(h);
        }
    }

    @Override
    public void unregUriHandler(int uri, UriDataHandler h) {
        ArrayList<UriDataHandler> hl = this.mHandlers.get(uri);
        // Removes only a handler that is present; an unknown uri or handler is ignored.
        if (hl != null && hl.contains(h)) {
            hl.remove(h);
        }
    }

    @Override
    public void regWrapUriHandler(int uri, WrapUriDataHandler h) {
        // Wrapped handlers are not supported here; both the register and unregister calls throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregWrapUriHandler(int uri, WrapUriDataHandler h) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onData(int uri, ByteBuffer data, boolean hasHead) {
        // Tells EnsureSender that a reply for this uri arrived before any handler runs.
        this.mEnsureSender.onRes(uri);
        ArrayList<UriDataHandler> hl = this.mHandlers.get(uri);
        if (hl != null) {
            // Iterates over a copy, so handlers may register or unregister during dispatch without
            // breaking the loop.
            ArrayList<UriDataHandler> hl2 = new ArrayList<UriDataHandler>();
            hl2.addAll(hl);
            for (UriDataHandler h : hl2) {
                // Skips any handler that an earlier handler removed during this same dispatch.
                if (hl.contains(h)) {
                    h.onData(uri, data, hasHead);
                }
            }
        } else {
            Log.e(TAG, "LbsLinkdManager no handler for uri:" + uri);
        }
    }
}
