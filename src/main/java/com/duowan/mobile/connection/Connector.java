/*
 * Opens one socket to a server and runs an RSA key exchange on it before any caller can use it.
 * connect makes sure only one attempt runs at a time, then calls doConnect. doConnect tries the
 * official addresses first, then the web-config and fallback addresses, and stops once a
 * connection exists. runConnectTask spreads each address group over up to three ConnectTask
 * workers. A ConnectSignal starts these workers together and lets the caller wait for the first
 * success or for every worker to fail. The first worker that connects and passes prepare stores
 * its socket in mSocket. Subclasses define the bytes of the key exchange messages.
 */
package com.duowan.mobile.connection;

import android.os.SystemClock;

import com.duowan.mobile.connection.socket.ISocket;
import com.duowan.mobile.connection.socket.SocketFactory;
import com.duowan.mobile.connection.socket.SocketType;
import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.framework.HttpTunnelProxy;
import com.duowan.mobile.framework.OperatorProxy;
import com.duowan.mobile.framework.OperatorProxyType;
import com.duowan.mobile.framework.ServerAddrManager;
import com.duowan.mobile.protocol.ProtoRSA;
import com.duowan.mobile.utils.EncryptCipher;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subclasses provide parseExchengeKeyAck, toExchangeKeyReqProto and getConnectionCheckRequest. The
 * fields below are written by worker threads during connect and read by callers on any thread.
 */
public abstract class Connector {
    public static final long NO_HEART_BEAT = -1L;
    /**
     * Two minutes. This value is used until a key exchange supplies the server's interval, and it
     * is restored when prepare throws.
     */
    public static final long DEFAULT_HEART_BEAT_INTERVAL = TimeUnit.SECONDS.toMillis(120);
    /**
     * Upper bound on concurrent workers in runConnectTask, and on how many addresses a single
     * sequential worker tries.
     */
    private static final int DEFAULT_THREAD_COUNT = 3;
    private static final String TAG = "login";

    /**
     * Holds the one published socket and is null while disconnected. Workers set it only with
     * compareAndSet(null, ...), so a later success cannot replace a connection that already
     * exists.
     */
    private AtomicReference<ISocket> mSocket = new AtomicReference<ISocket>();
    /**
     * True only while one thread is inside doConnect. connect claims it with compareAndSet.
     */
    private AtomicBoolean mConnecting = new AtomicBoolean();
    private long mHeartBeatInterval = DEFAULT_HEART_BEAT_INTERVAL;
    private int mServerVersion = 0;
    /**
     * The key pair generated most recently by any thread. doExchangeKey uses it when the calling
     * thread has no key pair of its own.
     */
    private ProtoRSA mRsa = null;
    /**
     * The key pair generated by the current thread in getExchangeKeyReq. A worker therefore
     * decrypts the ack with its own private key, even after other workers have overwritten mRsa.
     */
    private final ThreadLocal<ProtoRSA> mThreadRsa = new ThreadLocal<ProtoRSA>();

    public long getHeartBeatInterval() {
        return mHeartBeatInterval;
    }

    public int getServerVersion() {
        return mServerVersion;
    }

    public ISocket getSocket() {
        return mSocket.get();
    }

    public void closeSocket() {
        // getAndSet gives the socket to exactly one caller, so concurrent calls close it only
        // once.
        ISocket socket = mSocket.getAndSet(null);
        if (socket != null) {
            socket.close();
        }
    }

    public boolean isConnected() {
        ISocket socket = mSocket.get();
        return socket != null && socket.isConnected();
    }

    public boolean isConnecting() {
        return mConnecting.get();
    }

    /**
     * call by channel
     */
    public boolean connect() {
        YLog.info(TAG, "DataChannel.open begin, isConnected = %b, isConnecting = %b", isConnected(), isConnecting());
        // Returns true at once when another attempt is already running, so true here does not mean
        // the connection exists yet.
        if (isConnected() || isConnecting()) {
            return true;
        }

        boolean connectRet = false;
        // Only the thread that flips the flag runs doConnect. A thread that loses this race gets
        // false back.
        if (mConnecting.compareAndSet(false, true)) {
            if (!isConnected()) {
                // drop any stale socket before a new connect attempt
                closeSocket();
            }
            connectRet = doConnect();
            mConnecting.set(false);
        }
        return connectRet;
    }

    /**
     * Tries the three address sources in order and skips the later ones once a connection exists.
     * When debug addresses are selected, the web and fallback sources are skipped, so only the
     * official list is tried.
     */
    private boolean doConnect() {
        if (isConnected()) {
            YLog.info(TAG, "DataChannel.open, second check, isConnected is true");
            return true;
        }

        // Every group is tried with a null proxy. In ConnectTask.connect, a null proxy means
        // WAP_TCP operator proxies are skipped and NET_TCP ones are used.
        InetSocketAddress proxy = null;
        // connect with official addresses
        connectWithOfficialAddresses(proxy);

        // connect with web config addresses
        ServerAddrManager addrMgr = BasicConfig.instance().getAddrMgr();
        if (!isConnected() && !addrMgr.isUseDebugAddr()) {
            connectWithWebAddresses(proxy);
        }

        // connect with fallback addresses
        if (!isConnected() && !addrMgr.isUseDebugAddr()) {
            connectWithFallbackAddresses(proxy);
        }

        if (isConnected()) {
            YLog.info(TAG, "DataChannel.open, connect succ to %s", mSocket.get().getRemoteAddress());
            return true;
        } else {
            YLog.warn(TAG, "DataChannel.open, connect fail");
            return false;
        }
    }

    private void connectWithFallbackAddresses(InetSocketAddress proxy) {
        YLog.info(TAG, "DataChannel.open, connect fail, try fallback");
        runConnectTask(proxy, getFallbackAddressList());
    }

    private void connectWithWebAddresses(InetSocketAddress proxy) {
        YLog.info(TAG, "DataChannel.open, connect fail, try web addresses");
        List<String> webAddrList = getWebAddressGroups();
        runConnectTask(proxy, webAddrList);
    }

    /**
     * Also reports the DNS outcome: an empty official list counts as a failure, and a non-empty
     * one is reported with its addresses. The connect step runs either way, and it returns at once
     * on an empty list.
     */
    private void connectWithOfficialAddresses(InetSocketAddress proxy) {
        YLog.info(TAG, "DataChannel.open, connect begin");
        List<String> addrList = getOfficialAddressList();
        DnsReporter reporter = new DnsReporter();
        if (FP.empty(addrList)) {
            reporter.reportFail();
        } else {
            reporter.reportSuccess(addrList);
        }
        runConnectTask(proxy, addrList);
        YLog.info(TAG, "DataChannel.open, connect end");
    }

    /**
     * Both lists come from getAddrs: true gives the fallback list and false gives the official
     * list, as doConnect uses them.
     */
    private List<String> getFallbackAddressList() {
        return BasicConfig.instance().getAddrMgr().getAddrs(true);
    }

    private List<String> getWebAddressGroups() {
        ServerAddrManager addrMgr = BasicConfig.instance().getAddrMgr();
        return addrMgr.getWebAddrs();
    }

    private List<String> getOfficialAddressList() {
        // first official address
        return BasicConfig.instance().getAddrMgr().getAddrs(false);
    }

    /**
     * Blocks the caller until a worker connects or every worker has finished. It returns nothing,
     * so callers check isConnected afterwards. An empty list is skipped.
     */
    private void runConnectTask(InetSocketAddress proxy, List<String> addrList) {
        if (FP.empty(addrList)) {
            return;
        }

        final int threadCount;
        // Example: with concurrency on and five addresses, min(5, 3) gives three workers; with two
        // addresses it gives two. With concurrency off, a single worker gets the whole list.
        if (BasicConfig.instance().isConcurrentConnect()) {
            threadCount = Math.min(addrList.size(), DEFAULT_THREAD_COUNT);
        } else {
            threadCount = 1;
        }

        List<List<String>> splitAddrList = splitAddrLists(addrList, threadCount);

        ConnectSignal signal = new ConnectSignal(threadCount);
        // Each group gets a new pool. The shutdown in finally lets running workers finish but
        // accepts no new tasks.
        ExecutorService e = Executors.newFixedThreadPool(threadCount);
        YLog.info(TAG, "connect task begin, thread pool size is %d", threadCount);
        try {
            for (List<String> subList : splitAddrList) {
                ConnectTask task = new ConnectTask(signal, subList, proxy);
                e.execute(task);
            }

            YLog.info(TAG, "connect task, wait for signal of worker ready");
            // Waits until every worker has counted down ready, so that start() releases all of
            // them at the same moment.
            signal.waitReady();
            YLog.info(TAG, "connect task, start connect");
            signal.start();
            YLog.info(TAG, "connect task, wait done signal");
            // Returns when the first worker connects or when all workers report failure. waitDone
            // then clears the run flag, so workers still looping skip their remaining addresses.
            signal.waitDone();
            YLog.info(TAG, "connect task, connect task is done");
        } catch (Exception exception) {
            YLog.error(TAG, "DataChannel.open fail, %s", exception);
        } finally {
            // shutdown does not interrupt workers. A worker still connecting finishes on its own,
            // and its socket is closed when the compareAndSet on mSocket fails.
            e.shutdown();
        }
    }

    /**
     * Cuts the list into threadCount consecutive sublists of size / threadCount addresses each.
     * For six addresses and three threads this gives [0,2), [2,4) and [4,6). The sublists are
     * views backed by addrList, and threadCount never exceeds the list size, so each has at least
     * one entry.
     */
    private static List<List<String>> splitAddrLists(List<String> addrList, int threadCount) {
        List<List<String>> splitedAddrList = new ArrayList<List<String>>();
        if (threadCount == 1) {
            splitedAddrList.add(addrList);
        } else {
            int subListSize = addrList.size() / threadCount;
            for (int i = 0; i < threadCount; ++i) {
                int endIndex = (i + 1) * subListSize;
                if (endIndex > addrList.size()) {
                    endIndex = addrList.size();
                }
                splitedAddrList.add(addrList.subList(i * subListSize, endIndex));
            }
        }
        return splitedAddrList;
    }

    /**
     * @return the boolean value indicate to exchange key succ or not
     */
    public boolean prepare(ISocket socket, ConnectReporter reporter) {
        boolean ret = false;
        InetSocketAddress address = socket.getRemoteAddress();
        // Host address without the port; it is used only in the reports.
        String addr = address.getAddress().getHostAddress();
        YLog.debug(TAG, "prepare, start prepare data channel with server %s", address);
        YLog.verbose(TAG, "exchange key with server %s", address);
        // This call also generates a new RSA key pair and binds it to the current thread, where
        // doExchangeKey later finds it.
        byte[] exchangeKeyReqProto = getExchangeKeyReq();
        YLog.debug(TAG, "prepare, write exchange key proto to server %s", address);
        if (!socket.write(exchangeKeyReqProto)) {
            YLog.warn(TAG, "prepare, write proto to server %s fail", address);
            if (reporter != null) {
                reporter.reportFail(addr, address.getPort(), ConnectReporter.ConnectErr.EPIPE.name());
            }
            // just return , better than blocked by the following readProto()
        } else {
            try {
                YLog.debug(TAG, "prepare, before read ack");
                byte[] proto = socket.readOneProto();
                if (proto != null) {
                    YLog.debug(TAG, "prepare, after read ack");
                    ExchangeKeyResult resut = doExchangeKey(proto);
                    if ((resut == null) || (resut.cipher == null)) {
                        YLog.warn(TAG, "prepare failed, no cipher found from server %s", address);
                        if (reporter != null) {
                            // A null result means there was no key pair or the ack could not be
                            // parsed, and it is reported as NOPROTO. Otherwise the error code set
                            // by doExchangeKey is reported.
                            reporter.reportFail(addr, address.getPort(), resut != null ? resut.err.name() : ConnectReporter.ConnectErr.NOPROTO.name());
                        }
                    } else {
                        YLog.debug(TAG, "prepare, after read ack, got cipher");
                        socket.setDataCipher(resut.cipher);
                        // The interval and version come from the ack, as parsed by the subclass.
                        mHeartBeatInterval = resut.heartBeatInterval;
                        mServerVersion = resut.serverVersion;
                        YLog.info(TAG, "SUCC exchange key with server %s", address);
                        ret = true;
                    }
                } else {
                    YLog.warn(TAG, "prepare failed, no ExchangeKeyAck responsed from server %s", address);
                    if (reporter != null) {
                        reporter.reportFail(addr, address.getPort(), ConnectReporter.ConnectErr.NOPROTO.name());
                    }
                }
            } catch (Exception e) {
                YLog.warn(TAG, "prepare with server %s fail, %s", address, e);
                // Resets to the defaults, so a failed exchange does not leave behind values from
                // an earlier server.
                mHeartBeatInterval = Connector.DEFAULT_HEART_BEAT_INTERVAL;
                mServerVersion = 0;
                if (reporter != null) {
                    reporter.reportFail(addr, address.getPort(), e.toString());
                }
            }
        }
        return ret;
    }

    /**
     * Returns null when no valid key pair could be generated. The exponent and modulus are
     * BigInteger two's-complement bytes, which can carry a leading zero sign byte. The subclass
     * wraps them into the request.
     */
    public byte[] getExchangeKeyReq() {
        ProtoRSA protoRSA = getProtoRSA();
        if (protoRSA == null) {
            return null;
        }

        byte[] e = protoRSA.getPublicKey().getPublicExponent().toByteArray();
        byte[] n = protoRSA.getPublicKey().getModulus().toByteArray();
        return toExchangeKeyReqProto(e, n);
    }

    /**
     * Returns null when neither this thread nor the shared field holds a key pair, or when the
     * subclass cannot parse the ack. Otherwise err becomes PARSEKEYFAIL if the ack has no
     * encrypted key, and RSADECRYPTFAIL if decryption yields null. cipher is set only on success,
     * and err then keeps its UNKNOWN default.
     */
    public ExchangeKeyResult doExchangeKey(byte[] proto) {
        ExchangeKeyResult result = null;
        ProtoRSA rsa = mThreadRsa.get();
        if (rsa == null) {
            rsa = mRsa;
        }
        if (rsa != null) {
            result = parseExchengeKeyAck(proto);
            if (result == null || result.encryptedKey == null) {
                YLog.warn(TAG, "exchange key failed");
                if (result != null) {
                    result.err = ConnectReporter.ConnectErr.PARSEKEYFAIL;
                }
            } else {
                // The encrypted key, decrypted with this side's private RSA key, becomes the
                // symmetric key for EncryptCipher.
                byte[] rc4key = rsa.decryptData(result.encryptedKey);
                if (rc4key == null) {
                    YLog.warn(TAG, "prepare, decrypt fail");
                    result.err = ConnectReporter.ConnectErr.RSADECRYPTFAIL;
                } else {
                    result.cipher = new EncryptCipher(rc4key);
                }
            }
        }
        return result;
    }

    /**
     * Makes up to five attempts, discarding any key pair that throws or fails keyIsValid. The
     * result goes into both mRsa and this thread's slot; if all five attempts fail, both become
     * null.
     */
    private ProtoRSA getProtoRSA() {
        final int RSA_RETRY_COUNT = 5;
        ProtoRSA rsa = null;
        for (int i = 0; i < RSA_RETRY_COUNT; ++i) {
            try {
                rsa = ProtoRSA.generate();
            } catch (Exception e) {
                YLog.error(this, e);
            }
            if (rsa != null && rsa.keyIsValid()) {
                break;
            }
            rsa = null;
        }
        mRsa = rsa;
        mThreadRsa.set(rsa);
        return rsa;
    }

    /**
     * The subclass turns the server ack into an ExchangeKeyResult holding encryptedKey, interval
     * and version. Returning null makes prepare report NOPROTO.
     */
    protected abstract ExchangeKeyResult parseExchengeKeyAck(byte[] proto);

    public abstract byte[] getConnectionCheckRequest();

    /**
     * Builds the request bytes from the public exponent and modulus produced by getExchangeKeyReq.
     */
    protected abstract byte[] toExchangeKeyReqProto(byte[] e, byte[] n);

    /**
     * Coordinates one round of workers. ready counts workers that are waiting, and start releases
     * them together. done opens on the first success or after the last failure, and run tells late
     * workers to stop trying.
     */
    protected static class ConnectSignal {
        final CountDownLatch ready;
        final CountDownLatch start = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean run = new AtomicBoolean(true);
        /**
         * Number of workers that have not yet finished without a connection; reaching zero opens
         * done.
         */
        final AtomicInteger workers = new AtomicInteger(0);

        public ConnectSignal(int threadCount) {
            ready = new CountDownLatch(threadCount);
            workers.set(threadCount);
        }

        public void waitReady() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void start() {
            start.countDown();
        }

        /**
         * Example with three workers: the third failing call brings the count from 1 to 0 and
         * opens done. The earlier calls leave it closed.
         */
        public void oneWorkerDone() {
            if (workers.decrementAndGet() == 0) {
                done.countDown();
            }
        }

        public void waitDone() {
            try {
                done.await();
            } catch (InterruptedException e) {

            }
            // Runs even when the wait was interrupted, so workers stop once the caller stops
            // waiting.
            run.set(false);
        }

        public boolean isRunning() {
            return run.get();
        }
    }

    /**
     * Tries its addresses one at a time after the start signal. As an inner class it can publish
     * into mSocket and call prepare on the enclosing Connector.
     */
    protected class ConnectTask implements Runnable {
        private final ConnectSignal mSignal;
        private final List<String> mAddrList;
        private final InetSocketAddress mProxy;

        public ConnectTask(ConnectSignal signal, List<String> addrList, InetSocketAddress proxy) {
            mSignal = signal;
            mAddrList = addrList;
            mProxy = proxy;
        }

        @Override
        public void run() {
            int port = 0;
            ISocket socket = null;
            ConnectReporter reporter = new ConnectReporter();

            int loopTime = 0;

            // In concurrent mode a worker tries only the first address of its sublist. In
            // sequential mode the single worker holds the whole list and tries up to the first
            // three addresses.
            if (BasicConfig.instance().isConcurrentConnect()) {
                loopTime = 1;
            } else {
                loopTime = Math.min(mAddrList.size(), DEFAULT_THREAD_COUNT);
            }
            // Counts down ready before blocking on start, which matches the caller's order of
            // waitReady and then start.
            mSignal.ready.countDown();
            YLog.info(TAG, "connect worker is ready");
            try {
                mSignal.start.await();
            } catch (InterruptedException e) {

            }

            for (int i = 0; i < loopTime; ++i) {
                String addr = mAddrList.get(i);
                try {
                    YLog.info(TAG, "connect, worker begin");
                    SocketType socketType = BasicConfig.instance().getSocketType();
                    // A fresh socket is created for each address and closed again unless it
                    // becomes the published one.
                    socket = SocketFactory.createSocket(socketType);
                    YLog.debug(TAG, "ConnectTask, socket = %s", socket);
                    port = BasicConfig.instance().getAddrMgr().getPort(addr);
                    boolean succ = false;
                    long begin = SystemClock.elapsedRealtime();

                    // run is checked both before connecting and before the key exchange, so
                    // workers that are still going after the round ends start no new work.
                    if (!mSignal.isRunning()) {
                        YLog.warn(TAG, "connect is stopped");
                    } else if (!connect(socket, addr, port, reporter)) {
                        YLog.error(TAG, "connect, socket fails to connect %s:%d", addr, port);
                    } else if (!mSignal.isRunning()) {
                        YLog.warn(TAG, "connect is stopped");
                    } else if (!Connector.this.prepare(socket, reporter)) {
                        YLog.error(TAG, "connect, socket fails to prepare %s:%d", addr, port);
                    } else {
                        // Succeeds only if no other worker has published a socket yet. A worker
                        // that loses closes its own socket in the else branch.
                        succ = mSocket.compareAndSet(null, socket);
                    }

                    if (succ) {
                        YLog.info(TAG, "connect, succ to connect %s:%d", addr, port);
                        if (reporter != null) {
                            reporter.reportSuccess(addr, port, SystemClock.elapsedRealtime() - begin);
                        }
                        break;
                    } else {
                        socket.close();
                    }
                } catch (Exception e) {
                    YLog.error(TAG, "fail to connect, %s", e);
                    if (socket != null) {
                        socket.close();
                    }
                    if (reporter != null) {
                        reporter.reportFail(addr, port, e.toString());
                    }
                }
            }

            // Opens done directly once any connection exists, whether this worker made it or
            // another one did. Counting down a latch that is already open has no effect.
            if (isConnected()) {
                mSignal.done.countDown();
            } else {
                mSignal.oneWorkerDone();
            }
        }

        /**
         * Connects directly when no operator proxy is configured or Wi-Fi is active; a failure is
         * reported and turned into false. Otherwise each proxy is tried in shuffled order through
         * an HTTP tunnel until one connects.
         */
        private boolean connect(ISocket socket, String addr, int port, ConnectReporter reporter) {
            List<OperatorProxy> proxyList = BasicConfig.instance().getOperatorProxy();
            if (FP.empty(proxyList) || NetworkUtils.isWifiActive()) {
                YLog.debug(TAG, "No proxy, call socket.connect");
                boolean connectResult = false;
                try {
                    socket.connect(new InetSocketAddress(addr, port), mProxy);
                    connectResult = true;
                } catch (Exception e) {
                    if (reporter != null) {
                        reporter.reportFail(addr, port, e.toString());
                    }
                }
                return connectResult;
            }

            YLog.debug(TAG, "connect with tcp proxy");
            List<OperatorProxy> shuffledList = ServerAddrManager.shuffleList(proxyList);
            for (OperatorProxy op : shuffledList) {
                // HTTP-type proxies are never used here. WAP_TCP is used only when a proxy address
                // was given, and NET_TCP only when none was. With the null proxy from doConnect,
                // only NET_TCP and unlisted types are tried.
                switch (op.getType()) {
                    case OperatorProxyType.WAP_HTTP:
                    case OperatorProxyType.NET_HTTP:
                        continue;
                    case OperatorProxyType.WAP_TCP:
                        if (mProxy == null) {
                            continue;
                        }
                        break;
                    case OperatorProxyType.NET_TCP:
                        if (mProxy != null) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                HttpTunnelProxy proxy = new HttpTunnelProxy(op.getProxy(), op.getAuthInfo());
                if (proxy.connect(addr, port, socket, mProxy)) {
                    return true;
                } else {
                    if (reporter != null) {
                        // Each failed proxy is reported with its own address and port, and then
                        // the next proxy is tried.
                        reporter.reportFail(addr, port, "connect proxy fail", op.getProxy().addr, op.getProxy().port);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Filled in two steps: the subclass sets encryptedKey, the interval and the version, and
     * doExchangeKey then adds a cipher or an error code.
     */
    public static class ExchangeKeyResult {
        public EncryptCipher cipher;
        public byte[] encryptedKey;
        public ConnectReporter.ConnectErr err = ConnectReporter.ConnectErr.UNKNOWN;
        public final long heartBeatInterval;
        public final int serverVersion;

        public ExchangeKeyResult(long interval, int version) {
            heartBeatInterval = interval;
            serverVersion = version;
        }

    }

}
