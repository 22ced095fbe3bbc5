/*
 * Looks up user names for a list of uids by sending a server request and returning the answer
 * through a listener. Each query gets a new sequence id; the listener is stored under it, the
 * request is sent and a 3-second timeout is scheduled. Whichever comes first, the matching reply
 * in onData or the timeout, removes the listener from the map and calls it, so each listener is
 * answered at most once.
 */
package com.yy.sdk.proto.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.yy.sdk.config.YYConfig;
import com.yy.sdk.proto.DataSource;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.service.IAppUserQueryListener;
import com.yy.sdk.util.Daemon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AppUserQuerier implements UriDataHandler {
	private static final int TIMEOUT_INTERVAL = 3000;
	private YYConfig mConfig;
	private DataSource mDataSource;
	private AtomicInteger mCurSeq;
	private HashMap<Integer, IAppUserQueryListener> mListeners;
	private Handler mHandler = Daemon.handler();

	public AppUserQuerier(Context context, DataSource dataSource, YYConfig config) {
		mDataSource = dataSource;
		mConfig = config;
		mListeners = new HashMap<Integer, IAppUserQueryListener>();
		mCurSeq = new AtomicInteger(0);

		// Registering here routes every reply with this URI to onData.
		mDataSource.regUriHandler(IProtoHelper.PCS_GetAppUserInfoByUidResURI, this);
	}

	private int getNextSeq() {
		return mCurSeq.incrementAndGet();
	}

	@Override
	public void onData(int uri, ByteBuffer data, boolean fromProxy) {
		// Replies are little-endian; replies relayed by a proxy carry an extra header that must be
		// skipped first.
		data.order(ByteOrder.LITTLE_ENDIAN);
		if (fromProxy) {
			IProtoHelper.skipHeader(data);	
		}
		if (uri == IProtoHelper.PCS_GetAppUserInfoByUidResURI) {
			PCS_GetAppUserInfoByUidRes res = new PCS_GetAppUserInfoByUidRes();
			try {
				res.unmarshall(data);
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
				return;
			}
			IAppUserQueryListener listener = null;
			synchronized (mListeners) {
				// A reply whose sequence id is unknown or already timed out finds no listener and
				// is dropped.
				listener = mListeners.remove(res.seqId);
			}
			if (listener != null) {
				int size = res.userNames.size();
				// An empty name map is reported as a failure, not as an empty success.
				if (size <= 0) {
					try {
						listener.onQueryFailed();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					int[] uids = new int[size];
					String[] names = new String[size];
					int i = 0;
					// uids[i] and names[i] are filled together, so both arrays share the map's
					// iteration order.
					for (Map.Entry<Integer, byte[]> entry : res.userNames.entrySet()) {
						uids[i] = entry.getKey();
						names[i] = new String(entry.getValue());
						++i;
					}
					try {
						listener.onQuerySucceed(uids, names);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	public void queryUserNamesViaUid(int[] uids, IAppUserQueryListener listener) {
		if (uids == null || uids.length <= 0) {
			if (listener != null) {
				try {
					listener.onQueryFailed();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// The counter starts at 0, so the first query uses sequence id 1.
		int seqId = getNextSeq();
		// With a null listener the request is still sent, but nobody receives the result.
		if (listener != null) {
			synchronized (mListeners) {
				mListeners.put(seqId, listener);
			}
		}
		PCS_GetAppUserInfoByUid req = new PCS_GetAppUserInfoByUid();
		req.appId = mConfig.appId();
		req.uid = mConfig.uid();
		req.seqId = seqId;
		for (int uid : uids) {
			req.unknownUids.add(uid);
		}

		ByteBuffer data = IProtoHelper.protoToByteBuffer(IProtoHelper.PCS_GetAppUserInfoByUidURI, req);
		mDataSource.ensureSend(data, IProtoHelper.PCS_GetAppUserInfoByUidResURI);
		postTimeoutCheck(seqId);
	}
	
	private void postTimeoutCheck(final int seq) {
		// Runs on the Daemon handler after 3000 ms; if the reply already removed the listener,
		// this does nothing.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				IAppUserQueryListener listener = null;
				synchronized (mListeners) {
					listener = mListeners.remove(seq);
				}
				if (listener != null) {
					try {
						listener.onQueryFailed();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}, TIMEOUT_INTERVAL);
	}
}
