package com.yy.sdk.stat;

import java.io.Serializable;

/** One queued stat packet (header included) and the sequence its acknowledgement carries. */
public class HistoryItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public byte[] mData;
	public int seq;
}
