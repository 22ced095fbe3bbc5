/*
 * Template for handling one proto: onProtoArrived decides whether doHandleProto runs, then
 * onProtoHandled always runs and may ask, through the channel given to setDataChannel, for the
 * data channel to be treated as broken.
 */
package com.duowan.mobile.connection;

import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.utils.YLog;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ProtoProcessor {
	public static enum ProcessControl {
		Continue, 
		Skip,
		Break
	}

	private final AtomicReference<DataChannel> mChannel = new AtomicReference<DataChannel>();

	public void setDataChannel(DataChannel ch) {
		mChannel.set(ch);
	}

	/**
	 * Does nothing when no channel has been set.
	 */
	protected void reportBroken() {
		DataChannel ch = mChannel.get();
		if (ch != null) {
			ch.onBroken();
		}
	}

	/**
	 * Skip or Break from onProtoArrived only skips doHandleProto; only a Break from onProtoHandled
	 * reports the channel broken.
	 */
	public void handleProto(long index, IProto proto) {
		YLog.debug(this, "ProtoProcessor.handleProto, %d, proto.uri = %s", index, proto.getUri());
		ProcessControl pc = onProtoArrived(proto);
		if (pc == ProcessControl.Continue) {
			doHandleProto(proto);
		}
		pc = onProtoHandled(proto);
		if (pc == ProcessControl.Break) {
			YLog.debug("login", "Processor.onProtoHandled ask to break data channel");
			reportBroken();
		}
	}

	/**
	 * Called when proto arrived
	 */
	protected abstract ProcessControl onProtoArrived(IProto proto);

	/**
	 * Proto handling
	 */
	protected abstract void doHandleProto(IProto proto);

	/**
	 * Called when proto handled
	 */
	protected abstract ProcessControl onProtoHandled(IProto proto);
}
