/*
 * Forwards analytics calls to MobclickAgent using BaseApp.gContext and logs most of them through
 * L.info. The event methods send a plain count, a labelled event, an accumulated value or a
 * duration. The Activity resume and pause methods mark sessions. The Fragment variants report only
 * pages whose class carries the IAPage annotation, using the simple class name as the page name.
 * pageStart and pageEnd share sCurrentPage, so starting a page first closes whichever page is
 * still open.
 */
package com.duowan.ark.app;

import android.app.Activity;
import android.app.Fragment;

import com.duowan.ark.ui.annotation.IAPage;
import com.duowan.ark.util.L;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ArkReport {

    
    /**
     * eventID: ID, 依统计平台的具体页面进行填写
     */
    public static void event(String eventID) {

        MobclickAgent.onEvent(BaseApp.gContext, eventID);
        L.info(eventID, "report:event %s", eventID);
    }

    /**
     * eventID: ID, 依统计平台的具体页面进行填写 type: 自定义的字符串
     */
    public static void event(String eventID, String type) {

        MobclickAgent.onEvent(BaseApp.gContext, eventID, type);
        L.info(eventID, "report:event %s %s", eventID, type);
    }

    /**
     * accu: 对应以eventID为key的value, 并且会和同eventID的聚合显示
     */
    public static void event(String eventID, double accu) {

        // The value goes out twice: once as the label of eventID, and once under the key __ct__ of
        // a separate event whose name is "v" plus eventID. For example, eventID "play" with accu
        // 2.5 also sends event "vplay" with {__ct__: "2.5"}.
        MobclickAgent.onEvent(BaseApp.gContext, eventID,String.valueOf(accu));
        
        HashMap<String, String> accuMap = new HashMap<String, String>();
        accuMap.put("__ct__", String.valueOf(accu));
        MobclickAgent.onEvent(BaseApp.gContext, "v" + eventID, accuMap);
        L.info(eventID, "report:event %s %s", eventID, accu);
    }

    /**
     * eventID: ID, 依统计平台的具体页面进行填写 duration: 事件处理时间（以毫秒为单位）
     */
    public static void eventDuration(String eventID, long duration) {

        MobclickAgent.onEventDuration(BaseApp.gContext, eventID, duration);
        L.info(duration, "report:eventDuration %s", duration);
    }

    /**
     * eventID: ID, 依统计平台的具体页面进行填写 type: 自定义的字符串 duration: 事件处理时间（以毫秒为单位）
     */
    public static void eventDuration(String eventID, String type, long duration) {

        MobclickAgent.onEventDuration(BaseApp.gContext, eventID, type, duration);
        L.info(duration, "report:eventDuration %s", duration);
    }
    
    /**
     * Note: 需要在所有使用统计模块的 Activity的resume和pause方法中调用此方法
     */
    public static void resume(final Activity activity) {
        MobclickAgent.onResume(activity);
    }
    
    /**
     * Note: 需要在所有使用统计模块的 Activity的resume和pause方法中调用此方法
     */
    public static void pause(final Activity activity) {
        MobclickAgent.onPause(activity);
    }
    
    /**
     * 发送Fragment页面启动消息
     */
    public static void resume(final Fragment fragment) {
        Class<?> clazz = fragment.getClass();
        // Fragments without the IAPage annotation are skipped, so no page start is sent for them.
        if (clazz.getAnnotation(IAPage.class) != null) {
            pageStart(clazz.getSimpleName());
        }
    }
    
    /**
     * 发送Fragment页面退出消息
     */
    public static void pause(final Fragment fragment) {
        Class<?> clazz = fragment.getClass();
        if (clazz.getAnnotation(IAPage.class) != null) {
            pageEnd(clazz.getSimpleName());
        }
    }
    
        /**
     * 发送Fragment页面启动消息
     */
    public static void resume(final Class<? extends Fragment> clazz) {
        if (clazz.getAnnotation(IAPage.class) != null) {
            pageStart(clazz.getSimpleName());
        }
    }
    
    /**
     * Name of the page last started and not yet ended. It is static, unsynchronized, and shared by
     * pageStart and pageEnd.
     */
    private static String sCurrentPage = null;
    /**
     * 统计页面信息，此方法为手动上送信息
     */
    public static void pageStart(final String pageName) {
        // Ending the open page first keeps starts and ends paired. Starting B while A is open
        // sends pageEnd(A) and then pageStart(B).
        if(sCurrentPage != null){
            pageEnd(sCurrentPage);
        }
        
        MobclickAgent.onPageStart(pageName);
        L.info(pageName, "report:pageStart %s", pageName);
        sCurrentPage = pageName;
    }
    
    public static void pageEnd(final String pageName) {
        // The field is cleared whatever pageName is passed, even a name other than the stored
        // page.
        sCurrentPage = null;
        MobclickAgent.onPageEnd(pageName);
        L.info(pageName, "report:pageEnd %s", pageName);
    }
}
