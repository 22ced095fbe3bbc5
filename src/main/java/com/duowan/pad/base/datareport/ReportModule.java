/*
 * Triggers UploadUtil's device information report at most once per fifteen minutes, starting after
 * a successful login. The constructor listens for the login event. The first login swaps that
 * listener for the module update event, whose handler compares the clock with the last report
 * time.
 */
package com.duowan.pad.base.datareport;

import com.duowan.ark.def.E_Event;
import com.duowan.ark.module.Module;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.sdk.def.E_Event_Biz;

public class ReportModule extends Module {

    private long mLastReportTime;
    /**
     * Minimum gap between reports: 900000 ms.
     */
    private final long KInteval;

    public ReportModule() {
        mLastReportTime = 0;
        KInteval = 15 * 60 * 1000;

        ModuleCenter.addEventTo(E_Event_Biz.E_LoginSuccessful, this, "onLoginSuccess");
    }

    /**
     * 登录成功后开始定时上报
     */
    public void onLoginSuccess(Integer event, Object[] args) {
        ModuleCenter.removeEventFrom(E_Event_Biz.E_LoginSuccessful, this, "onLoginSuccess");
        ModuleCenter.addEventTo(E_Event.E_ModuleUpdate, this, "onUpdate");
    }


    /**
     * 定时发送统计信息
     */
    public void onUpdate(Integer event, Object[] args) {
        long now = System.currentTimeMillis();
        // mLastReportTime starts at 0, so the first update after login sends at once. The time is
        // recorded even when doSend returns false for lack of network, so the next attempt waits a
        // full interval.
        if (now - mLastReportTime >= KInteval) {
            mLastReportTime = now;
            UploadUtil.doSend(ModuleCenter.gMainContext);
        }
    }

}
