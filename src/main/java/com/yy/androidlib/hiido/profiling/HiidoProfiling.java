/*
 * Times a request and reports the result as a statistics event through HiidoSDK. The public report
 * takes a start timestamp in milliseconds, derives the elapsed time, and builds a ProfileData from
 * the URL's encoded path together with this instance's act, appId and version. The private report
 * then strips whitespace from the path, turns the record into a StatisContent and sends it under
 * the act key. setAppId and setVersion must be called before reporting; otherwise appId 0 and a
 * null version are sent.
 */
package com.yy.androidlib.hiido.profiling;

import android.net.Uri;
import android.util.Log;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.StatisContent;

public class HiidoProfiling  {

    private static String TAG = "HiidoProfiling";

    /**
     * Event key used for every report from this instance. Both setAct and the two-argument
     * constructor ignore null or empty values and keep this default.
     */
    private String act = "webturnover";
    private int appId;
    private String version;


    private final String AppName;

    public HiidoProfiling(String AppName) {
        this.AppName = AppName;
    }

    public HiidoProfiling(String AppName,String act) {
        this.AppName = AppName;
        if(act != null && !"".equals(act)){
            this.act = act;
        }
    }

    /**
     * Null data or a null interface name only logs a warning. A name made up entirely of
     * whitespace becomes empty and is dropped without any log.
     */
    private void report(ProfileData data) {
        if(data==null) {
            Log.w(TAG, "report interface wasting time error causing by arguments isChann null");
        } else {
            String interfaceName = data.getInterfaceName();
            if(interfaceName==null) {
                Log.w(TAG, "report interface wasting time error causing by arguments[:interfaceName] is null");
            } else {
                // The pattern removes every whitespace character anywhere in the path; for
                // example, "/a b/c" becomes "/ab/c".
                interfaceName = interfaceName.replaceAll("\\s*","");
                if(interfaceName.length()!=0) {
                    data.setInterfaceName(interfaceName);
                    String act = data.getAct();
                    StatisContent c = statisContent(data);
                    HiidoSDK.instance().reportStatisticContent(act, c);
                }
            }
        }
    }

    /**
     * 上报一个接口的使用情况
     * @param start 开始时间戳, 用于计算耗时
     * @param url 请求的url
     * @param status 请求的返回值
     * @param type 请求的类型 {@link com.yy.androidlib.hiido.profiling.ProfileData.ChannelType}
     */
    public void report(long start, String url, int status, int type) {
        // use_time is in milliseconds, but date is stored in whole seconds by integer division.
        // For example, a start of 12345 gives a date of 12, and an end of 12845 gives a use_time
        // of 500.
        long end = System.currentTimeMillis();
        long usetime = end - start;

        ProfileData data = profileData(url,type);
        // A URL with no path yields null, and then nothing is reported.
        if(data !=null ) {
            data.setDate(start/1000);
            data.setStatus(status);
            data.setUse_time(usetime);
            report(data);
        }
    }



    /**
     * 根据url创建ProfileData, path为空时返回null
     */
    private ProfileData profileData(String url, int type) {
        // Only the encoded path is kept as the interface name, so the host and query do not affect
        // it.
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath();
        ProfileData data = null;
        if(path != null && !"".equals(path)) {
            data =  new ProfileData(getAppName(), path);
            data.setAct(getAct());
            data.setAppId(getAppId());
            data.setVersion(getVersion());
            data.setChannelType(type);
        }
        return data;
    }


    /**
     * uid is never set in this class, so it is sent as ProfileData's default of 0. plat is the
     * Platform ordinal, which is 2 for the default Android.
     */
    private StatisContent statisContent(ProfileData data){
        StatisContent content = new StatisContent();
        content.put("act",data.getAct());
        content.put("time", data.getDate());
        content.put("uid", data.getUid());
        content.put("appid", data.getAppId());
        content.put("use_time", data.getUse_time());
        content.put("ver", data.getVersion());
        content.put("busitype", data.getInterfaceName());
        content.put("channeltype", data.getChannelType());
        content.put("status", data.getStatus());
        content.put("busi", data.getAppName());
        content.put("plat", data.getPlatformId());
        return content;
    }

    /**
     * 设置统计参数, 默认为 webturnover
     */
    public void setAct(String act){
        // Affects only reports made after this call, because profileData copies act into each new
        // record.
        if(act!=null && !"".equals(act)){
            this.act = act;
        }
    }

    /**
     * 获取统计参数
     */
    public String getAct() {
        return this.act;
    }

    public String getAppName() {
        return AppName;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }
}
