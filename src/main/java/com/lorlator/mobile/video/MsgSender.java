/*
 * Posts messages through an Android Messenger set by setMessenger, each with a numeric what code
 * and, for most, a Bundle of named values. While no messenger is set, every send method only logs
 * a warning. A RemoteException from send is caught and reported rather than thrown.
 */
package com.lorlator.mobile.video;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorlator.mobile.util.Log;

public class MsgSender {
	private Messenger mMessenger;

	public void setMessenger(Messenger sender) {
		mMessenger = sender;
	}

	public void sendSimpleCmd(int msgType) {
		if (mMessenger == null) {
			Log.w("yy-biz","sendSimpleCmd: null mMessenger");
		}
		else if (mMessenger != null) {
			try {
				// A null target is enough here, since Messenger.send delivers the message to its
				// own handler.
				mMessenger.send(Message.obtain(null, msgType));
			} catch (Exception e) {
				Log.e("yy-biz","send message to Video CallBack failed", e);
			}
		}
	}

	// send image size get callback
	public void sendImage(int width, int height) {
		if (mMessenger == null) {
			Log.w("yy-biz","sendImage: null mMessenger");
		}
		else if (mMessenger != null) {
			try {
				// Code 6001 carries the size under IMAGEWIDTH and IMAGEHEIGHT, and the receiver
				// must read these exact keys.
				Message msg = Message.obtain(null, 6001);
				Bundle data = new Bundle();
				data.putInt("IMAGEWIDTH", width);
				data.putInt("IMAGEHEIGHT", height);
				msg.setData(data);
				mMessenger.send(msg);
			} catch (Exception e) {
				Log.e("yy-biz","send message to Video CallBack failed", e);
			}
		}
	}

	public void sendStatistics(int readCodeRate,int writeCodeRate,int bytesRecv,int bytesSend)
	{
		if (mMessenger == null) {
			Log.w("yy-biz","sendStatistics: null mMessenger");
		}
		else if (mMessenger != null) {
			try {
			    // Code 5008 carries four ints, keyed by the parameter names.
			    Message msg = Message.obtain(null, 5008);
			    Bundle data = new Bundle();
			    data.putInt("readCodeRate",    readCodeRate);
			    data.putInt("writeCodeRate",   writeCodeRate);
			    data.putInt("bytesRecv",       bytesRecv);
			    data.putInt("bytesSend",       bytesSend);
				msg.setData(data);
				mMessenger.send(msg);
			} catch (Exception e) {
				Log.e("yy-biz","send message to Video CallBack failed", e);
			}
		}
	}

	public void sendLossRate(float loss) {
		if (mMessenger == null) {
			Log.w("yy-biz", "sendStatistics: null mMessenger");
			return;
		}

		// Unlike the other methods, this builds the message before the try, catches only
		// RemoteException, and prints the stack trace instead of logging it.
		Message msg = Message.obtain(null, 5009);
		Bundle data = new Bundle();
		data.putFloat("lossRate", loss);
		msg.setData(data);
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
