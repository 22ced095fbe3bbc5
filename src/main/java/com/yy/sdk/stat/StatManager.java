/*
 * Queues call statistics and delivers them one at a time over linkd, resending until the server
 * acknowledges each one. Stats from sendStat, and any unfinished-call record found at startup, are
 * converted to a 512200 packet, pushed onto the HistoryQueue and saved to disk. startStatSend
 * hands the queue head to ensureSend. It then arms a timeout that resends the item and reports
 * STAT_SEND_TIMEOUT each time it fires. A 512456 response with the matching sequence removes that
 * item, saves the queue and posts the next send. Linkd state 2 starts sending; any other state
 * stops it.
 */
package com.yy.sdk.stat;

import android.content.Context;
import android.os.RemoteException;

import com.lorlator.mobile.video.stat.CallStat;
import com.yy.sdk.linkd.ILinkdConnStatListener;
import com.yy.sdk.linkd.LinkdManager;
import com.yy.sdk.outlet.SDKTimeouts;
import com.yy.sdk.proto.IProtoHelper;
import com.yy.sdk.proto.InvalidProtocolData;
import com.yy.sdk.proto.UriDataHandler;
import com.yy.sdk.util.Daemon;
import com.yy.sdk.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StatManager extends IStatManager.Stub implements UriDataHandler {
	private static final String TAG = "stat-manager";
	private static final int SEND_TIMEOUT = SDKTimeouts.IP_READ_TIMEOUT;

	private HistoryQueue mHistories;
	private HistoryItem mSendItem;
	private Context mContext;
	private LinkdManager mLinkdManager;
	private int mSeqBegin;
	private LinkdConnStatListener mLinkdConnStatLisntener;
	private IStatResultListener mStatResultListener;
	private CurrentCall mCurrentCall;
	private volatile boolean mIsSending;
	private boolean mRestored;

	public final static int STAT_SEND_TIMEOUT = 1;
	public final static int STAT_LINKD_DISCONNECT = 2;

	public StatManager(Context ctx, LinkdManager manager) {
		mHistories = new HistoryQueue();
		mSendItem = null;
		mSeqBegin = 0;
		mLinkdConnStatLisntener = new LinkdConnStatListener();
		mIsSending = false;
		mStatResultListener = null;

		mContext = ctx;
		mLinkdManager = manager;
		// Registers this object for 512456 responses, which onData matches against the item in
		// flight.
		mLinkdManager.regUriHandler(512456, this);
		mLinkdManager.addConnStatListener(mLinkdConnStatLisntener);

		mCurrentCall = new CurrentCall(ctx);

		// Restoring from disk runs on the Daemon handler instead of the caller's thread.
		Daemon.handler().post(new Runnable() {
			@Override
			public void run() {
				// restore saved histories and the record of a call that did not finish
				restoreHistories();
				if (mHistories == null || mHistories.isEmpty())
					Log.d(TAG, "loaded histories, no histories.");
				else
					Log.i(TAG, "loaded histories count=" + mHistories.size());

				CallStat curCall = mCurrentCall.loadLastCall();
				if (curCall != null) {
					PClientCallStaticPkg oc = new PClientCallStaticPkg();
					oc.convert(curCall);
					ByteBuffer buffer = IProtoHelper.protoToByteBuffer(512200, oc);
					HistoryItem item = new HistoryItem();
					item.mData = buffer.array();
					item.seq = curCall.mSequence;

					if (mHistories == null) {
						mHistories = new HistoryQueue();
					}
					Log.e(TAG, "loaded a crashed call record, ts=" + curCall.timestamp + "\n" + curCall);
					// This only queues and saves the recovered record; sending starts on the next
					// linkd connect or sendStat.
					saveStat(item);
				}
				// Runs whether or not a record was found, so a recovered call is queued once.
				mCurrentCall.clearCurCall();
			}
		});
	}

	@Override
	public void logCallStart(CallStat stat) {
		// The record stays on disk until sendStat clears it, so a crash mid-call leaves it for the
		// next startup.
		mCurrentCall.saveCurCall(stat);
	}

	@Override
	public synchronized void sendStat(CallStat stat) throws RemoteException {
		PClientCallStaticPkg oc = new PClientCallStaticPkg();
		oc.convert(stat);
		ByteBuffer buffer = IProtoHelper.protoToByteBuffer(512200, oc);

		HistoryItem newItem = new HistoryItem();
		newItem.mData = buffer.array();
		newItem.seq = stat.mSequence;

		saveStat(newItem);
		// While a send is in progress the new item just waits in the queue; the success path posts
		// the next startStatSend.
		if (!mIsSending) {
			Daemon.handler().post(new Runnable() {
				@Override
				public void run() {
					startStatSend();
				}
			});
		}
		mCurrentCall.clearCurCall();
	}

	@Override
	public void onData(int svcId, ByteBuffer data, boolean has_header) {
		// Response fields are little-endian, so the order must be set before skipHeader and
		// unmarshall read them.
		data.order(ByteOrder.LITTLE_ENDIAN);
		if (has_header)
			IProtoHelper.skipHeader(data);

		if (svcId == 512456) {
			PClientCallStaticPkgRes res = new PClientCallStaticPkgRes();
			try {
				res.unmarshall(data);
				Log.v(TAG, res.toString());

				synchronized (this) {
					// A response for a different sequence, or one arriving when nothing is in
					// flight, is ignored.
					if (null == mSendItem || res.mSequence != mSendItem.seq)
						return;

					statSendSuccess();
				}
			} catch (InvalidProtocolData e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the saved histories once. saveStat calls it first, so a stat sent before the posted
	 * task ran is queued behind them instead of overwriting their file.
	 */
	private synchronized void restoreHistories() {
		if (!mRestored) {
			mRestored = true;
			mHistories = HistoryQueue.load(mContext);
		}
	}

	private void saveStat(HistoryItem item) {
		restoreHistories();
		if (mHistories == null) {
			mHistories = new HistoryQueue();
		}
		mHistories.push(item);
		mHistories.save(mContext);
	}

	private void startTimeoutCheck() {
		Daemon.handler().postDelayed(mTimeoutCheck, SEND_TIMEOUT);
	}

	private Runnable mTimeoutCheck = new Runnable() {
		@Override
		public void run() {
			notifyResult(false, STAT_SEND_TIMEOUT);
			// The check re-arms itself before resending, so it repeats every SEND_TIMEOUT until
			// removeTimeoutCheck.
			startTimeoutCheck();
			mLinkdManager.ensureSend(mSendItem.mData, 512456);
		}
	};

	private void removeTimeoutCheck() {
		Daemon.handler().removeCallbacks(mTimeoutCheck);
	}

	private void statSendSuccess() {
		removeTimeoutCheck();
		HistoryItem sentItem = mSendItem;
		mSendItem = null;

		notifyResult(true, 0);

		// The item in flight was taken from the head, but a push to a full queue may have dropped
		// it since, so the head is removed only if it is still that item.
		if (!mHistories.isEmpty() && mHistories.getFirst() == sentItem)
			mHistories.removeFirst();
		// Saved even when the head was not removed, so the file matches the queue in memory.
		mHistories.save(mContext);
		Daemon.handler().post(new Runnable() {
			@Override
			public void run() {
				startStatSend();
			}
		});
	}

	private synchronized void startStatSend() {
		if (mHistories == null || mHistories.isEmpty()) {
			Log.d(TAG, "startStatSend, history queue empty");
			// Clearing the flag lets the next sendStat post a fresh start.
			mIsSending = false;
			return;
		}

		Log.d(TAG, "startStatSend, begin send");
		mIsSending = true;
		// The item stays at the head until it is acknowledged, so a restart or disconnect sends it
		// again.
		mSendItem = mHistories.getFirst();
		mLinkdManager.ensureSend(mSendItem.mData, 512456);
		startTimeoutCheck();
	}

	public synchronized void stopSendAndSaveStat() {
		// mSendItem and the queue are kept, so the same head is sent again once linkd reconnects.
		mIsSending = false;
		removeTimeoutCheck();

		notifyResult(false, STAT_LINKD_DISCONNECT);
	}

	private class LinkdConnStatListener implements ILinkdConnStatListener {
		@Override
		public void onLinkdConnStat(int stat) {
			if (stat == 2) {
				Log.d(TAG, "LinkdConnStatListener, linkd connected");
				startStatSend();
			} else {
				Log.d(TAG, "LinkdConnStatListener, linkd disconnect + " + stat);
				stopSendAndSaveStat();
			}
		}
	}

	@Override
	public synchronized int getSeq() {
		// Seeded on the first call from the current time in milliseconds truncated to int; each
		// call then returns the value and increments it.
		if (mSeqBegin == 0) {
			mSeqBegin = (int) System.currentTimeMillis();
		}
		return mSeqBegin++;
	}

	@Override
	public synchronized void sendStatTest(CallStat stat, IStatResultListener listener) throws RemoteException {
		// The listener stays set, so it also receives results for every later send.
		mStatResultListener = listener;
		sendStat(stat);
	}

	private synchronized void notifyResult(boolean issuccess, int reason) {
		if (mStatResultListener != null) {
			try {
				if (issuccess) {
					mStatResultListener.onSuccess();
				} else {
					mStatResultListener.onFailed(reason);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
