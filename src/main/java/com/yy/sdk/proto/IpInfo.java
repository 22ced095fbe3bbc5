/*
 * Carries one address as an int with lists of TCP and UDP ports and implements the protocol's
 * binary encoding. It writes the 4-byte address, then each port list as a count-prefixed vector of
 * 2-byte shorts through IProtoHelper. size sums the same pieces, so a buffer sized from it fits
 * marshall exactly.
 */
package com.yy.sdk.proto;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * <li>结构体定义
 * 
 * <pre>
 *struct TIpInfo {
 *    int f0;// IP    
 *    list<short> f1;// tcp端口 
 *    list<short> f2;// udp端口 
 *};
 *
 * </pre>
 */
public class IpInfo implements Marshallable, Serializable {

	private static final long serialVersionUID = 1L;

	private int mIP;
	private Vector<Short> mTcpPorts;
	private Vector<Short> mUdpPorts;

	public IpInfo() {
	    mIP = 0;
		mTcpPorts = null;
		mUdpPorts = null;
	}

	public void setIP(int IP) {
		this.mIP = IP;
	}

	public void setTcpPorts(Vector<Short> tcpPorts) {
		this.mTcpPorts = tcpPorts;
	}

	public void setUdpPorts(Vector<Short> udpPorts) {
		this.mUdpPorts = udpPorts;
	}

	public int getIP() {
		return mIP;
	}

	public Vector<Short> getTcpPorts() {
		return mTcpPorts;
	}

	public Vector<Short> getUdpPorts() {
		return mUdpPorts;
	}
	
	public static String getIpString(int ip){
		return (ip & 0xff ) + "." +
				( ( ip >>> 8 ) & 0xff ) + "." +
				( ( ip >>> 16 ) & 0xff ) + "." +
				( ( ip >>> 24 ) & 0xff );
	}

	@Override
	public String toString() {
		String result = "";
		
		result += getIpString(mIP);
		result += "|";
		
		result += "Tcp Ports ";
		for (Short mTcpPort : mTcpPorts) {
			result += mTcpPort;
			result += " ";
		}
		
		result += "Udp Ports ";
		for (Short mUdpPort : mUdpPorts) {
			result += mUdpPort;
			result += " ";
		}
		
		return result;
	}

	/**
	 * Example: two TCP ports and one UDP port give 4 + (4 + 2 × 2) + (4 + 2) = 18; a null list
	 * counts as 4.
	 */
	@Override
	public int size() {
		int size = 4;
		size += IProtoHelper.calcMarshallSize(mTcpPorts);
		size += IProtoHelper.calcMarshallSize(mUdpPorts);
		return size;
	}

	@Override
	public ByteBuffer marshall(ByteBuffer bb) {
		bb.putInt(mIP);
		bb = IProtoHelper.marshall(bb, mTcpPorts, Short.class);
		bb = IProtoHelper.marshall(bb, mUdpPorts, Short.class);
		return bb;
	}

	/**
	 * Reads the fields in the order marshall wrote them; both port lists are replaced with new
	 * vectors, and buffer underflow becomes InvalidProtocolData.
	 */
	@Override
	public void unmarshall(ByteBuffer bb) throws InvalidProtocolData {
		try {
			mIP = bb.getInt();
			mTcpPorts = IProtoHelper.unMarshall(bb, mTcpPorts, Short.class);
			mUdpPorts = IProtoHelper.unMarshall(bb, mUdpPorts, Short.class);
		} catch (BufferUnderflowException e) {
			throw new InvalidProtocolData(e);
		} catch (InvalidProtocolData e) {
			throw e;
		}
	}
}
