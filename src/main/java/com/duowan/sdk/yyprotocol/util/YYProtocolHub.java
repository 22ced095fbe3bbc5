/*
 * Routes incoming protocol packets to handlers by uri. regProto must be called first to pair a uri
 * with a Marshallable class and a Slot on the host. dispatch then wraps the bytes in a Request,
 * creates and unmarshalls an instance of that class, and passes it to the uri's Slot. Packets
 * whose uri has no registered class are only logged.
 */
package com.duowan.sdk.yyprotocol.util;

import android.util.SparseArray;

import com.duowan.ark.event.Slot;
import com.duowan.ark.util.L;
import com.duowan.ark.util.Utils;
import com.duowan.sdk.yyprotocol.core.Marshallable;
import com.duowan.sdk.yyprotocol.core.Request;
import com.duowan.sdk.yyprotocol.core.Unpack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class YYProtocolHub {
	private int mSvid = 0;
	private SparseArray<Slot> mProtoHandlers;
	private SparseArray<Class<? extends Marshallable>> mProtoList;

	public YYProtocolHub(int svid) {
		super();
		this.mSvid = svid;
		mProtoHandlers = new SparseArray<Slot>();
		mProtoList = new SparseArray<Class<? extends Marshallable>>();
	}

	/**
	 * Registering the same uri again replaces both the class and the handler.
	 */
	public void regProto(int uri, Class<? extends Marshallable> clazz, Object host, String slotName) {
		mProtoList.put(uri, clazz);
		mProtoHandlers.put(uri, new Slot(host, true, slotName, clazz));
	}

	/**
	 * Uses the caller's uri instead of reading it from the packet header.
	 */
	public void dispatch(int srvId, int uri, byte[] data) {
		Request request = new Request(data);
		dispatch(srvId, uri, request);
	}

	public void dispatch(int srvId, byte[] data) {
		Request request = new Request(data);
		request.head();
		int uri = request.getUri().toInt();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		int size = data.length;
		// Logs uri >> 8, which drops the low byte that carries the svid under the layout asserted
		// in dispatch.
		String msg = df.format(new Date()) + "[yyprotocol]dispatch size: " + size + ", uri: " + (uri >> 8);
		msg = msg + ", srvId: " + srvId;
		L.info(this, msg);
		dispatch(srvId, uri, request);
	}

	private void dispatch(int srvId, int uri, Request request) {
		Marshallable obj = unmarshal(uri, request.getPackData());
		if (obj == null) {
			// The uri layout is (id << 8) + svid. With svid 88 and id 3, uri 856 gives (856 - 88)
			// >> 8 = 3, and the assertion checks that this round-trips.
			int id = (uri - mSvid) >> 8;
			Utils.dwAssert(((id << 8) + mSvid) == uri);
			L.info(this, "unknown proto, srvId: %d, id: %d", srvId, id);
		} else {
			Slot slot = mProtoHandlers.get(uri);
			if (slot != null) {
				slot.receive(obj);
			}
		}
	}

	/**
	 * The registered class needs an accessible no-argument constructor. If creation fails, null is
	 * returned and the packet is treated as unknown.
	 */
	private Marshallable unmarshal(int uri, Unpack up) {
		Marshallable m;

		Class<? extends Marshallable> clazz = mProtoList.get(uri);
		if (clazz == null) {
			m = null;
		} else {
			try {
				m = clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
			m.unmarshall(up);
		}
		return m;
	}
}
