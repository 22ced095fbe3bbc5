/*
 * Describes one server endpoint as an int IP with lists of TCP and UDP ports, and hands out ports
 * by least use. Setting a port list rebuilds a parallel list of per-port use counts, which
 * getTcpPort/getUdpPort raise and the reset and allUsed methods read or clear, so a port list must
 * be set before any of those are called. A one-shot flag per protocol makes the next get return
 * the previous port again without counting it. Equality and hashing look only at the IP and the
 * two port lists, ignoring counts, ISP type and flags.
 */
package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.media.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IPInfo implements Serializable {
	/**
	 * Each nonzero ISP value is a distinct power of two; ispType starts at the auto-detect value
	 * 0.
	 */
	static public int ISP_AUTO_DETECT = 0; //auto detect
	static public int ISP_CTL = 1; //电信	
	static public int ISP_CNC = 2; //联通
	static public int ISP_CNII = 4; //科研网
	static public int ISP_EDU = 8; //教育网
	static public int ISP_WBN = 16; //wifi and others
	private int IP = 0;
	private List<Integer> tcpPorts;
	private List<Integer> udpPorts;
	private int ispType = ISP_AUTO_DETECT;
	public int usedCount = 0;
	
	/**
	 * Parallel to the port lists: entry i counts how often port i was handed out; null until the
	 * matching setter runs.
	 */
	private List<Integer> tcpPortsUsedCount = null;
	private List<Integer> udpPortsUsedCount = null;
	private int lastUdpPort = 0;
	private int lastTcpPort = 0;
	/**
	 * When set, the next get call returns the last port once and clears the flag; before any pick
	 * the last port is 0.
	 */
	private boolean useLastUdpPort = false;
	private boolean useLastTcpPort = false;
	
	public IPInfo() {
		IP = 0;
		tcpPorts = null;
		udpPorts = null;
		usedCount = 0;
	}
	
	public void setIP(int ip) {
		this.IP = ip;
	}
	
	public void setTcpPorts(List<Integer> ports) {
		tcpPorts = ports;
		// A fresh zeroed count list replaces the old one, so earlier usage is dropped; a null list
		// throws at ports.size().
		this.tcpPortsUsedCount = new ArrayList<Integer>();
		for(int i = 0; i < ports.size(); i++) {
			tcpPortsUsedCount.add(0);
		}
	}
	
	public void setUdpPorts(List<Integer> ports) {
		udpPorts = ports;
		this.udpPortsUsedCount = new ArrayList<Integer>();
		for(int i = 0; i < ports.size(); i++) {
			udpPortsUsedCount.add(0);
		}
	}
	
	public void resetTcpPortsUsedCount() {
		for(int i = 0; i < tcpPortsUsedCount.size(); i++) {
			tcpPortsUsedCount.set(i, 0);
		}
	}
	
	public void resetUdpPortsUsedCount() {
		for(int i = 0; i < udpPortsUsedCount.size(); i++) {
			udpPortsUsedCount.set(i, 0);
		}
	}
	
	public int getTcpPort() {
		// Repeat branch: returns the last port without raising its count.
		if(useLastTcpPort) {
			useLastTcpPort = false;
			return this.lastTcpPort;
		}
		int minUsedCount = Integer.MAX_VALUE;
		int pos = -1;
		
		// Strict less-than keeps the first index among ties: counts [1,0,0] pick index 1, then
		// [1,1,0] pick index 2. An empty list leaves pos at -1 and the set call throws.
		for(int i = 0; i < tcpPorts.size(); i++) {
			if(tcpPortsUsedCount.get(i) < minUsedCount) {
				minUsedCount = tcpPortsUsedCount.get(i);
				pos = i;
			}
		}
		tcpPortsUsedCount.set(pos, tcpPortsUsedCount.get(pos) + 1);
		lastTcpPort = tcpPorts.get(pos);
		return this.lastTcpPort;
	}
	
	public int getUdpPort() {
		if(useLastUdpPort) {
			useLastUdpPort = false;
			return this.lastUdpPort;
		}
		int minUsedCount = Integer.MAX_VALUE;
		int pos = -1;
		
		for(int i = 0; i < udpPorts.size(); i++) {
			if(udpPortsUsedCount.get(i) < minUsedCount) {
				minUsedCount = udpPortsUsedCount.get(i);
				pos = i;
			}
		}
		udpPortsUsedCount.set(pos, udpPortsUsedCount.get(pos) + 1);
		lastUdpPort = udpPorts.get(pos);
		return this.lastUdpPort;
	}
	
	public void setUseLastTcpPort(boolean val) {
		this.useLastTcpPort = val;
	}
	
	public void setUseLastUdpPort(boolean val) {
		this.useLastUdpPort = val;
	}
	
	public boolean allUdpPortsUsed() {
		// True once every port has a count of at least one; an empty list also gives true.
		for(int i = 0; i < udpPortsUsedCount.size(); i++) {
			if(udpPortsUsedCount.get(i) == 0) {
				return false;
			}
		}
		return true;
	}
	
	public boolean allTcpPortsUsed() {
		for(int i = 0; i < tcpPortsUsedCount.size(); i++) {
			if(tcpPortsUsedCount.get(i) == 0) {
				return false;
			}
		}
		return true;
	}

	public int getIP() {
		return IP;
	}
	
	public List<Integer> getTcpPorts() {
		return tcpPorts;
	}
	
	public List<Integer> getUdpPorts() {
		return udpPorts;
	}
	
	public int getIspType() {
		return ispType;
	}
	
	public void setIspType(int ispType) {
		this.ispType = ispType;
	}
	
	/**
	 * Builds the IP text from Utils.getIpString, then '|Tcp Ports 80 443 Udp Ports 5000 ' with a
	 * space after each port; a null list adds only its label.
	 */
	public String getLog() {
		String info = "";
		info += Utils.getIpString(IP);
		info += "|";
		info += "Tcp Ports ";
		for(int i = 0; tcpPorts != null && i < tcpPorts.size(); i++) {
			info += tcpPorts.get(i);
			info += " ";
		}
		info += "Udp Ports ";
		for(int i = 0; udpPorts != null && i < udpPorts.size(); i++) {
			info += udpPorts.get(i);
			info += " ";
		}
		return info;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + IP;
		result = prime * result + ((tcpPorts == null) ? 0 : tcpPorts.hashCode());
		result = prime * result + ((udpPorts == null) ? 0 : udpPorts.hashCode());
		return result;
	}
	
	/**
	 * Same scheme as hashCode without the TCP list, so entries with equal IP and UDP ports share a
	 * group code whatever their TCP ports.
	 */
	public int groupCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + IP;
		result = prime * result + ((udpPorts == null) ? 0 : udpPorts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IPInfo other = (IPInfo) obj;
		if (IP != other.IP)
			return false;
		if (tcpPorts == null) {
			if (other.tcpPorts != null)
				return false;
		} else if (!tcpPorts.equals(other.tcpPorts))
			return false;
		if (udpPorts == null) {
			if (other.udpPorts != null)
				return false;
		} else if (!udpPorts.equals(other.udpPorts))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[MS:").append(Utils.getIpString(IP));
		builder.append(",tcp ports:").append(tcpPorts);
		builder.append(",udp ports:").append(udpPorts).append("]");
		return builder.toString();
	}
}
