/*
 * Finds the device's IPv4 address as an int with the first octet in the lowest byte and keeps it
 * in a static cache. The cache reads 0 until refreshAndGetLocalIp runs, after clearCachedLocalIp,
 * and after a failed query. parseNetAddress turns such an int and a port back into a socket
 * address.
 */
package com.lorlator.mobile.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

public class NetworkUtil {
    private static int sCurLocalIp = 0;

    public static int getCachedLocalIp() {
        return sCurLocalIp;
    }

    public static void clearCachedLocalIp() {
        sCurLocalIp = 0;
    }

    public static int refreshAndGetLocalIp() {
        sCurLocalIp = queryLocalIp();
        return sCurLocalIp;
    }

    /**
     * Returns the first non-loopback IPv4 address found, or 0 if there is none or enumeration
     * throws.
     */
    private static int queryLocalIp() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            int ip = 0;
                            byte[] b = inetAddress.getAddress();
                            ip += ((b[3] << 24) & 0xFF000000);
                            ip += ((b[2] << 16) & 0x00FF0000);
                            ip += ((b[1] << 8) & 0x0000FF00);
                            ip += ((b[0]) & 0x000000FF);


                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("yy-biz", "socket exception:", ex);
        } catch (Exception ex) {
            Log.e("yy-biz", "failed to get local ip", ex);
        }
        return 0;
    }

    // ip holds the address with its first octet in the lowest byte
    public static SocketAddress parseNetAddress(int ip, short port) {
        // ByteBuffer is big-endian, so putInt writes the highest byte first. For 0x1401A8C0 that
        // gives {20, 1, 168, 192}, and the swaps below restore {192, 168, 1, 20}.
        byte[] array = ByteBuffer.allocate(4).putInt(ip).array();
        int size = array.length;

        byte temp;
        // reverse the ip addr
        temp = array[0];
        array[0] = array[3];
        array[3] = temp;
        temp = array[1];
        array[1] = array[2];
        array[2] = temp;
        InetAddress addr;
        InetSocketAddress ia;
        try {
            addr = InetAddress.getByAddress(array);
            // This widens the short without sign, so a port of 50000 that arrives as -15536
            // becomes 50000 again.
            ia = new InetSocketAddress(addr, 0xffff & port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            ia = null;
        }
        return ia;
    }
}
