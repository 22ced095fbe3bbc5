/*
 * A mutable record of one measured call, which HiidoProfiling fills and turns into statistics
 * fields. Defaults are act "webturnover", channel type HTTP (3), status UNKNOW (1) and platform
 * Android. The two-argument constructor stamps the current time in milliseconds and a use_time of
 * 0. getPlatformId reports the enum ordinal, so reordering Platform changes the numbers sent.
 */
package com.yy.androidlib.hiido.profiling;

public class ProfileData {
    private String act = "webturnover";
    /**
     * No unit is enforced. The two-argument constructor stores milliseconds, while HiidoProfiling
     * overwrites this field with seconds.
     */
    private long date ;
    private long uid;
    private String version;
    private String interfaceName;

    /**
     * Stored as a plain int rather than the enum, so any integer is accepted.
     */
    private int channelType = ChannelType.HTTP.value;

    private String appName;
    private long use_time;
    /**
     * The default is 1 (UNKNOW). This is distinct from 0, which is SUCCESS.
     */
    private int status = Status.UNKNOW.value;
    private Platform platform = Platform.Android;
    private int appId;

    public String bak1;  //预留字段1
    public String bak2;  //预留字段2
    public String bak3;  //预留字段3

    public ProfileData(long date,
                       String appName,
                       String interfaceName,
                       long use_time,
                       int status){
        this.date = date;
        this.appName = appName;
        this.interfaceName = interfaceName;
        this.use_time = use_time;
        this.status = status;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        // Null or empty input is ignored and the previous act is kept.
        if(act!=null && !"".equals(act)){
            this.act = act;
        }
    }

    public ProfileData(String appName,String interfaceName){
        this(System.currentTimeMillis(),appName,interfaceName,0,Status.UNKNOW.value);
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public int getChannelType() {
        return channelType;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setUse_time(long use_time) {
        this.use_time = use_time;
    }

    public long getUse_time() {
        return use_time;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * Returns the ordinal rather than a stored code: PC 0, WEB 1, Android 2, IOS 3. If setPlatform
     * was given null, this call throws NullPointerException.
     */
    public int getPlatformId() {
        return platform.ordinal();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return this.appId;
    }

    /**
     * Each channel's value runs from 1 to 4, while its ordinal starts at 0, so value and ordinal
     * differ by one.
     */
    public static enum ChannelType {
        IM(1),
        SERVICE(2),
        HTTP(3),
        MISAKA(4);

        public int value;

        ChannelType(int value) {
            this.value = value;
        }
    };

    /**
     * ERROR is -500, so status codes are not ordered by severity.
     */
    public static enum Status {
        SUCCESS(0),
        ERROR(-500),
        UNKNOW(1);

        public int value;

        Status(int value) {
            this.value = value;
        }
    }

    public static enum Platform {
        PC,
        WEB,
        Android,
        IOS
    }
}
