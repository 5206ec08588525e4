/*
 * Hosts the MoreOptionSettingPage as the whole screen. On creation it writes the settings file if
 * the storage service exists but has none yet. When request 107 comes back, it reloads the
 * settings and applies the brightness and screen timeout values to this activity. Its result code
 * tells the caller whether the bookshelf must be refreshed.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.MoreOptionSettingPage;

public class MoreOptionSettingActivity extends BaseActivity {

    private MoreOptionSettingPage settingPage;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        settingPage = new MoreOptionSettingPage(this);
        setContentView(settingPage);
        setTitle(R.string.more_option_page_title);
        if (null != StorageService.instance() && !StorageService.instance().settingExist()) {
            ApplicationInfo.saveSetting(); // 保存setting文件
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            // Runs for any resultCode: the settings are reloaded into ApplicationInfo.setting
            // first, so the brightness and timeout applied next come from the stored file.
            case 107: {
                if (null != StorageService.instance() && null != ApplicationInfo.setting) {
                    StorageService.instance().loadSetting(ApplicationInfo.setting);
                    AndroidHardware.setActivityBrightness(this, ApplicationInfo.setting.globSetting.screenLight);
                    AndroidHardware.setScreenOffTimeOut(this, ApplicationInfo.setting.globSetting.screenCanSuspend);
                }
            }
                break;
        }
    }

    @Override
    protected int setResult(Bundle backBundle) {
        // When the page flags needBookshelfRefresh, the string resource id itself is used as the
        // result code; otherwise the base class result is used.
        return settingPage.needBookshelfRefresh ? R.string.sys_set_common_setting_restore : super.setResult(backBundle);
    }

}
