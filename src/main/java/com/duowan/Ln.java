/*
 * Static facade over the module center, the login model and the two reporting SDKs. Posting work
 * and checking the network go through ModuleCenter.callInterface with business interface keys.
 * Login state is read straight from LoginModel. Each reportEvent or reportError variant sends the
 * event to ArkReport and to the Hiido statistics SDK, tagged with the current uid.
 */
package com.duowan;

import com.duowan.ark.app.ArkReport;
import com.duowan.ark.module.E_Interface_I;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.sdk.def.E_Interface_Biz;
import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.sdk.LoginModel;
import com.yy.sdk.SelfInfoModel;

public class Ln {

    public static void post(Runnable r) {
        ModuleCenter.callInterface(E_Interface_Biz.E_post, r);
    }

    public static void postDelayed(Runnable r, long delay) {
        ModuleCenter.callInterface(E_Interface_Biz.E_postDelayed, r, delay);
    }

    public static boolean isOnline() {
        return LoginModel.isOnLine();
    }

    public static boolean isLoginRunning() {
        return LoginModel.isLogining();
    }

    public static boolean isUserLogined() {
        // Counts as logged in only when both login flags are true.
        return LoginModel.isUserLogin() && LoginModel.isLogined();
    }

    public static boolean isNetworkAvailable() {
        // The unboxing cast throws NullPointerException if the interface returns null, and
        // ClassCastException if it returns a non-Boolean.
        return (Boolean) ModuleCenter.callInterface(E_Interface_Biz.E_isNetworkAvailable);
    }

    public static Object call(E_Interface_I e_interface, Object... args) {
        return ModuleCenter.callInterface(e_interface, args);
    }

    public static int getUid() {
        // The uid is a long narrowed to int, so values outside the int range wrap around.
        return (int) SelfInfoModel.uid();
    }

    public static void reportEvent(String eventId) {
        ArkReport.event(eventId);
        HiidoSDK.instance().reportTimesEvent(getUid(), eventId, null);
    }

    public static void reportEvent(String eventId, String comment) {
        ArkReport.event(eventId, comment);
        HiidoSDK.instance().reportTimesEvent(getUid(), eventId, comment);
    }

    public static void reportEvent(String eventId, double acc) {
        ArkReport.event(eventId, acc);
        HiidoSDK.instance().reportCountEvent(getUid(), eventId, acc, null);
    }

    public static void reportEvent(String eventId, double acc, String comment) {
        // ArkReport gets the comment joined onto the event id, so "pay" with "fail" becomes
        // "payfail", while Hiido gets the id and the comment as separate arguments.
        ArkReport.event(eventId + comment, acc);
        HiidoSDK.instance().reportCountEvent(getUid(), eventId, acc, comment);
    }

    public static void reportError(String eventId, String errorMessage, String comment) {
        ArkReport.event(eventId, errorMessage);
        HiidoSDK.instance().reportErrorEvent(getUid(), eventId, errorMessage, comment);
    }

}
