/*
 * Puts received packets back in packet-id order and writes them to the file. mCurId is the next id
 * expected: a matching packet is written at once, and then any buffered successors are written.
 * Later ids wait in mDataMap, and lower ids are dropped as repeats. Call start() before onData, or
 * data is consumed without being written.
 */
package com.duowan.mobile.im.p2plinkd;

import com.duowan.mobile.parser.PP2PLinkdParser;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class UdpFileWriter {

	private final String mPath;
	private final ConcurrentHashMap<Integer, PP2PLinkdParser.UdpTransmitData> mDataMap = new ConcurrentHashMap<Integer, PP2PLinkdParser.UdpTransmitData>();
	private final AtomicReference<FileOutputStream> mOut = new AtomicReference<FileOutputStream>();
	private final AtomicInteger mCurId = new AtomicInteger();
	
	public UdpFileWriter(String path) {
		mPath = path;
	}
	
	public boolean start() {
		try {
			FileOutputStream out = new FileOutputStream(mPath);
			mOut.compareAndSet(null, out);
			return true;
		} catch (FileNotFoundException e) {
			
		}
		return false;
	}
	
	public void onData(PP2PLinkdParser.UdpTransmitData data) throws IOException{
		
		int curId = mCurId.get();
		// Example: expecting 3, packets 5 and 4 arrive and are buffered; then 3 arrives, and 3, 4
		// and 5 are written, so 6 is expected next.
		if (data.m_uPacketId.intValue() == curId) {
			FileOutputStream out = mOut.get();
			do {
				if (out != null) out.write(data.m_strInnerData);
				curId = mCurId.incrementAndGet();
				data = mDataMap.remove(curId);
			} while (data != null);
		} else if (data.m_uPacketId.intValue() > curId) {
			mDataMap.put(data.m_uPacketId, data);
		}
		
	}
	
	/**
	 * True while a gap remains before some buffered packet.
	 */
	public boolean hasDataToWrite() {
		return !mDataMap.isEmpty();
	}
	
	public void close() {
		FileOutputStream out = mOut.getAndSet(null);
		if (out != null) {
			try {
				out.flush();	
			} catch (IOException e) {
				
			} finally {
				try {
					out.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
}
