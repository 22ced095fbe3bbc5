/*
 * Holds the shared pieces of the statistics report URLs built by HeartBeatUtil and UploadUtil:
 * server base addresses, the fixed path, the salt mixed into the MD5 key, parameter prefixes and a
 * few fixed values. Both builders take the first server address, append the path and a literal
 * "?act=" with the act value, then concatenate these prefixes with their values.
 */
package com.duowan.pad.base.datareport;

/**
 * Hiido report defines
 */
public class Constant {

    /**
     * 计算请求 key 时使用的签名串
     */
    public static final String HIIDO_MAGIC_STRING = "<HIIDO_SECRET>";
    /**
     * 访问请求uri的固定格式
     */
    public static final String HIIDO_URL_PATH = "c.gif";
    /**
     * 上报服务器地址列表
     */
    public static final String[] HIIDO_URL =
            {
                    "http://ylog.example/",
                    "http://203.0.113.91/",
                    "http://203.0.113.92/",
                    "http://203.0.113.93/",
                    "http://203.0.113.94/",
                    "http://203.0.113.95/",
                    "http://203.0.113.96/",
                    "http://203.0.113.97/",
                    "http://203.0.113.98/"
            };


    /**
     * Each of these prefixes starts with '&' so a builder can append it right after the leading
     * act parameter. The heartbeat sends most of them as a constant zero, while VT, SIN and SMN
     * carry its accumulated counters.
     */
    public static final String SCP = "&scp=";
    public static final String SGP = "&sgp=";
    public static final String TPP = "&tpp=";
    public static final String SJP = "&sjp=";
    public static final String SJM = "&sjm=";
    public static final String IMPPS = "&impps=";
    public static final String IMPPV = "&imppv=";
    public static final String VT = "&vt=";
    public static final String SIN = "&sin=";
    public static final String SMN = "&smn=";
    public static final String GMSG = "&gmsg=";
    public static final String IMSN = "&imsn=";
    public static final String IMST = "&imst=";
    public static final String IMPN = "&impn=";

    /**
     * Identity, signing and version fields. KEY carries the MD5 of the act value, the epoch
     * seconds and HIIDO_MAGIC_STRING, and TIME must carry that same epoch string.
     */
    public static final String IMEI = "&imei=";
    public static final String SID = "&sid=";
    public static final String TEMPID = "&tempid=";
    public static final String TIME = "&time=";
    public static final String UID = "&uid=";
    public static final String VER = "&ver=";
    public static final String SYS = "&sys=";
    public static final String KEY = "&key=";
    public static final String ACT = "act=";
    public static final String MAC = "&mac=";

    /**
     * Channel and viewing fields sent by the heartbeat URL. NTM is the network type field, sent by
     * UploadUtil instead.
     */
    public static final String SIDSUB = "&sidsub=";
    public static final String STH = "&sth=";
    public static final String STP = "&stp=";
    public static final String MODE = "&mode=";
    public static final String MSG = "&msg=";
    public static final String NTM = "&ntm=";
    public static final String SSN = "&ssn=";
    public static final String SST = "&sst=";


    /**
     * Values for the act parameter. Each is also the first part of the string hashed into KEY, so
     * the two must match within one request.
     */
    public static final String ACT_HEARTBEAT = "padyydo";
    public static final String ACT_INFO = "padyyinfo";


    public static final int NORMAL_CHANNEL = 1;
    public static final int WONDERFUL_WORLD_CHANNEL = 2;

    /**
     * Channel type sent as stp; the heartbeat always sends CHANNEL_STP_VIDEO.
     */
    public static final int CHANNEL_STP_VIDEO = 1;
    public static final int CHANNEL_STP_AUDIO = 2;
}
