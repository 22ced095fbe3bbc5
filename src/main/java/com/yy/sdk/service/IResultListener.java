package com.yy.sdk.service;

import android.os.IInterface;
import android.os.RemoteException;

/** The end of an operation: success, or the error code it failed with. */
public interface IResultListener extends IInterface {
    void onOpSuccess() throws RemoteException;

    void onOpFailed(int error) throws RemoteException;
}
