package com.yy.sdk.stat;

import android.os.RemoteException;

/** Told whether a stat packet was acknowledged, or why sending it failed. */
public interface IStatResultListener {
	void onSuccess() throws RemoteException;

	void onFailed(int reason) throws RemoteException;
}
