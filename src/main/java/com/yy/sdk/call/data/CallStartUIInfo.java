/*
 * Carries the details needed to show a call-start screen across a Parcel: nine ints, the remote
 * user's name and a missed flag. A Parcel is read back in the order it was written, so
 * writeToParcel and readFromParcel must list the fields in the same sequence. CREATOR rebuilds
 * instances through the private Parcel constructor.
 */
package com.yy.sdk.call.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallStartUIInfo implements Parcelable {

	public int mGid;
	public int mUid;
	public int mSid;
	public int mCalltype;
	public int mWidth;
	public int mHeight;
	public int mVersion;
	public int mSsrcid;
	public int mNetworkType;
	public String mRemoteUserName;
	public int mIsMissed;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mGid);
		dest.writeInt(mUid);
		dest.writeInt(mSid);
		dest.writeInt(mCalltype);
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeInt(mVersion);
		dest.writeInt(mSsrcid);
		dest.writeInt(mNetworkType);
		dest.writeString(mRemoteUserName);
		dest.writeInt(mIsMissed);
	}
	
	/**
	 * Must read fields in exactly the order writeToParcel writes them. Adding a field means
	 * inserting it at the same position in both methods.
	 */
	public void readFromParcel(Parcel in) {
		mGid = in.readInt();
		mUid = in.readInt();
		mSid = in.readInt();
		mCalltype = in.readInt();
		mWidth = in.readInt();
		mHeight = in.readInt();
		mVersion = in.readInt();
		mSsrcid = in.readInt();
		mNetworkType = in.readInt();
		mRemoteUserName = in.readString();
		mIsMissed = in.readInt();
	}
	
	/**
	 * Used by the platform to unparcel instances. newArray supplies typed arrays for parcelled
	 * lists.
	 */
	public static final Parcelable.Creator<CallStartUIInfo> CREATOR = new Parcelable.Creator<CallStartUIInfo>() {
		@Override
		public CallStartUIInfo createFromParcel(Parcel in) {
			return new CallStartUIInfo(in);
		}

		@Override
		public CallStartUIInfo[] newArray(int size) {
			return new CallStartUIInfo[size];
		}
	};

	public CallStartUIInfo() {
	}

	private CallStartUIInfo(Parcel in) {
		readFromParcel(in);
	}
}
