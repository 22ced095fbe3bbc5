package com.yy.sdk.stat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.lorlator.mobile.video.stat.CallStat;

/**
 * The service's call statistics. The service hands it out as a binder inside the app's own
 * process, where Stub.asInterface gives back the object itself.
 */
public interface IStatManager extends IInterface {
	void logCallStart(CallStat stat) throws RemoteException;

	void sendStat(CallStat stat) throws RemoteException;

	int getSeq() throws RemoteException;

	void sendStatTest(CallStat stat, IStatResultListener listener) throws RemoteException;

	public static abstract class Stub extends Binder implements IStatManager {
		private static final String DESCRIPTOR = "com.yy.sdk.stat.IStatManager";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local object behind the binder; null for none or for one of another process. */
		public static IStatManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return iin instanceof IStatManager ? (IStatManager) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
