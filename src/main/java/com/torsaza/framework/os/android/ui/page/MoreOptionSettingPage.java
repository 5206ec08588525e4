package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.activity.AppSettingActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * More options of the app: start-up and quit behaviour, the reading settings screen, backup,
 * restore and clearing of the shelf data, and the cache cleaner (CleanerPage). Restoring or
 * clearing sets needBookshelfRefresh, so the shelf reloads when the screen closes.
 */
public class MoreOptionSettingPage extends ScrollView {

    /**
     * the shelf data changed here.
     */
    public boolean needBookshelfRefresh = false;

    private final Activity mActivity;

    public MoreOptionSettingPage(Activity act) {
        super(act);
        this.mActivity = act;
        initUI();
    }

    private void initUI() {
        LinearLayout page = SettingRows.newPage(mActivity);
        SettingRows.addLabel(page, "常规");
        SettingRows.addCheck(page, "启动时打开上次阅读的书", !ApplicationInfo.setting.globSetting.startupShowBookShelf,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ApplicationInfo.setting.globSetting.startupShowBookShelf = !isChecked;
                        ApplicationInfo.saveSetting();
                    }
                });
        SettingRows.addCheck(page, "退出时提示", ApplicationInfo.setting.globSetting.showQuitConfirmDlg,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ApplicationInfo.setting.globSetting.showQuitConfirmDlg = isChecked;
                        ApplicationInfo.saveSetting();
                    }
                });
        SettingRows.addButton(page, "阅读主题设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivityForResult(new Intent(mActivity, AppSettingActivity.class), 107);
            }
        });

        SettingRows.addLabel(page, "数据");
        SettingRows.addButton(page, "备份书架和设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ApplicationInfo.saveSetting();
                    StorageService.backup(mActivity);
                    ToastHelper.show(mActivity, R.string.operation_succ);
                } catch (Exception e) {
                    ToastHelper.show(mActivity, R.string.operation_fail);
                }
            }
        });
        SettingRows.addButton(page, "恢复备份", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm("恢复备份的书架和设置？", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ApplicationInfo.restore(mActivity);
                            needBookshelfRefresh = true;
                            ToastHelper.show(mActivity, R.string.operation_succ);
                        } catch (Exception e) {
                            ToastHelper.show(mActivity, e.getMessage() != null ? e.getMessage()
                                    : mActivity.getString(R.string.operation_fail));
                        }
                    }
                });
            }
        });
        SettingRows.addButton(page, mActivity.getString(R.string.meun_bookshelf_clear_all), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(mActivity.getString(R.string.is_clear_book), new Runnable() {
                    @Override
                    public void run() {
                        ApplicationInfo.clearDB();
                        needBookshelfRefresh = true;
                        ToastHelper.show(mActivity, R.string.operation_succ);
                    }
                });
            }
        });
        SettingRows.addButton(page, "清理缓存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mActivity).setTitle("清理缓存").setView(new CleanerPage(mActivity)).show();
            }
        });
        addView(page);
    }

    private void confirm(String msg, final Runnable onOk) {
        UIFactory.showConfirmDlg(mActivity, R.string.confirm_title, msg, R.string.ok, R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        onOk.run();
                    }
                }, null);
    }
}
