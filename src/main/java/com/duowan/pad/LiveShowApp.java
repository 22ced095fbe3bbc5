/*
 * Sets environment values and loads configuration from an assets file before the base class
 * start-up runs, then launches a companion package if installed and starts push, tab, reporting
 * and portrait setup. It also registers a report module and chooses the upgrade URL by debug mode.
 */
package com.duowan.pad;

import android.content.Intent;

import com.duowan.BizApp;
import com.duowan.EnvConfig;
import com.duowan.ark.app.ArkConfig;
import com.duowan.ark.app.BaseApp;
import com.duowan.ark.easyxml.EasyXml;
import com.duowan.ark.module.ModuleCenter;
import com.duowan.ark.util.Utils;
import com.duowan.pad.base.datareport.ReportModule;
import com.duowan.pad.base.push.YPush;
import com.duowan.pad.homepage.tab.ChannelTabManage;
import com.duowan.sdk.util.HiidoReportHelper;
import com.duowan.sdk.util.PortraitUtil;

public class LiveShowApp extends BizApp {

    @Override
    public void onCreate() {
        // Both run before super.onCreate so the base application sees these values during its own
        // start-up.
        initEnvConfig();
        initArkConfig();
        super.onCreate();
        
        startTools();
        // 开启推送
        YPush.start(this);
        
        //首页TAB初始化
        ChannelTabManage.init();
        //datareport report
        HiidoReportHelper.getInstance();
        //用户首像加载
        PortraitUtil.loadPortrait();
    }

    private void initEnvConfig() {
        // 当前渠道号
        EnvConfig.sFromToken = "yym09apad";
        // 多渠道日志标记
        EnvConfig.sLogTag = "yyliveshow";
        EnvConfig.sExternalDataFolderName = "yyliveshow";
    }

    private void initArkConfig() {
        String xml = Utils.readAssets(this, "ark.config");
        try {
            ArkConfig arkConfigTmp = EasyXml.parse(ArkConfig.class, xml);
            BaseApp.gArkConfig = arkConfigTmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRegisterModules() {
        super.onRegisterModules();
        ModuleCenter.register(new ReportModule(), "yy");
    }

    @Override
    public String getUpgradeUrl() {
        return Utils.isDebugMode(this) ? this.getString(R.string.daily_update_url) : this.getString(R.string.update_url);
    }
    
    private void startTools() {
        try {
            // A null intent means the package is absent and nothing starts; FLAG_ACTIVITY_NEW_TASK
            // is needed because an Application context has no activity task.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.duowan.yytools");
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
