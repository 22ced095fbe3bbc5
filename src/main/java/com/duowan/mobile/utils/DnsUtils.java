package com.duowan.mobile.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

public class DnsUtils {

    private final static String HTTP_HEAD = "http://";
    /**
     * Maps a host to its resolved address strings. Entries are added after the first successful
     * lookup and are never removed. It is a plain, unsynchronized HashMap.
     */
    private static HashMap<String, List<String>> sMap = new HashMap<String, List<String>>();

    public static Collection<String> translateToIpForm(
        Collection<String> urls, Collection<String> defaultIfFailed)
    {
        try {
            List<String> ret = translateToIpFormOrThrow(urls);
            // An empty result, including one from empty input, yields the caller's default. A
            // failed lookup for any single host also yields the default and abandons the whole
            // batch.
            return FP.empty(ret) ? defaultIfFailed : ret;
        } catch (UnknownHostException e) {
            YLog.error(DnsUtils.class, e);
            return defaultIfFailed;
        }
    }

    public static List<String> translateToIpFormOrThrow(Collection<String> oriUrls)
            throws UnknownHostException
    {
        // The HashSet drops duplicate urls, so output order follows set iteration rather than
        // input order.
        HashSet<String> urls = new HashSet<String>();
        urls.addAll(oriUrls);
        List<String> ret = new ArrayList<String>();
        for (String url : urls) {
            YLog.debug("DnsUtils", "lcy url : %s", url);
            List<String> ips = translateToIpFormOrThrow(url, null);
            if (ips != null) {
                ret.addAll(ips);
            }
        }
        return ret;
    }

    /*
     * Splits the url into (scheme prefix) + (host) + (":port/path" suffix)
     * and replaces the host with each of its resolved ips.
     */
    public static List<String> translateToIpFormOrThrow(String url, List<String> returnOnFail)
            throws UnknownHostException
    {
        if (url == null) {
            // returnOnFail is used only for a null url. Lookup failures throw instead.
            return returnOnFail;
        }

        final boolean startWithHttp = url.startsWith(HTTP_HEAD);
        int portPos = getPortPos(url);
        if (portPos == -1 && !startWithHttp) {
            // url 是一个主机名
            return getIpsOfHostOrThrow(url);
        } else {
            String prefix = startWithHttp ? HTTP_HEAD : "";
            if (portPos == -1) {
                int slash = url.indexOf('/', prefix.length());
                portPos = slash == -1 ? url.length() : slash;
            }
            String suffix = url.substring(portPos);
            YLog.verbose(DnsUtils.class, "lcy prefix %s, suffix %s", prefix, suffix);

            String host = url.substring(prefix.length(), portPos);
            List<String> ips = getIpsOfHostOrThrow(host);
            ArrayList<String> ret = new ArrayList<String>();
            for (String ip : ips) {
                YLog.debug(DnsUtils.class, "lcy ip %s", ip);
                ret.add(prefix + ip + suffix);
            }
            return ret;
        }
    }

    private static int getPortPos(String url) {
        int start = 0;
        if (url.startsWith(HTTP_HEAD)) {
            start = HTTP_HEAD.length();
        }
        for (int i = start; i < url.length(); i++) {
            if (url.charAt(i) == ':') {
                return i;
            }
        }
        return -1;
    }

    private static List<String> getIpsOfHostOrThrow(String host) throws UnknownHostException {
        List<String> ips = null;
        ips = sMap.get(host);
        if (ips == null) {
            List<String> ret = new ArrayList<String>();
            InetAddress[] addrs = InetAddress.getAllByName(host);
            // If the address array is empty, nothing is cached and null is returned.
            if (!FP.empty(addrs)) {
                for (InetAddress addr : addrs) {
                    ret.add(addr.getHostAddress());
                }
                sMap.put(host, FP.toList(ret));
                ips = ret;
            }
        }
        return ips;
    }

    public final static String REG_URL =
            "\\(?(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";

    /**
     * 判断是否是url
     * 
     * @param text
     * @return true if the whole text is a url
     */
    public static boolean isUrl(String text) {
        if (text == null) {
            return false;
        }
        String reg = "^\\(?(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]$";
        return Pattern.matches(reg, text);
    }
}
