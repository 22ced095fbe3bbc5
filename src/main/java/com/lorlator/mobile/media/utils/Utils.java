package com.lorlator.mobile.media.utils;

import android.content.Context;

import com.duowan.mobile.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;

/**
 * Small helpers of the media sdk: addresses, buffers and the device's CPU.
 */
public class Utils {
    /**
     * An IPv4 address held lowest byte first: 0x0100007F is 127.0.0.1.
     */
    public static String getIpString(int ip) {
        return (ip & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /**
     * The four bytes as an int, the first byte lowest.
     */
    public static int byte4ToInt(byte[] b) {
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
    }

    /**
     * The bytes between the buffer's position and its limit, as a new array; the position is left
     * where it was.
     */
    public static byte[] toBytes(ByteBuffer bb) {
        byte[] out = new byte[bb.remaining()];
        bb.duplicate().get(out);
        return out;
    }

    /**
     * The highest frequency of the first CPU in kHz, or -1 where the system does not tell.
     */
    public static int getMaxCpuFreq() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            return Integer.parseInt(reader.readLine().trim());
        } catch (Exception e) {
            return -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }

    public static boolean isSingleCpu() {
        return !new File("/sys/devices/system/cpu/cpu1").exists();
    }

    public static int getMyNetworkType(Context context) {
        return NetworkUtils.getMyNetworkType(context);
    }
}
