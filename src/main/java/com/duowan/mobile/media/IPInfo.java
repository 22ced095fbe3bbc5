/*
 * A serializable record of one server address: an int IP value, its TCP and UDP port lists and an
 * ISP type, with int-array copies of the ports for JNI callers and a readable string for logs.
 */
package com.duowan.mobile.media;

import android.text.TextUtils;

import com.duowan.mobile.utils.NetworkUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class IPInfo implements Serializable {
	/**
	 * The ISP codes are 0 for auto-detect and otherwise distinct powers of two, so each one
	 * occupies its own bit.
	 */
	public static final int ISP_AUTO_DETECT = 0;
	public static final int ISP_CTL = 1;
	public static final int ISP_CNC = 2;
	public static final int ISP_CNII = 4;
	public static final int ISP_EDU = 8;
	public static final int ISP_WBN = 16;

	/**
	 * Defaults to 0 and is rendered through NetworkUtils.getIpString.
	 */
	private int IP;
	private List<Integer> tcpPorts;
	private List<Integer> udpPorts;
	private int ispType;
	/**
	 * A public counter that starts at 0; nothing in this class changes it.
	 */
	public int usedCount;

	public IPInfo() {
		this.IP = 0;
		this.ispType = ISP_AUTO_DETECT;
		this.tcpPorts = null;
		this.udpPorts = null;
		this.usedCount = 0;
	}

	public void setIP(int ip) {
		this.IP = ip;
	}

	/**
	 * The list reference is stored as given, so later changes the caller makes to that list show
	 * up here.
	 */
	public void setTcpPorts(List<Integer> ports) {
		this.tcpPorts = ports;
	}

	public void setUdpPorts(List<Integer> ports) {
		this.udpPorts = ports;
	}

	public int getIP() {
		return this.IP;
	}

	public List<Integer> getTcpPorts() {
		return this.tcpPorts;
	}

	public List<Integer> getUdpPorts() {
		return this.udpPorts;
	}

	/**
	 * Unboxes the list in iteration order into a new int[]. A null list (the default) or a null
	 * element throws NullPointerException.
	 */
	public int[] getTcpPortsForJni() {
		int[] result;
		result = new int[this.tcpPorts.size()];

		int count = 0;
		Iterator<Integer> iter = this.tcpPorts.iterator();
		while (iter.hasNext()) {
			result[count++] = iter.next();
		}

		return result;
	}

	public int[] getUdpPortsForJni() {
		int[] result;
		result = new int[this.udpPorts.size()];

		int count = 0;
		Iterator<Integer> iter = this.udpPorts.iterator();
		while (iter.hasNext()) {
			result[count++] = iter.next();
		}

		return result;
	}

	public int getIspType() {
		return ispType;
	}

	public void setIspType(int type) {
		this.ispType = type;
	}

	public String getLog() {
		return toString();
	}
	
	@Override
    public String toString() {
        // Null port lists print as empty brackets. For example, TCP ports 80 and 443 with no UDP
        // list give "<ip> | Tcp ports: [80, 443] Udp ports: []".
        return String.format("%s | Tcp ports: [%s] Udp ports: [%s]",
                NetworkUtils.getIpString(IP), tcpPorts == null ? "" : TextUtils.join(", ", tcpPorts),
                udpPorts == null ? "" : TextUtils.join(", ", udpPorts));
    }
}
