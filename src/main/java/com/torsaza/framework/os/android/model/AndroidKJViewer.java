/*
 * Connects the shared KJViewer reading engine to one Android Activity and its
 * AndroidKJFileViewFrame. It turns stored settings into hardware state such as orientation,
 * brightness and screen timeout. It also builds a tool pool for each document type, paints the
 * reading background, picks page-turn animations, and sends numbered viewer commands to tabbed
 * setting dialogs, store pages or child activities. Those activities are started with the command
 * number as request code, so onActivityResult switches on the same numbers to apply what they
 * return. The settings, the open document and the owning host view come from the superclass and
 * are shared by every method here. lastScreen carries a screenshot from file opening or navigation
 * into createBmpAnimator. The viewer is built with a frame, then initKJViewer must run before
 * anything that touches the activity, and exit undoes registReceiver.
 */
package com.torsaza.framework.os.android.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.OnlineResource;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;
import com.torsaza.framework.model.file.format.txt.KJTextFileKot;
import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.Annotations;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.IKJViewerTimerTaskCallback;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerContextInfo;
import com.torsaza.framework.model.viewer.Point;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.IViewerSettingDao;
import com.torsaza.framework.model.viewer.config.MultimediaSetting;
import com.torsaza.framework.model.viewer.config.TextBackground;
import com.torsaza.framework.model.viewer.config.Theme;
import com.torsaza.framework.model.viewer.config.Toolbar;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerPicDefaultTool;
import com.torsaza.framework.model.viewer.tool.KJViewerToolPool;
import com.torsaza.framework.model.viewer.tool.KJViewerTxtDefaultTool;
import com.torsaza.framework.os.android.channel.ChannelInfo;
import com.torsaza.framework.os.android.listener.UIListener;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerDragTool;
import com.torsaza.framework.os.android.model.tool.AndroidKJViewerTxtSelTool;
import com.torsaza.framework.os.android.net.charge.BatchDownMenuCharge;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.AppSettingActivity;
import com.torsaza.framework.os.android.ui.activity.AppSettingLightActivity;
import com.torsaza.framework.os.android.ui.activity.ChapterAcitvity;
import com.torsaza.framework.os.android.ui.activity.FeedbackActivity;
import com.torsaza.framework.os.android.ui.activity.InnerFileActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.ResourceManager;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.AndroidAsyncTaskOpenFile;
import com.torsaza.framework.os.android.ui.main.AndroidBmpAnimator;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.AdjustBkgPage;
import com.torsaza.framework.os.android.ui.page.AdjustFontPage;
import com.torsaza.framework.os.android.ui.page.FontSettingPage;
import com.torsaza.framework.os.android.ui.page.GestureBrightnessPage;
import com.torsaza.framework.os.android.ui.page.GesturePage;
import com.torsaza.framework.os.android.ui.page.KeyboardPage;
import com.torsaza.framework.os.android.ui.page.MarginSettingPage;
import com.torsaza.framework.os.android.ui.page.OfficialPluginPage;
import com.torsaza.framework.os.android.ui.page.ScreenSettingPage;
import com.torsaza.framework.os.android.ui.page.ThemePage;
import com.torsaza.framework.os.android.ui.page.ThirdPartyPluginPage;
import com.torsaza.framework.os.android.ui.page.TypesettingPage;
import com.torsaza.framework.os.android.ui.page.ZoomAndBrightnessPage;
import com.torsaza.framework.os.android.ui.page.seting.AnimationSoundPage;
import com.torsaza.framework.os.android.ui.page.seting.AssistantPage;
import com.torsaza.framework.os.android.ui.page.seting.ClickSetingPage;
import com.torsaza.framework.os.android.ui.page.seting.OtherSetingPage;
import com.torsaza.framework.os.android.ui.page.seting.ReadingScrollPage;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerDialog;
import com.torsaza.framework.os.android.ui.uicontrols.FloatingTextToolbar;
import com.torsaza.framework.os.android.ui.uicontrols.ListDataModel;
import com.torsaza.framework.os.android.ui.uicontrols.ListItem;
import com.torsaza.framework.os.android.ui.uicontrols.TabDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.view.KreaderDialog;
import com.torsaza.framework.os.android.ui.view.ReadingSelectView;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.OnlineUpdateVerionManager;
import com.torsaza.framework.os.android.util.PluginUtil;
import com.torsaza.framework.os.android.util.SharedPreferenceUtils;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Most behaviour is keyed on the superclass's integer document types: 1 for text, 2 for the HTML
 * view, 3 for pictures and 4 for the EPUB renderer, as the branches below treat them. Command ids
 * are plain integers shared by onViewerCmd, viewerCmdIsEnable and onActivityResult.
 */
public class AndroidKJViewer extends KJViewer {

    /**
     * Gradient directions for backgrounds whose fill mode is not zero. changeViewBkg indexes this
     * array with bkcFillMode - 1, so fill mode 1 picks BL_TR and mode 8 picks RIGHT_LEFT. Only
     * modes 1 through 8 have an entry.
     */
    private static final GradientDrawable.Orientation[] Orient =
    {GradientDrawable.Orientation.BL_TR, GradientDrawable.Orientation.BR_TL, GradientDrawable.Orientation.TL_BR,
            GradientDrawable.Orientation.TR_BL, GradientDrawable.Orientation.BOTTOM_TOP, GradientDrawable.Orientation.TOP_BOTTOM,
            GradientDrawable.Orientation.LEFT_RIGHT, GradientDrawable.Orientation.RIGHT_LEFT};

    /**
     * frame is set once by the constructor and may be null, so most uses check it first. activity
     * stays null until initKJViewer, yet many methods use it without a check.
     */
    private AndroidKJFileViewFrame frame = null;
    private Activity activity = null;

    /**
     * Stores only the frame. The activity, settings and hardware environment stay unset until
     * initKJViewer runs.
     */
    public AndroidKJViewer(AndroidKJFileViewFrame f) {
        frame = f;
    }

    /**
     * The order matters: loadSetting fills setting before resetKJViewerEnv reads screen mode,
     * brightness and suspend values from it.
     */
    public void initKJViewer(Activity act) {
        activity = act;
        loadSetting(StorageService.instance());
        resetKJViewerEnv();
    }

    /**
     * Subscribes batteryInfoReceiver to battery-change broadcasts so the status bar can show the
     * charge level. Before initKJViewer the activity is null and nothing is registered.
     */
    public void registReceiver() {
        if (activity != null) {
            activity.registerReceiver(batteryInfoReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        }
    }

    /**
     * With a DAO, the viewer keeps it for later reloads but takes the settings and reading history
     * already held in ApplicationInfo instead of reading them again. Without one, it starts the
     * application service and lets the superclass load from StorageService. Both paths return
     * true.
     */
    @Override
    public boolean loadSetting(IViewerSettingDao dao) {
        if (dao != null) {
            settingDao = dao;
            setting = ApplicationInfo.setting;
            readHis = ApplicationInfo.history;
        } else {
            ApplicationInfo.startService(activity);
            super.loadSetting(StorageService.instance());
        }
        // Runs after either branch, so setting must be non-null by this point. It applies the
        // user's full-screen-at-startup choice every time settings are loaded.
        setFullScreen(setting.globSetting.startupIsFullScreen);
        return true;
    }

    @Override
    public void exit(boolean saveSetting) {
        MLog.d("RESOURCE", "#####################AndroidKJViewer exit ");
        // The close flag is raised before any teardown, so other code that checks it can stop
        // early while the resources below are taken apart.
        setRequireCloseFlag(true);
        // The alarm task is stopped here, so its timer does not keep running after the
        // reader closes.
        if (alarm != null) {
            alarm.stop();
            alarm = null;
        }
        try {
            clearListener();
            ToastHelper.cancel();
            // The field is nulled after unregistering, so a second exit skips this step. Android
            // rejects unregistering a receiver that is not registered, and the catch below would
            // hide that error.
            if (batteryInfoReceiver != null) {
                MLog.d("RESOURCE", "########### unregisterReciver(batteryInfoReceiver)");
                activity.unregisterReceiver(batteryInfoReceiver);
                batteryInfoReceiver = null;
            }
            // Releasing frees the player's native resources. Nulling the field makes
            // turnPageSoundPlay build a new player if sound is requested again.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // The superclass releaseResource is the step that honours saveSetting. It runs only
            // when isInDataLoading reports false, so an exit during loading leaves those resources
            // alone.
            if (!isInDataLoading()) {
                MLog.d("RESOURCE", "!!!!!!!!! in data loading, don't release resource now ");
                super.releaseResource(saveSetting);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The superclass releases first. Then the temp files made for sharing, the held screenshot and
     * the animator's cached screenshots are dropped, so no bitmap outlives the document.
     */
    @Override
    public void recycle() {
        super.recycle();

        FileSystem.clearAllTempFile();
        clearLastScreen();
        AndroidBmpAnimator.clearScreenShots();
    }

    // ///////////////////////////////////////////////////////////////////////////////
    public void resetKJViewerEnv() {
        // Re-applies all hardware state from settings and is called again after settings change, a
        // reset or a theme switch. Orientation comes first, then brightness, then screen timeout,
        // then the owner view's own reset and the bottom bar's day/night icon.
        AndroidHardware.setActivityOrientation(activity, setting.globSetting.screenMode);

        // When the "follow system" preference is on, a manual system brightness is scaled by 100
        // and copied to the activity, and automatic system brightness passes -1 instead. Otherwise
        // the reader's own screenLight value is used.
        boolean isSystemLight = SharedPreferenceUtils.getSP(activity, "isSystemLight", "isSystemLight", false);
        if (isSystemLight) {
            if (!AndroidHardware.isAutoBrightness(activity)) {
                AndroidHardware.setActivityBrightness(activity, (int) (AndroidHardware.getSystemBrightness(activity) * 100));
            } else {
                AndroidHardware.setActivityBrightness(activity, -1);
            }
        } else {
            AndroidHardware.setActivityBrightness(activity, setting.globSetting.screenLight);
        }

        // Suspend mode 2 passes 300000 ms and mode 3 passes 1800000 ms. Any other mode passes a
        // zero timeout, and the mode value itself goes along so AndroidHardware can decide.
        if (setting.globSetting.screenCanSuspend == 2) {
            AndroidHardware.setScreenOffTimeOutNew(activity, setting.globSetting.screenCanSuspend, 300000); // 5分钟
        } else if (setting.globSetting.screenCanSuspend == 3) {
            AndroidHardware.setScreenOffTimeOutNew(activity, setting.globSetting.screenCanSuspend, 1800000); // 30分钟
        } else {
            AndroidHardware.setScreenOffTimeOutNew(activity, setting.globSetting.screenCanSuspend, 0);
        }

        if (getOwner() != null) {
            getOwner().resetKJViewerEnv();
        }

        // setnightModel receives true in day mode, because it is given the result of
        // readingIsDaytimeMode.
        if (frame != null) {
            frame.getReaderBottomNew().setnightModel(readingIsDaytimeMode());
        }
    }

    @Override
    public boolean asyncOpenFile(String path, Bookmark bm, int fromCmdId) {
        // Any earlier screenshot is recycled first, so at most one is held. If a file is open, its
        // current page is captured so the transition animation has an old frame to start from. The
        // actual open runs through AndroidAsyncTaskOpenFile, and this method returns true whatever
        // happens there.
        clearLastScreen();
        if (isOpen()) {
            lastScreen = createScreenShots(getActiveView());
        }
        AndroidAsyncTaskOpenFile.openFile(activity, this, path, bm, fromCmdId);
        return true;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    public Bitmap lastScreen;

    /**
     * Recycles lastScreen unless it is already recycled, then clears the field. lastScreen is
     * public, and createBmpAnimator takes it over by nulling the field before handing it on, so
     * this never recycles a bitmap an animator is still using.
     */
    private final void clearLastScreen() {
        if (lastScreen != null && !lastScreen.isRecycled()) {
            lastScreen.recycle();
        }
        lastScreen = null;
    }

    // /////////////////////////////////////////////////////////////////////////////
    @Override
    public IDocument createDocument(final int docType) {
        // Lets the superclass build the document, then fills its tool pool for the two document
        // types that have tools here. Index 0 is the default tool at init. Any Error or Exception
        // while setting up tools is printed and swallowed, and the document is returned anyway.
        IDocument doc = super.createDocument(docType);
        if (doc != null) {
            try {
                KJViewerToolPool pool = doc.getToolPool();
                switch (docType) {
                    // Text documents get three tools in a fixed order: default at 0, drag at 1 and
                    // text selection at 2. onCmd_ChooseTools and changePageMode rely on indexes 0
                    // and 1 of this order.
                    case 1:
                        IKJViewerTool txtTools[] =
                        {new KJViewerTxtDefaultTool(), new AndroidKJViewerDragTool(), new AndroidKJViewerTxtSelTool()};
                        doc.getToolPool().init(txtTools, 0);
                        // The last tool the user chose is looked up by its stored name. If no tool
                        // has that name, the index-0 tool set by init stays active.
                        IKJViewerTool tool = doc.getToolPool().findByName(setting.globSetting.txtDefaultToolName);
                        if (tool != null) {
                            doc.getToolPool().setActiveTool(tool);
                        }
                        break;
                    case 3:
                        // Picture documents get only the default tool at 0 and the drag tool at 1.
                        // Their remembered tool name is kept separately in picDefaultToolName.
                        IKJViewerTool picTools[] =
                        {new KJViewerPicDefaultTool(), new AndroidKJViewerDragTool(),};
                        doc.getToolPool().init(picTools, 0);
                        tool = doc.getToolPool().findByName(setting.globSetting.picDefaultToolName);
                        if (tool != null) {
                            doc.getToolPool().setActiveTool(tool);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return doc;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    public boolean setActiveView(IKJViewerHost owner) {
        // Tells the old host it lost activation and the new host that it gained it, but only when
        // they differ. This method never assigns the owner itself; it only notifies both hosts.
        // Passing null just deactivates the current host. It always returns true.
        MLog.d("RESOURCE", "******AndroidKJViewer setActiveView(" + (owner == null ? "null" : "not null") + ")");
        IKJViewerHost curOwner = getOwner();
        if (curOwner != owner) {
            if (curOwner != null) {
                curOwner.onActived(this, false);
            }
            if (owner != null) {
                owner.onActived(this, true);
            }
        }
        return true;
    }

    public View getActiveView() {
        // The host is cast straight to View, so every IKJViewerHost given to setActiveView must
        // also be a View. Returns null when no host is set.
        IKJViewerHost owner = getOwner();
        return owner == null ? null : (View) owner;
    }

    public void changeOpenFileStatus(boolean status) {
        if (frame != null) {
            frame.setOpenFileStatus(status);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////
    private TextBackground curBkg = null;

    /**
     * Repaints the reading background only when the theme background differs from the cached copy
     * in curBkg, or when forceReflash drops that cache. A built-in image index, a custom image
     * file, a solid colour and a colour gradient are handled in turn. Errors, including
     * out-of-memory, are printed and swallowed, which leaves the old background in place.
     */
    @SuppressLint("NewApi")
    public void changeViewBkg(View view, boolean forceReflash) {
        if (view == null || activity == null) {
            return;
        }
        if (forceReflash) {
            curBkg = null;
        }
        TextBackground bkg;
        // Picture documents (type 3) use the picture theme's background. Every other type uses the
        // text theme's.
        if (getDocType() != 3) {
            bkg = setting.txtTheme.bkg;
        } else {
            bkg = setting.picTheme.bkg;
        }

        if (curBkg == null || curBkg.isChanged(bkg)) {
            try {
                // A clone is cached so later edits to setting.txtTheme.bkg show up as a change on
                // the next call instead of changing the cache too.
                curBkg = (TextBackground) bkg.clone();
                // The selection highlight colour goes back to the dark default on every rebuild.
                // Only built-in images 5 and 8 switch it to the hint colour below.
                ReadingSelectView.SELECT_COLOR = activity.getResources().getColor(R.color.reading_dark_color);

                int imgResId = curBkg.getBkImageRes();
                // Indexes outside the built-in image table lead to either a custom image or a
                // colour fill.
                if (imgResId == -1 || imgResId < 0 || imgResId > Theme.BKG_IMG.length) {
                    String imgName = curBkg.getBkImage();
                    if (imgName != null) {
                        // createFullScreenBitmap may return a new scaled bitmap. In that case the
                        // source is recycled and only the new one is wrapped. If it returns the
                        // same object, the source is used as is. The return skips the colour fill
                        // below.
                        Bitmap bmp = ResourceManager.getAutoScaledBitmap(curBkg.imgName);
                        if (bmp != null) {
                            Bitmap bkgBmp = ResourceManager.createFullScreenBitmap(activity, bmp);
                            if (bkgBmp != null && bmp != bkgBmp) {
                                bmp.recycle();
                                // View.setBackground exists only from API level 16, so older
                                // devices use the deprecated setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT >= 16) {
                                    view.setBackground(new BitmapDrawable(activity.getResources(), bkgBmp));
                                } else {
                                    view.setBackgroundDrawable(new BitmapDrawable(bkgBmp));
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= 16) {
                                    view.setBackground(new BitmapDrawable(activity.getResources(), bmp));
                                } else {
                                    view.setBackgroundDrawable(new BitmapDrawable(bmp));
                                }
                            }
                            return;
                        } else {
                            // The custom image could not be loaded, so the text theme falls back
                            // to template 4. Its background is cloned into the cache, and control
                            // drops through to the colour fill below using that template's colour.
                            setting.txtTheme.setThemeTemplate(4);
                            curBkg = (TextBackground) setting.txtTheme.bkg.clone();
                        }
                    }
                    // Fill mode 0 is a flat colour. Any other mode builds a five-stop gradient
                    // that scales each channel by 255, 246, 221, 208 and 185 out of 255. A red
                    // channel of 200, for example, gives stops of 200, 192, 173, 163 and 145.
                    if (curBkg.bkcFillMode == 0) {
                        view.setBackgroundColor(curBkg.bkColor);
                    } else {
                        int r = Color.red(curBkg.bkColor);
                        int g = Color.green(curBkg.bkColor);
                        int b = Color.blue(curBkg.bkColor);
                        int fac[] =
                        {255, 246, 221, 208, 185}, c[] = new int[fac.length];
                        for (int i = 0; i < c.length; i++) {
                            c[i] = Color.rgb(fac[i] * r / 255, fac[i] * g / 255, fac[i] * b / 255);
                        }
                        GradientDrawable grad = new GradientDrawable(Orient[curBkg.bkcFillMode - 1], c);
                        // Dithering cuts the visible banding between the close shades of the
                        // gradient.
                        grad.setDither(true);
                        view.setBackgroundDrawable(grad);
                    }
                } else {
                    if (imgResId == 5 || imgResId == 8) {
                        ReadingSelectView.SELECT_COLOR = activity.getResources().getColor(R.color.reading_hint_color);
                    }

                    // Built-in image indexes are one-based, so index 1 maps to the first entry of
                    // Theme.BKG_IMG.
                    imgResId = Theme.BKG_IMG[imgResId - 1];

                    if (Build.VERSION.SDK_INT >= 16) {
                        view.setBackground(ResourceManager.createFullScreenDrawable(activity, imgResId));
                    } else {
                        view.setBackgroundDrawable(ResourceManager.createFullScreenDrawable(activity, imgResId));
                    }
                }
            } catch (Error e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    public Bitmap createScreenShots(View v) {
        // The dirty rectangle is cleared before the capture. The returned bitmap belongs to the
        // caller, and in this class it ends up in lastScreen, which clearLastScreen or
        // createBmpAnimator later frees.
        setDirtyRect(null);
        return AndroidBmpAnimator.createScreenShots(v);
    }

    // /////////////////////////////////////////////////////////////////////////////
    private AnimationFX fxNextPage = null;

    // ////////
    private AnimationFX fxPrevPage = null;

    // ////////
    public AnimationFX getAnimationFX(int actionId) {
        // Maps a command id to the effect that should animate its screen change, or returns null
        // for commands with none. Picture documents and horizontal text read their effects
        // straight from the media settings.
        AnimationFX fx = null;
        MultimediaSetting media = setting.mediaSetting;
        switch (actionId) {
            case 106:
            case 116:
                int docType = getDocType();
                if (docType == 3) {
                    fx = media.aniFXPicNextPage;
                } else if (docType == 1 && setting.txtTypeset.isVertical) {
                    if (fxNextPage == null) {
                        fxNextPage = new AnimationFX();
                    }
                    fxNextPage.set(3, media.aniFXTxtNextPage.fxDuration);
                    fx = fxNextPage;
                } else {
                    fx = media.aniFXTxtNextPage;
                }
                break;
            case 105:
            case 117:
                docType = getDocType();
                if (docType == 3) {
                    fx = media.aniFXPicPrevPage;
                } else if (docType == 1 && setting.txtTypeset.isVertical) {
                    if (fxPrevPage == null) {
                        fxPrevPage = new AnimationFX();
                    }
                    fxPrevPage.set(4, media.aniFXTxtPrevPage.fxDuration);
                    fx = fxPrevPage;
                } else {
                    fx = media.aniFXTxtPrevPage;
                }
                break;
            case 123:
                fx = media.aniFXNavigateFront;
                break;
            case 124:
                fx = media.aniFXNavigateBack;
                break;
            case 109:
                fx = media.aniFXFileChanged;
                break;
            case 120:
                // The effect is chosen from the full-screen state at the moment of the call. The
                // caller decides whether that is before or after the toggle.
                fx = setting.isFullScreenMode() ? media.aniFXFullScreen : media.aniFXNoneFullScreen;
                break;
            default:
                break;
        }
        return fx;
    }

    /**
     * Takes over lastScreen as the old frame and nulls the field first, so clearLastScreen cannot
     * recycle a bitmap the animator is drawing. With no usable screenshot held, it returns null
     * and leaves newBmp untouched.
     */
    public AndroidBmpAnimator createBmpAnimator(Bitmap newBmp, AnimationFX fx) {
        AndroidBmpAnimator animator = null;

        if (lastScreen != null && !lastScreen.isRecycled()) {
            Bitmap oldBmp = lastScreen;
            lastScreen = null;
            animator = createBmpAnimator(oldBmp, newBmp, fx);
        }
        return animator;
    }

    /**
     * An animator needs both frames. If either is missing, the one that is present is recycled and
     * a garbage collection is requested, so the caller must not use either bitmap after a null
     * return. The animator also receives the current text background.
     */
    public AndroidBmpAnimator createBmpAnimator(Bitmap oldBmp, Bitmap newBmp, AnimationFX fx) {
        AndroidBmpAnimator animator;
        if (newBmp != null && oldBmp != null) {
            animator = new AndroidBmpAnimator(this, activity, oldBmp, newBmp, fx, setting.txtTheme.bkg);
        } else {
            if (oldBmp != null && !oldBmp.isRecycled()) {
                oldBmp.recycle();
            }
            if (newBmp != null && !newBmp.isRecycled()) {
                newBmp.recycle();
            }
            animator = null;
            System.gc();
        }
        return animator;
    }

    public void bmpAnimatorDraw(View view, Canvas canvas, AndroidBmpAnimator animator) {
        if (animator != null) {
            // isOver is read before drawing, so the frame that finishes the animation is still
            // drawn once before stop is called.
            boolean isOver = animator.isOver();
            try {
                animator.draw(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            // While the animation runs, each draw invalidates the view to schedule the next frame.
            // After it ends, invalidation continues only in auto-scroll mode, which keeps
            // redrawing on its own.
            if (isOver) {
                animator.stop();
                if (isAutoScrollMode()) {
                    view.invalidate();
                }
            } else {
                view.invalidate();
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void showContextMenu(KJViewerContextInfo info) {
        // A long press on an annotation in a text document opens a floating toolbar with change
        // colour, share, copy and delete. Any other target goes to the superclass menu. The titles
        // and action ids use the same string resources, and the click handler tells the buttons
        // apart by comparing the clicked view's id with those ids.
        if (getDocType() == 1 && info != null && info.target != null && info.target instanceof Annotation) {
            int resTitles[] =
            {R.string.anno_menu_change_color, R.string.anno_menu_share, R.string.anno_menu_copy, R.string.anno_menu_delete}, resActions[] =
            {R.string.anno_menu_change_color, R.string.anno_menu_share, R.string.anno_menu_copy, R.string.anno_menu_delete};
            final Annotation anno = (Annotation) info.target;
            UIFactory.showFloatingTextToolbar(getActivity(), resTitles, resActions, info.y, 2, info.target,
                    new FloatingTextToolbar.OnClickListener() {
                        @Override
                        public void onClick(View view, Object tag) {
                            int id = view.getId();
                            if (id == R.string.anno_menu_share) {
                                AndroidUtil.shareText(view.getContext(), anno.desc);
                            } else if (id == R.string.anno_menu_copy) {
                                AndroidUtil.copyToClipboard(view.getContext(), anno.desc);
                            } else if (id == R.string.anno_menu_delete) {
                                // The annotation is removed only while it is still in the
                                // document's list, so a toolbar left over from an earlier state
                                // does nothing. The list is saved and the page redrawn after
                                // removal.
                                TextDocument txtDoc = (TextDocument) doc;
                                Annotations annos = txtDoc.getAnnotations();
                                if (annos != null && annos.contains(anno)) {
                                    annos.remove(anno);
                                    txtDoc.saveAnnotations();
                                    refresh(true, null);
                                }
                            } else if (id == R.string.anno_menu_change_color) {
                                // An annotation colour of 0 means none was set, so the picker
                                // opens on the theme's annotation colour. The new colour is kept
                                // only if the annotation still exists, and then it is saved and
                                // redrawn.
                                UIFactory.showColorDlg(view.getContext(),
                                        anno.color == 0 ? setting.txtTheme.selTheme.annoBkgColor : anno.color,
                                        R.string.txt_set_theme_bkg_color, true, new ColorPickerDialog.OnColorChangedListener() {
                                            @Override
                                            public void onColorChanged(int color) {
                                                TextDocument txtDoc = (TextDocument) doc;
                                                Annotations annos = txtDoc.getAnnotations();
                                                if (annos != null && annos.contains(anno)) {
                                                    anno.color = color;
                                                    txtDoc.saveAnnotations();
                                                    refresh(true, null);
                                                }
                                            }
                                        });
                            }
                        }
                    });
        } else {
            super.showContextMenu(info);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void showOptionsMenu(int type) {
        // Menus and toolboxes always start in normal mode. Category 13 only leaves full screen.
        // The other categories open a toolbox with the enabled commands of that category, which
        // may be null. The reading position is saved every time.
        if (isOpen()) {
            setNormalMode();
        }
        if (type == 13) {
            if (setting.isFullScreenMode()) {
                setFullScreen(false);
            }
        } else {
            int[] cmds = getViewerCmdByCategory(type);
            UIFactory.showToolbox(activity, this, cmds);
        }

        saveReadPos(true);
    }

    /**
     * Categories 11 and 12 choose end-of-file or begin-of-file command lists, each with a separate
     * list for composite files. The list is then filtered through viewerCmdIsEnable. Any other
     * category, or a list with nothing enabled, gives null.
     */
    private int[] getViewerCmdByCategory(int category) {
        int cmds[] = null;
        switch (category) {
            case 11:
                if (doc != null && doc.isCompositeFile()) {
                    cmds = Toolbar.CATEGORY_CONTEXT_END_OF_COMPOSITE_FILE_CMDS;
                } else {

                    cmds = Toolbar.CATEGORY_CONTEXT_END_OF_FILE_CMDS;
                }
                break;
            case 12:
                if (doc != null && doc.isCompositeFile()) {
                    cmds = Toolbar.CATEGORY_CONTEXT_BEGIN_OF_COMPOSITE_FILE_CMDS;
                } else {
                    cmds = Toolbar.CATEGORY_CONTEXT_BEGIN_OF_FILE_CMDS;
                }
                break;
        }
        // Order is kept while filtering. For example, a list of five commands with two disabled
        // gives a three-element array with the other three in their original order.
        if (cmds != null) {
            ArrayList<Integer> result = new ArrayList<Integer>();
            for (int i = 0; i < cmds.length; i++) {
                if (viewerCmdIsEnable(cmds[i])) {
                    result.add(cmds[i]);
                }
            }
            if (result.size() > 0) {
                cmds = new int[result.size()];
                for (int i = 0; i < cmds.length; i++) {
                    cmds[i] = result.get(i);
                }
                return cmds;
            }
        }
        return null;
    }

    public boolean isPaperMode() {
        // Paper mode means the active tool is named "Text.DragTool", compared without case. When a
        // file is open, an active tool must exist, or getName throws.
        return isOpen() && "Text.DragTool".equalsIgnoreCase((String) getActiveTool().getName());
    }

    // ==============================================================================
    @Override
    public boolean onViewerCmd(int cmdId) {
        // Commands go first to the frame, then to the host view, then to the open document. The
        // switch below only handles commands none of them consumed. A true result means the
        // command was handled.
        if (frame != null && frame.onViewerCmd(cmdId)) {
            return true;
        }
        if (owner != null && owner.onViewerCmd(cmdId)) {
            return true;
        }
        if (isOpen() && doc.onViewerCmd(cmdId)) {
            return true;
        }
        switch (cmdId) {
            case 100:
                batchChapterDown();
                return true;
            case 101:
                onCmd_Search();
                return true;
            case 102:
                onCmd_Quit();
                return true;
            case 103:
                onCmd_GestureSetting();
                return true;
            case 104:
                onCmd_AddBookmark();
                return true;
            case 107:
                onCmd_Menu();
                return true;
            case 109:
                onCmd_OpenFile();
                return true;
            case 110:
                onCmd_Feedback();
                return true;
            case 111:
                onCmd_ShowChapter();
                return true;
            // Commands 112 and 118 are reported as handled without doing anything here.
            case 112:
            case 118:
                return true;
            case 119:
                onCmd_RotateScreen();
                return true;
            case 120:
                setFullScreen(!setting.isFullScreenMode());
                return true;
            case 123:
                onCmd_NavigateFront();
                return true;
            case 124:
                onCmd_NavigateBack();
                return true;
            case 125:
                onCmd_ShowUserGruid();
                return true;
            case 126:
                onCmd_ChooseCharset();
                return true;
            case 128:
                showOptionsMenu(13);
                return true;
            case 129:
                onCmd_Share();
                return true;
            case 130:
                onCmd_ShowInnerFiles();
                return true;
            case 133:
                onCmd_AdjustBrightness();
                return true;
            case 134:
                onCmd_ReadSetting();
                return true;
            case 136:
                onCmd_ChooseTools();
                return true;
            case 137:
                onCmd_QuickSetting();
                return true;
            case 139:
                onCmd_Html2Txt();
                return true;
            case 140:
                onCmd_Txt2Html();
                return true;
            case 141:
                onCmd_PinToStart();
                return true;
            case 142:
                onCmd_TypesetType();
                return true;
            case 143:
                onCmd_Font();
                return true;
            case 144:
                onCmd_DayNeightMOde();
                return true;
            case 145:
                onCmd_ChineseCovertMode();
                return true;
            case 146:
                onCmd_ResetSetting();
                return true;
            case 147:
                onCmd_PluginSetting();
                return true;
            case 148:
                onCmd_ScreenSetting();
                return true;
            case 151:
                onCmd_Habit_Seting();
                return true;
            case 152:
                onCmd_UIPage_Seting();
                return true;
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
                onlineBookMenuCmd(cmdId);
                return true;
            case 160:
                changePayMode();
                return true;
            case 161:
                batchChapterDown();
                return true;
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
                gotoBookstore(cmdId);
                break;
            case 168:
                seniorSeting();
                break;
            case 174:
                onCmd_ZoomMode();
                return true;
            case 176:
                onCmd_ReadByKRComic();
                return true;
            case 197:
                onCmd_OnlineUpdate();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * The settings screen differs for one named distribution channel. It is started with request
     * code 107, and onActivityResult reloads settings and the environment for that code.
     */
    private void seniorSeting() {
        Intent intent;
        Activity act = getActivity();
        if (ChannelInfo.isSameChannel(act, "Meizu")) {
            intent = new Intent(act, AppSettingLightActivity.class);
        } else {
            intent = new Intent(act, AppSettingActivity.class);
        }
        act.startActivityForResult(intent, 107);
    }

    /* 书城精选 */
    private void gotoBookstore(int id) {
        // The store needs a network connection and a login. Without a network, the user is told to
        // turn it on. Without a login, nothing happens. Each command id maps to one store page
        // URL, and an empty URL opens nothing.
        Activity ctx = getActivity();
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else if (ApplicationInfo.logined(ctx)) {
            String url = null;
            switch (id) {
                case 163:
                    url = ApplicationInfo.nbsApi.getActivityUrl(ctx, "User/Signin");
                    break;
                case 164:
                    url = ApplicationInfo.nbsApi.getFreeBookUrl(ctx);
                    break;
                case 165:
                    url = ApplicationInfo.nbsApi.getRankUrl(ctx);
                    break;
                case 166:
                    url = ApplicationInfo.nbsApi.getClassifyList(ctx);
                    break;
                case 167:
                    url = ApplicationInfo.nbsApi.getClassifyUrl(ctx);
                    break;
            }
            if (!StringUtil.isEmpty(url)) {
                OnlineBookStoreActivity.open(ctx, url, null, null, R.string.recent_page_book_store);
            }
        }
    }

    private void batchChapterDown() {
        // Only online KOT books support batch downloading. Without a network, the user is told to
        // turn it on. Without a login, a toast asks the user to log in first.
        if (isFormat("KOT")) {
            Activity ctx = getActivity();
            if (!AndroidHardware.networkIsAvailable(ctx)) {
                ApplicationInfo.youNeedToOpenNet(ctx);
            } else if (ApplicationInfo.logined(ctx)) {
                KJTextFileKot kotFile = (KJTextFileKot) ((TextDocument) doc).getITextFile();
                OnlineResource res = kotFile.getOnlineResource();
                int oid = kotFile.getCurOpenInnerFileIndex();
                // The current chapter must not be the last one. With 10 chapters, for example,
                // index 9 makes the condition true and shows the end-of-chapter toast for 3
                // seconds.
                if (oid >= res.getItemCount() - 1) {
                    ToastHelper.show(ctx, R.string.tips_end_of_chapter, 3 * 1000);
                } else {
                    // The next chapter's index is looked up again in the online resource to get
                    // its id and title. Together with the book id and name, these describe where
                    // the batch purchase starts.
                    OnlineResourceItem nextChapter = (OnlineResourceItem) kotFile.getNextInnerFile();
                    if (!ValueUtil.isEmpty(nextChapter)) {
                        int soid = nextChapter.index;
                        OnlineResourceItem item = res.getItem(soid);
                        String bid = res.id;
                        String bn = res.name;
                        String svid = item.id;
                        String vname = item.title;
                        int count = res.getItemCount();
                        SubscribeChapterInfo info = new SubscribeChapterInfo(soid, bid, bn, svid, vname);
                        // The total chapter count caps how far the batch can reach. The charge
                        // dialog then opens for that starting chapter.
                        info.setMaxCount(count);
                        info.setBuyChapterState(3);
                        BatchDownMenuCharge charge = new BatchDownMenuCharge(ctx);
                        charge.setSubscribeInfo(info);
                        charge.onClickBatchDownMenu(null);
                    }
                }
            } else {
                Toast.makeText(ctx, "请登录后再进行离线下载", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A confirmation dialog for downloading the whole book. Confirming closes it and goes to
     * onCmd_DownLoad, which decides whether the book allows it. The cancel label is HTML, so it is
     * parsed before use.
     */
    private void dlgEntireDownload(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dlg_entire_book_download, null);
        AlertDialog dlg = new AlertDialog(ctx);
        dlg.setView(layout);
        dlg.setPositiveButton(R.string.ok_entire_download_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                onCmd_DownLoad();
            }
        });
        String cancelstr = ctx.getString(R.string.cancel_download_txt);
        dlg.setNegativeButton(Html.fromHtml(cancelstr), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dlg.clearBlurBehind();
        dlg.show();
    }

    private void changePayMode() {
        // Only KOT books show the dialog that switches the paying mode. The change request is sent
        // only after the user confirms.
        if (isFormat("KOT")) {
            final Activity act = getActivity();
            LayoutInflater inflater = LayoutInflater.from(act);
            View view = inflater.inflate(R.layout.ctr_change_pay_mode_dialog, null);
            UIFactory.showBuyBookTips(getActivity(), view, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    KJTextFileKot kotFile = (KJTextFileKot) ((ITextDocument) doc).getITextFile();
                    OnlineResource onlineResource = kotFile.getOnlineResource();
                    long bookId = 0;
                    try {
                        // Book ids that do not parse as a number leave bookId at 0, and the API
                        // call is skipped. For example, "12345" sends 12345, while "abc" sends
                        // nothing.
                        bookId = Long.parseLong(onlineResource.id);
                    } catch (Exception e) {
                    }
                    if (bookId != 0) {
                        ApplicationInfo.nbsApi.changePayMode(act, bookId);
                    }
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

        }
    }

    /**
     * Each of these online-book commands needs a network connection, and the user is told to turn
     * it on when there is none. Book detail and comment pages use the current KOT book's id. The
     * other ids open account pages, recharging or a customer-service dialog, which is shown only
     * if one was created.
     */
    private void onlineBookMenuCmd(int id) {
        Activity ctx = getActivity();
        if (!AndroidHardware.networkIsAvailable(ctx)) {
            ApplicationInfo.youNeedToOpenNet(ctx);
        } else {
            switch (id) {
                case 153:
                    OnlineBookStoreActivity
                            .open(ctx, ApplicationInfo.nbsApi.getBookDetailUrl(ctx, getOnlineBookId(), "rd_bdn"), null, null,
                                    R.string.recent_page_book_store);
                    break;
                case 154:
                    OnlineBookStoreActivity.open(ctx, ApplicationInfo.nbsApi.getBookComment(ctx, getOnlineBookId()), null, null,
                            R.string.recent_page_book_store);
                    break;
                case 155:
                    OnlineBookStoreActivity.open(ctx, ApplicationInfo.nbsApi.getActivityUrl(ctx), null, null,
                            R.string.recent_page_book_store);
                    break;
                case 156:
                    ChargeCenter.recharge(ctx);
                    break;
                case 157:
                    OnlineBookStoreActivity.open(ctx, ApplicationInfo.nbsApi.getUserUrl(ctx), null, null,
                            R.string.recent_page_book_store);
                    break;
                case 158:
                    Dialog dlg = UIFactory.createCustomServiceDlg(ctx);
                    if (dlg != null) {
                        dlg.show();
                    }
                    break;
            }
        }
    }

    private String getOnlineBookId() {
        // Assumes the open document is a text document backed by a KOT file. Any other document
        // fails the casts.
        KJTextFileKot kotFile = (KJTextFileKot) ((ITextDocument) doc).getITextFile();
        OnlineResource res = kotFile.getOnlineResource();
        return res.id;
    }

    // ==============================================================================
    public void onCmd_AdjustBrightness() {
        // The tabbed setting dialogs share a pattern: leave auto-scroll or selection mode, switch
        // to full screen, then build a TabDialog whose pages are each given this viewer to read
        // and change settings through.
        setNormalMode();
        setFullScreen(true);
        Activity ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View screenPage = new ScreenSettingPage(ctx, this);
        themeDlg.addTabView(screenPage, ctx.getString(R.string.page_screen));
        themeDlg.clearBlurBehind();
        themeDlg.show();
    }

    public void onCmd_Font() {
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View fontPage = new FontSettingPage(ctx, this);
        View adjustFontPage = new AdjustFontPage(ctx, this);
        themeDlg.addTabView(fontPage, ctx.getString(R.string.page_font));
        themeDlg.addTabView(adjustFontPage, ctx.getString(R.string.theme_title_font));
        themeDlg.clearBlurBehind();
        // The key under which the dialog remembers its last tab. Each dialog uses its own key, so
        // reopening one returns to that dialog's last tab only.
        themeDlg.enableRecordLastPos("FontSetting");
        themeDlg.show();
    }

    public void onCmd_Habit_Seting() {
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View assistantPage = new AssistantPage(ctx, this);
        View scrollPage = new ReadingScrollPage(ctx, this);
        View clickPage = new ClickSetingPage(ctx, this);
        View animationPage = new AnimationSoundPage(ctx, this);
        themeDlg.addTabView(assistantPage, ctx.getString(R.string.page_assistant_seting));
        themeDlg.addTabView(scrollPage, ctx.getString(R.string.page_scroll_seting));
        themeDlg.addTabView(clickPage, ctx.getString(R.string.page_click_seting));
        themeDlg.addTabView(animationPage, ctx.getString(R.string.page_animation_sound_seting));
        themeDlg.clearBlurBehind();
        themeDlg.enableRecordLastPos("AssistantSeting");

        // Settings changed on these pages are written to storage only when the dialog closes, not
        // after each change.
        themeDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                StorageService.instance().saveSetting(setting);
            }
        });
        themeDlg.show();
    }

    public void onCmd_UIPage_Seting() {
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View fontPage = new FontSettingPage(ctx, this);
        View adjustFontPage = new AdjustFontPage(ctx, this);
        View bkgPage = new AdjustBkgPage(ctx, this);
        View otherPage = new OtherSetingPage(ctx, this);
        themeDlg.addTabView(fontPage, ctx.getString(R.string.page_font));
        themeDlg.addTabView(adjustFontPage, ctx.getString(R.string.theme_title_font));
        themeDlg.addTabView(bkgPage, ctx.getString(R.string.theme_title_bkg));
        themeDlg.addTabView(otherPage, ctx.getString(R.string.page_other_seting));
        themeDlg.clearBlurBehind();
        themeDlg.enableRecordLastPos("UIPageSeting");

        themeDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                StorageService.instance().saveSetting(setting);
            }
        });
        themeDlg.show();
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void onCmd_RotateScreen() {
        // Toggles between two orientation codes: 3 becomes 2, and any other value becomes 3. The
        // result is stored as the screen mode, so resetKJViewerEnv keeps it later.
        int orientation = AndroidHardware.getActivityOrientation(getActivity());
        switch (orientation) {
            case 3: {
                orientation = 2;
            }
            break;
            default:
                orientation = 3;
                break;
        }
        setting.globSetting.screenMode = orientation;
        AndroidHardware.setActivityOrientation(getActivity(), setting.globSetting.screenMode);
    }

    public void onCmd_PinToStart() {
        if (isOpen()) {
            // The reading position is saved first, so the most recent history entry is this book.
            // KOT books and an empty history end with the failure toast, as does a closed
            // document.
            saveReadPos(false);

            if (!isFormat("KOT") && (readHis != null && readHis.size() > 0)) {
                BookUrl url = readHis.getRecent();
                AndroidUtil.pinToStart(getActivity().getApplicationContext(), url.url);
                return;
            }
        }
        ToastHelper.show(getActivity(), R.string.pintostart_fail);
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void onCmd_ResetSetting() {
        // Asks for confirmation, then rebuilds every setting from defaults for the screen density.
        // The result is synced into the shared application state and saved, in that order, so the
        // saved copy matches what the viewer uses.
        if (isAutoScrollMode()) {
            // 1.文本快速滚屏
            // 2.图片自动翻页
            setNormalMode();
        }
        UIFactory.showConfirmDlg(getActivity(), R.string.TBI_ResetSetting, R.string.reset_setting_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                float density = AndroidHardware.getDensity(getActivity());
                setting.setDefault(density);

                //重置皮肤设置
                ThemePage.CUR_SEL_ID = -4;

                ApplicationInfo.syncSetting(AndroidKJViewer.this);
                ApplicationInfo.saveSetting();

                // 设置重置后,把工作区也重置
                View view = getActiveView();
                if (view != null) {
                    // The work area is rebuilt from the host view's current size, because the
                    // defaults may change margins and typesetting that depend on it.
                    initWorkArea(new Rect(0, 0, view.getWidth(), view.getHeight()));
                }

                // The hardware environment is re-applied before the theme change event, so
                // listeners see brightness and orientation already updated.
                resetKJViewerEnv();
                fireChangeThemeEvent(null);
            }
        }, null);
    }

    //设置重置监听新途径
    public void onCmd_ResetSettingNew(final Activity act, final UIListener listener) {

        // Same reset as onCmd_ResetSetting, but through a custom dialog on the given activity.
        // Only the confirm button resets, and the optional listener is told "ok" after everything
        // is applied.
        if (isAutoScrollMode()) {
            // 1.文本快速滚屏
            // 2.图片自动翻页
            setNormalMode();
        }
        UIFactory.showResetDlg(act, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_confirm) {
                    float density = AndroidHardware.getDensity(getActivity());
                    setting.setDefault(density);

                    //重置皮肤设置
                    ThemePage.CUR_SEL_ID = -4;

                    ApplicationInfo.syncSetting(AndroidKJViewer.this);
                    ApplicationInfo.saveSetting();

                    // 设置重置后,把工作区也重置
                    View view = getActiveView();
                    if (view != null) {
                        initWorkArea(new Rect(0, 0, view.getWidth(), view.getHeight()));
                    }

                    resetKJViewerEnv();
                    fireChangeThemeEvent(null);

                    if (listener != null) {
                        listener.notifyUI("ok");
                    }
                }
            }
        });
    }

    /**
     * A readingFontMode of 0 means day mode, and any other value means night mode. With no
     * settings loaded, day mode is assumed.
     */
    public boolean readingIsDaytimeMode() {

        boolean tb = true;
        if (setting != null) {
            int s = setting.globSetting.readingFontMode;
            if (s != 0) {
                tb = false;
            }
        }

        return tb;
    }

    public void onCmd_DayNeightMOde() {

        // Swaps between the stored day and night themes. The theme being left is cloned into its
        // own slot first, so returning restores the user's latest edits. Padding carries over, so
        // margins stay the same in both modes.
        if (setting != null) {

            Theme theme;

            // Going from day to night: readingFontMode becomes 1, and the current text theme is
            // saved as the day theme.
            if (readingIsDaytimeMode()) {
                theme = setting.txtNeightTheme;
                theme.padding = setting.txtTheme.padding;
                setting.globSetting.readingFontMode = 1;
                setting.txtDayTimeTheme = (Theme) setting.txtTheme.clone();

                ThemePage.CUR_SEL_ID = theme.id;
            } else {
                // Going from night to day: readingFontMode becomes 0, and the current text theme
                // is saved as the night theme.
                theme = setting.txtDayTimeTheme;
                theme.padding = setting.txtTheme.padding;
                setting.globSetting.readingFontMode = 0;
                setting.txtNeightTheme = (Theme) setting.txtTheme.clone();

                ThemePage.CUR_SEL_ID = theme.id;
            }

            if (theme != null && setting != null) {

                // A theme with a brightness of zero or less leaves the current brightness alone.
                if (theme.screenLight > 0) {
                    setBrightness(theme.screenLight);
                }

                // A clone is applied, so later edits to the active theme do not also change the
                // stored day or night slot. Afterwards the theme event fires, the menu bar
                // refreshes and the settings are saved.
                setting.applyTheme((Theme) theme.clone(), false);

                fireChangeThemeEvent(null);
                if (frame != null) {
                    frame.refreshMenuBar();
                }
                StorageService.instance().saveSetting(setting);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void onCmd_ChineseCovertMode() {
        UIFactory.showChineseConvertModeDlg(getActivity(), this);
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void onCmd_ZoomMode() {
        // The HTML view (type 2) gets the layout-algorithm dialog, and picture documents get the
        // zoom-mode dialog. Other types do nothing.
        switch (getDocType()) {
            case 2: {
                UIFactory.showWebViewLayoutAlgorDlg(activity, this);
                break;
            }
            case 3:
                UIFactory.createPicZoomModeDlg(activity, this);
                break;
            default:
                break;
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void onCmd_Html2Txt() {
        // Reopens an EPUB shown as HTML through its text reading path by adding "2" to the
        // container path. For example, "book.epub" becomes "book.epub2", and the inner file path
        // stays the same. Any failure is printed and swallowed.
        try {
            if (getDocType() == 2 && isFormat("EPUB")) {
                KJFileUrl url = KJFileUrl.parse((String) doc.getFullPath());
                if (url != null && url.isValid()) {
                    String fullPath = KJFileUrl.makePath(url.filePath + "2", url.innerFilePath);
                    asyncOpenFile(fullPath, 109);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void onCmd_Txt2Html() {
        try {
            if (getDocType() == 1 && isFormat("EPUB2")) {
                KJFileUrl url = KJFileUrl.parse((String) doc.getFullPath());
                if (url != null && url.isValid()) {
                    // The reverse of onCmd_Html2Txt: the last character of the container path is
                    // removed, so "book.epub2" goes back to "book.epub".
                    String fullPath = KJFileUrl.makePath(url.filePath.substring(0, url.filePath.length() - 1), url.innerFilePath);
                    asyncOpenFile(fullPath, 109);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    public void onCmd_ChooseTools() {
        // Switches between pool index 0 and index 1 for text, picture and type-4 documents. In
        // paper mode (drag tool active), index 0 is chosen; otherwise index 1. The new tool's name
        // is stored as the default for that document kind, so createDocument picks it again next
        // time.
        int docType = getDocType();
        switch (docType) {
            case 1:
            case 3:
            case 4: {
                int defToolIndex = 1;
                getActiveView();
                if (isPaperMode()) {
                    defToolIndex = 0;
                }

                // 设置doc的工具
                KJViewerToolPool pool = doc.getToolPool();
                pool.setActiveTool(pool.get(defToolIndex));

                // 设置全局配置
                if (docType == 3) {
                    setting.globSetting.picDefaultToolName = (String) getActiveTool().getName();
                } else {
                    setting.globSetting.txtDefaultToolName = (String) getActiveTool().getName();
                }

                if (frame != null) {
                    frame.refreshMenuBar();
                }

            }
            break;
            default:
                break;
        }
    }

    /**
     * Sets the given tool index directly and remembers its name as the default. For non-picture
     * documents it also tells AppManager whether the result is paper mode. The index must exist in
     * the pool.
     */
    public void onCmd_ChoosePageModel(int defToolIndex) {
        int docType = getDocType();

        // 设置doc的工具
        KJViewerToolPool pool = doc.getToolPool();
        pool.setActiveTool(pool.get(defToolIndex));

        // 设置全局配置
        if (docType == 3) {
            setting.globSetting.picDefaultToolName = (String) getActiveTool().getName();
        } else {
            setting.globSetting.txtDefaultToolName = (String) getActiveTool().getName();
            AppManager.getInstance().setPaperMode(isPaperMode());
        }

        if (frame != null) {
            frame.refreshMenuBar();
        }
    }

    public void changePageMode(boolean start) {
        // Stores the tool name directly instead of reading it from the tool: "Text.PanTool" for
        // index 0 and "Text.DragTool" for index 1. Any failure, such as no document or a smaller
        // pool, is swallowed.
        try {
            KJViewerToolPool pool = doc.getToolPool();
            if (start) {
                pool.setActiveTool(pool.get(0));
                setting.globSetting.txtDefaultToolName = "Text.PanTool";
            } else {
                pool.setActiveTool(pool.get(1));
                setting.globSetting.txtDefaultToolName = "Text.DragTool";
            }
        } catch (Exception e) {

        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void onCmd_Share() {
        switch (getDocType()) {
            case 3: {
                // Only pictures opened from a folder ("DIR" format) can be shared.
                if ("DIR".equalsIgnoreCase((String) doc.getFormatName())) {
                    KJFileUrl url = KJFileUrl.parse((String) doc.getFullPath());
                    String path = FileInfo.convertPath(url.filePath, url.innerFilePath);
                    String extName = MimeTypeMap.getFileExtensionFromUrl(path);
                    try {
                        // When no extension can be read from the path, as with a name such as the
                        // one in the comment below, the file is copied to a temp file named with
                        // the extension of the inner file path. Other apps then see a usable file
                        // type. The temp files are removed in recycle.
                        if (extName == null || extName.length() == 0) {
                            // 特殊文件，无法判断类型例如 tmp_234212424d
                            extName = FileInfo.getFileExeName(url.innerFilePath);
                            File tmpFile = FileSystem.createTempFile("tmp", "." + extName);
                            FileSystem.copyFile(path, tmpFile.getAbsolutePath(), false);
                            path = tmpFile.getAbsolutePath();
                        }
                        if (extName != null && extName.length() > 0) {
                            File file = new File(path);
                            Uri uri = Uri.fromFile(file);
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            // The read-permission flag lets the app that receives the share open
                            // the URI. An IOException while copying drops the share without a
                            // message.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(Intent.createChooser(intent, getActivity().getString(R.string.TBI_Share)));
                        }
                    } catch (IOException e) {
                    }
                }
            }
            break;
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void onCmd_Quit() {
        // Finishing the activity is the only step here. Teardown happens through exit and recycle,
        // wherever the activity's own lifecycle calls them.
        activity.finish();
    }

    @Override
    public boolean onCmd_NavigateFront() {
        // Before navigating, the current page is captured into lastScreen, so createBmpAnimator
        // can animate from it. With no file open, nothing happens and false is returned.
        if (isOpen()) {
            clearLastScreen();
            lastScreen = createScreenShots(getActiveView());
            return super.onCmd_NavigateFront();
        }
        return false;
    }

    @Override
    public boolean onCmd_NavigateBack() {
        // Captures the page like onCmd_NavigateFront, but the superclass result is dropped and
        // false is returned either way.
        if (isOpen()) {
            clearLastScreen();
            lastScreen = createScreenShots(getActiveView());
            super.onCmd_NavigateBack();
        }
        return false;
    }

    public void onCmd_Menu() {
        // Settings are saved before the settings activity opens, because onActivityResult reloads
        // them from storage for request 107.
        saveSetting();

        if (ChannelInfo.isSameChannel(getActivity(), "Meizu")) {
            startActivity(107, AppSettingLightActivity.class, null);
        } else {
            startActivity(107, AppSettingActivity.class, null);
        }
    }

    public void onCmd_OpenOnlineBookDetailPage() {
        // The reading position is saved before leaving for the book's store page, and the page
        // opens only when a URL is built. Only KOT books go there.
        if (isFormat("KOT")) {
            saveReadPos(true);
            KJTextFileKot kotFile = (KJTextFileKot) ((TextDocument) doc).getITextFile();
            String bookId = kotFile.getOnlineResource().id;
            String url = ApplicationInfo.nbsApi.getBookDetailUrl(getActivity(), bookId, "rd_bdn");
            if (url != null) {
                OnlineBookStoreActivity.open(getActivity(), url, null, null, R.string.recent_page_book_store);
            }
        }
    }

    public void onCmd_OpenFile() {
        // Shows a dialog with the open book's file name and full path. Network documents and a
        // closed viewer show placeholder text instead. The dialog uses the frame's context, so the
        // frame must be set.
        String defFilePath = null;
        if (isOpen() && !doc.isNetFile()) {
            defFilePath = (String) doc.getFullPath();
        }
        KreaderDialog dialog = new KreaderDialog(frame.getContext());
        if (defFilePath != null) {
            String fileName = FileInfo.getFileName(defFilePath);
            dialog.show(fileName, "图书路径: " + defFilePath);
        } else {
            dialog.show("未获取到图书名", "未获取到图书路径");
        }
    }

    public void onCmd_Feedback() {
        Activity act = getActivity();
        // FLAG_ACTIVITY_NEW_TASK starts the feedback screen as a new task and not as a child whose
        // result would be returned here.
        act.startActivity(new Intent(act, FeedbackActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onCmd_Search() {
        Activity act = getActivity();
        if (act != null) {
            act.onSearchRequested();
        }
    }

    public void onCmd_AddBookmark() {

        // An online book that is not yet in the cloud shelf first goes through the add-to-shelf
        // dialog. After that, the book is added to the cloud, and the bookmark is added only when
        // that succeeds. Every other case adds the bookmark at once.
        if (isOnlineBook && ApplicationInfo.torsazaApp != null && !isExistCloud()) {
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    OnlineResource resource = getOnlineResource();

                    if (!isFormat("KOT") || resource == null) {
                        return;
                    }
                    NBSApiCallback callback = new NBSApiCallback() {
                        @Override
                        public void onFinished(Object result) {
                            // Only the result "1" counts as success. It adds the bookmark and
                            // refreshes the shelf page if one is showing.
                            if ("1".equals(result)) {
                                addBookMark(isOnlineBook);
                                if (ApplicationInfo.nbookShelfPage != null) {
                                    ApplicationInfo.nbookShelfPage.refresh();
                                }
                            }
                        }
                    };
                    // The cloud call is marked as an update when the user is logged in.
                    boolean isUpdate = ApplicationInfo.nbsApi.isLogin();
                    SyncUtil.addCloudBook(getBookUrl(), resource, activity, isUpdate, callback);
                }
            };

            ((TorsaZaApp) ApplicationInfo.torsazaApp).addBookshelfDlg(callback, true);
        } else {
            addBookMark(isOnlineBook);
        }
    }

    private OnlineResource getOnlineResource() {
        KJTextFileKot kotFile = (KJTextFileKot) ((ITextDocument) doc).getITextFile();
        OnlineResource res = kotFile.getOnlineResource();
        return res;
    }

    private boolean isExistCloud() {
        // A book counts as already in the cloud when its URL is found in the cloud history, or
        // when it is not the first read of an online book. So the shelf dialog appears only on a
        // first read of a book not yet stored.
        BookUrl oldUrl = null;

        BookUrl url = getBookUrl();
        if (ApplicationInfo.cloudHistory != null) {
            oldUrl = ApplicationInfo.cloudHistory.find(url);
        }

        boolean exists = oldUrl != null ? true : false;

        return exists || !ChargeCenter.isFirstReadOnlineBook ? true : false;
    }

    private BookUrl getBookUrl() {
        // Builds a history URL for the open document, stamped with its current bookmark and the
        // present time. There is no URL with no document or an empty path.
        BookUrl url = null;
        if (doc != null) {
            String fullPath = (String) doc.getFullPath();
            if (!ValueUtil.isStrEmpty(fullPath)) {
                url = new BookUrl(fullPath);
                url.lastReadBmc = doc.getBookmark();
                url.initTime();
            }
        }
        return url;
    }

    private void addBookMark(boolean isOnline) {
        // The bookmark gets the current time before it is added. When addBookmark refuses it, the
        // "already exists" toast is shown and nothing is saved.
        if (isOpen()) {
            BookmarkWithContent bm = doc.getBookmark();
            if (bm != null) {
                bm.mTime = System.currentTimeMillis();
                if (doc.addBookmark(bm, isOnline)) {
                    doc.saveBookmarks(isOnline);
                    ToastHelper.show(activity, R.string.tips_add_bookmark_succeed);
                } else {
                    ToastHelper.show(activity, R.string.tips_add_bookmark_exist);
                }
            }
        }
    }

    public void onCmd_DownLoad() {
        // A download needs an open document, no text selection in progress, a text document and a
        // KOT file whose online resource allows whole-book download. Failing any of these shows
        // the "unsupported" toast. When all hold, ChargeCenter starts from the current chapter.
        boolean canDownload = true;

        if (!isOpen()) {
            canDownload = false;
        }

        if (canDownload && isSelectionMode()) {
            canDownload = false;
        }

        if (canDownload && !(doc instanceof TextDocument)) {
            canDownload = false;
        }

        if (canDownload) {
            TextDocument txtDoc = (TextDocument) doc;
            IKJTextFile textFile = txtDoc.getITextFile();

            if (textFile instanceof KJTextFileKot) {
                KJTextFileKot kotFile = (KJTextFileKot) textFile;
                OnlineResource res = kotFile.getOnlineResource();

                if (res.supportEntireDownload) {
                    int index = kotFile.getCurOpenInnerFileIndex();

                    ChargeCenter center = new ChargeCenter(getActivity());
                    center.readingDownLoadBook(res, index);

                } else {
                    canDownload = false;
                }
            } else {
                canDownload = false;
            }
        }

        if (!canDownload) {
            String unsupport = activity.getResources().getString(R.string.unsupport_entired_ownload);
            ToastHelper.show(activity, unsupport);
        }
    }

    public void onCmd_Commet() {
        // Opens the store's comment page for a KOT book, passing the book id and the URL-encoded
        // login token. Other text files get a toast, and nothing happens in selection mode or when
        // no file is open.
        if (isOpen() && !isSelectionMode()) {
            TextDocument txtDoc = (TextDocument) doc;
            IKJTextFile textFile = txtDoc.getITextFile();

            if (textFile instanceof KJTextFileKot) {
                KJTextFileKot kotFile = (KJTextFileKot) textFile;
                OnlineResource res = kotFile.getOnlineResource();

                String wapUrl = NBSConstant.URL_BOOK_STORE + "/BookDetail/comment/" + res.id + "?tk="
                        + URLEncoder.encode(ApplicationInfo.nbsApi.getToken()) + "&ak=tkr_android&lw=ul&ism=1";

                OnlineBookStoreActivity.open(activity, wapUrl, null, null, R.string.unsupport_comment);
            } else {
                String unsupport = activity.getResources().getString(R.string.unsupport_comment);
                ToastHelper.show(activity, unsupport);
            }
        }
    }

    public void onCmd_ShowChapter() {
        if (isOpen()) {
            int type = getDocType();
            // The chapter list covers types 1, 2 and 4 and is skipped in selection mode. For KOT
            // books without a network, the list opens in offline mode. With a network but no
            // login, a toast is shown and the list does not open.
            if (type == 1 || type == 2 || type == 4) {
                if (!isSelectionMode()) {
                    Bundle bundle = new Bundle();
                    if (isFormat("KOT")) {
                        Activity ctx = getActivity();
                        if (!AndroidHardware.networkIsAvailable(ctx)) {
                            bundle.putBoolean("isOffLine", true);
                        } else if (!ApplicationInfo.logined(ctx)) {
                            Toast.makeText(ctx, "当前未登录", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The document is handed to the chapter activity through a static field in
                    // ApplicationInfo. The activity's answer comes back under request 111.
                    ApplicationInfo.doc = doc;
                    startActivity(111, ChapterAcitvity.class, bundle);
                }
            }
        }
    }

    public void onCmd_ShowInnerFiles() {
        if (isOpen()) {
            // Only composite files other than KOT books have an inner-file chooser. Its choice
            // comes back under request 130.
            if (!doc.isCompositeFile()) {
                ToastHelper.show(getActivity(), R.string.unsupport_showinnerfiles);
            } else if (isFormat("KOT")) {
                ToastHelper.show(getActivity(), R.string.unsupport_showinnerfiles);
            } else {
                Class<InnerFileActivity> c = InnerFileActivity.class;
                ArrayList<InnerFileInfo> files = (ArrayList<InnerFileInfo>) doc.getInnerFiles();
                Bundle bundle = InnerFileActivity.createInputParam(files, doc.getCurOpenInnerFile());
                startActivity(130, c, bundle);
            }
        }
    }

    public void onCmd_ShowPercent() {
        if (isOpen()) {
            switch (getDocType()) {
                // Text documents leave normal mode only when no selection is active, then fall
                // through into the type 2 and 4 case to show the seek-position dialog. Picture
                // documents do nothing.
                case 1: {
                    if (!isSelectionMode()) {
                        setNormalMode();
                    }
                }
                case 2:
                case 4: {
                    seekFilePosDialog = UIFactory.showSeekFilePosDlg(activity, this);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void onCmd_ReadByKRComic() {
        // Picture documents are handed to the comic plugin with their format, container path and
        // inner path. Request code 176 is used for it.
        if (getDocType() == 3) {
            KJFileUrl url = KJFileUrl.parse((String) doc.getFullPath());
            PluginUtil.startComicPlugin(getActivity(), (String) doc.getFormatName(), url.filePath, url.innerFilePath,
                    176);
        }
    }

    public void onCmd_ShowUserGruid() {
        if (isOpen()) {
            setNormalMode();
        }
    }

    public void onCmd_ChooseCharset() {
        // In a text document with a selection in progress, the call returns without a dialog.
        // Otherwise normal mode is restored if a file is open, and the charset dialog is shown
        // even when none is.
        if (isOpen() && getDocType() == 1) {
            if (isSelectionMode()) {
                return;
            }
            setNormalMode();
        }
        UIFactory.showCharsetListDlg(getActivity(), this);
    }

    //开启字符集选择窗口新途径
    public void onCmd_ChooseCharsetNew(final Activity act) {
        // Same as onCmd_ChooseCharset, but the dialog is attached to the activity passed in.
        if (isOpen() && getDocType() == 1) {
            if (isSelectionMode()) {
                return;
            }
            setNormalMode();
        }
        UIFactory.showCharsetListDlg(act, this);
    }

    // ==============================================================================
    public void onCmd_ThemeSetting() {
        // Builds the four-tab theme dialog. The theme list's click handler applies the chosen
        // theme and refreshes the font and margin tabs, so they show the new values.
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();

        TabDialog themeDlg = new TabDialog(ctx);
        final ThemePage page1 = new ThemePage(ctx);
        page1.fill(this);
        // The theme list is 300 density-independent pixels tall. For example, a density of 2.0
        // gives 600 pixels.
        int h = (int) (AndroidHardware.getDensity(getActivity()) * 300);
        themeDlg.addTabView(page1, new FrameLayout.LayoutParams(-1, h), ctx
                .getString(R.string.theme_title_theme));
        AdjustBkgPage page2 = new AdjustBkgPage(ctx, this);
        themeDlg.addTabView(page2, ctx.getString(R.string.theme_title_bkg));
        final AdjustFontPage page3 = new AdjustFontPage(ctx, this);
        themeDlg.addTabView(page3, ctx.getString(R.string.theme_title_font));
        final MarginSettingPage page4 = new MarginSettingPage(ctx, this);
        themeDlg.addTabView(page4, ctx.getString(R.string.page_margin));

        page1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 of the list is never applied as a theme.
                if (pos >= 1) {
                    ListDataModel dm = page1.getDataModel();
                    ListItem item = dm.get(pos);
                    Theme theme = (Theme) item.tag;
                    if (theme != null && setting != null) {
                        // A regular item whose background is built-in image 3 turns on night mode
                        // and saves the current theme as the day theme. Any other choice turns
                        // night mode off, and the menu bar is refreshed only when the mode
                        // actually changes.
                        if (item.bubbleStyle == 0 && theme.bkg.useImage) {
                            if (theme.bkg.getBkImageRes() == 3) {
                                setting.globSetting.readingFontMode = 1;
                                setting.txtDayTimeTheme = (Theme) setting.txtTheme.clone();
                                if (frame != null) {
                                    frame.refreshMenuBar();
                                }
                            } else if (setting.globSetting.readingFontMode != 0) {
                                setting.globSetting.readingFontMode = 0;

                                if (frame != null) {
                                    frame.refreshMenuBar();
                                }
                            }
                        } else {
                            if (setting.globSetting.readingFontMode != 0) {
                                setting.globSetting.readingFontMode = 0;

                                if (frame != null) {
                                    frame.refreshMenuBar();
                                }
                            }
                        }

                        // A clone is applied, so later edits do not change the theme held by the
                        // list item.
                        setting.applyTheme((Theme) theme.clone(), false);
                        fireChangeThemeEvent(null);
                        page3.refresh();
                        page4.refresh();
                    }
                }
            }

        });
        themeDlg.clearBlurBehind();
        // The dialog's last tab is stored under this class's name.
        themeDlg.enableRecordLastPos(getClass().getName());
        themeDlg.show();
    }

    //皮肤设置新途径
    public void onCmd_ThemeSettingNew(ThemePage mthemePage, int postion) {
        // Applies the theme at the given list position using the same night-mode rule as
        // onCmd_ThemeSetting. It also updates the bottom bar's day/night icon. For TXT files with
        // ads showing, the new settings are passed to the ad manager as well.
        ListDataModel dm = mthemePage.getDataModel();
        ListItem item = dm.get(postion);
        Theme theme = (Theme) item.tag;
        if (theme != null && setting != null) {

            if (item.bubbleStyle == 0 && theme.bkg.useImage) {
                if (theme.bkg.getBkImageRes() == 3) {
                    setting.globSetting.readingFontMode = 1;
                    setting.txtDayTimeTheme = (Theme) setting.txtTheme.clone();
                    if (frame != null) {
                        frame.refreshMenuBar();
                    }
                } else if (setting.globSetting.readingFontMode != 0) {
                    setting.globSetting.readingFontMode = 0;

                    if (frame != null) {
                        frame.refreshMenuBar();
                    }
                }
            } else {
                if (setting.globSetting.readingFontMode != 0) {
                    setting.globSetting.readingFontMode = 0;

                    if (frame != null) {
                        frame.refreshMenuBar();
                    }
                }
            }

            setting.applyTheme((Theme) theme.clone(), false);
            fireChangeThemeEvent(null);
            if (frame != null) {
                frame.getReaderBottomNew().setnightModel(readingIsDaytimeMode());
            }

            if (isFormat("TXT")) {
                if (AdvertDisplayManager.getInstance().mAdNumber > 0) {
                    AdvertDisplayManager.getInstance().resetViewSetting(setting);
                }
            }


        }
    }

    // ////////////////////

    public void onCmd_ReadSetting() {
        // The same single screen-settings tab as onCmd_AdjustBrightness, but this one remembers
        // its tab under its own key.
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View screenPage = new ScreenSettingPage(ctx, this);
        themeDlg.addTabView(screenPage, ctx.getString(R.string.page_screen));
        themeDlg.clearBlurBehind();
        themeDlg.enableRecordLastPos("ReadSetting");
        themeDlg.show();
    }

    public void onCmd_TypesetType() {
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View typesettingPage = new TypesettingPage(ctx, this);
        themeDlg.addTabView(typesettingPage, ctx.getString(R.string.page_typesetting));

        themeDlg.clearBlurBehind();
        themeDlg.enableRecordLastPos("TypesetSetting");
        themeDlg.show();
    }

    public void onCmd_ScreenSetting() {
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View screenPage = new ScreenSettingPage(ctx, this);
        View gesturePage = new GestureBrightnessPage(ctx, this);
        themeDlg.addTabView(screenPage, ctx.getString(R.string.page_screen));
        themeDlg.addTabView(gesturePage, ctx.getString(R.string.page_gesture));
        themeDlg.clearBlurBehind();
        themeDlg.enableRecordLastPos("ScreenSetting");
        themeDlg.show();
    }

    /**
     * This dialog does not record a last tab, so it always opens on its only page.
     */
    public void onCmd_QuickSetting() {
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View v = new ZoomAndBrightnessPage(ctx, this);
        themeDlg.addTabView(v, ctx.getString(R.string.TBI_QuickSetting));
        themeDlg.clearBlurBehind();
        themeDlg.show();
    }

    public void onCmd_GestureSetting() {
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View gesturePage = new GesturePage(ctx, this);
        View keyboardPage = new KeyboardPage(ctx, this);
        themeDlg.addTabView(gesturePage, ctx.getString(R.string.page_gesture));
        themeDlg.addTabView(keyboardPage, ctx.getString(R.string.page_turn_page));

        themeDlg.clearBlurBehind();
        themeDlg.enableRecordLastPos("GestureSetting");
        // Documents of type 2 open on tab 1, the page-turn tab, instead of the gesture tab.
        if (getDocType() != 2) {
            themeDlg.show();
        } else {
            themeDlg.show(1);
        }
    }

    public void onCmd_PluginSetting() {
        setNormalMode();
        setFullScreen(true);
        Context ctx = getActivity();
        TabDialog themeDlg = new TabDialog(ctx);
        View officialPage = new OfficialPluginPage(ctx, this);
        View thirdPartyPage = new ThirdPartyPluginPage(ctx, this);
        themeDlg.addTabView(officialPage, ctx.getString(R.string.page_official_plugin));
        themeDlg.addTabView(thirdPartyPage, ctx.getString(R.string.page_third_party_plugin));
        themeDlg.clearBlurBehind();
        themeDlg.enableRecordLastPos("PluginSetting");
        themeDlg.show();
    }

    public void onCmd_OnlineUpdate() {
        // Starts an update check with mode 3. Command 197 is enabled only when the update manager
        // reports it is ready.
        OnlineUpdateVerionManager.getInstance().check(getActivity(), setting, 3);
    }

    // ////////////////////
    @Override
    public boolean viewerCmdIsEnable(int cmdId) {
        // The commands listed first are always enabled. Feedback (110) and 138 need a network. The
        // rest depend on the document type or format. Command ids not listed here are left to the
        // superclass.
        boolean enabled = true;
        int docType = getDocType();
        switch (cmdId) {
            case 103:
            case 133:
            case 134:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
                break;
            case 110:
            case 138:
                enabled = AndroidHardware.networkIsAvailable(getActivity());
                break;
            case 112:
                enabled = docType != 3;
                break;
            case 135:
            case 137:
                enabled = docType == 3;
                break;
            case 136:
                enabled = docType == 1 || docType == 3 ? true : false;
                break;
            case 139: {
                enabled = docType == 2 && isFormat("EPUB");
            }
            break;
            case 140: {
                enabled = docType == 1 && isFormat("EPUB2");
            }
            break;
            case 142: {
                enabled = docType == 1 || docType == 2;
            }
            break;
            case 174: {
                enabled = docType == 3 || docType == 2;
            }
            break;
            case 197: {
                enabled = OnlineUpdateVerionManager.getInstance().isReady(getActivity());
            }
            break;
            default:
                return super.viewerCmdIsEnable(cmdId);
        }
        return enabled;
    }

    // ==============================================================================
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the command or request ids these activities were started with. A
        // true result means the code belongs to this viewer. data is read without a null check
        // whenever the result is not cancelled.
        switch (requestCode) {
            case 107: {
                settingDao.loadSetting(setting);
                resetKJViewerEnv();
                fireChangeWorkAreaSizeEvent(null);
                // Settings are reloaded from storage, then the environment and work area are
                // rebuilt. The reading history is also reloaded when the settings activity returns
                // 107.
                if (resultCode == 107) {
                    loadReadHistory();
                }
                return true;
            }
            case 109: {
                if (resultCode != Activity.RESULT_CANCELED) {
                    String filePath = data.getStringExtra("OP_OPEN_FILE_PATH");
                    if (filePath != null) {
                        if (!PluginUtil.isSupported(filePath)) {
                            asyncOpenFile(filePath, 109);
                        } else {
                            // Files a plugin can handle go to the plugin first. A result of 0
                            // opens the file here, and 2 finishes this activity and adds the file
                            // to the shelf. Unsupported files are opened here directly.
                            switch (PluginUtil.startPlugin(getActivity(), filePath, 176)) {
                                case 0:
                                    asyncOpenFile(filePath, 109);
                                    break;
                                case 2:
                                    getActivity().finish();
                                    UIFactory.addToShelf(getActivity(), filePath);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            return true;
            case 130: {
                if (resultCode != Activity.RESULT_CANCELED) {
                    InnerFileInfo innerFile = (InnerFileInfo) data.getSerializableExtra("OP_CHOOSE");
                    if (innerFile != null) {
                        // The chosen inner file is joined to the document's real container path
                        // and opened.
                        String fullPath = KJFileUrl.makePath((String) doc.getRealPath(), innerFile.innerFilePath);
                        asyncOpenFile(fullPath, 109);
                    }
                }
            }
            return true;
            case 111: {
                if (resultCode != Activity.RESULT_CANCELED) {
                    // Results below 100 are chapter choices. Result 100 only refreshes the
                    // background below. Results above 100 return an edited bookmark list and may
                    // also include one to jump to.
                    if (resultCode < 100) {
                        // Chapter indexes come from the EPUB renderer (type 4); an EPUB read as HTML
                        // (type 2) names its chapter files, as CHM does.
                        if (isFormat("EPUB") && getDocType() == 4) {
                            InnerFileInfo innerFile = (InnerFileInfo) data.getSerializableExtra("OP_CHOOSE");
                            int index = Integer.parseInt(innerFile.innerFilePath);
                            // The chapter index is scaled by 10000000000 to form the document
                            // position. For example, chapter 3 becomes position 30000000000.
                            long paragraphIndex = ((long) index) * 10000000000L;
                            doc.setCurPos(paragraphIndex);
                        } else if (isFormat("CHM") || isFormat("EPUB") || isFormat("EPUB2") || isFormat("KOT")) {
                            InnerFileInfo innerFile = (InnerFileInfo) data.getSerializableExtra("OP_CHOOSE");
                            if (innerFile != null) {
                                String fullPath = KJFileUrl.makePath((String) doc.getRealPath(), innerFile.innerFilePath);
                                currentFilePath = fullPath;
                                asyncOpenFile(fullPath, null, 109);
                            }
                        } else {
                            // chapters
                            if (doc != null && doc.canBuildChapters()) {
                                // Chapters may come back as a serialized byte array. They replace
                                // the document's list only when it can build chapters and the
                                // bytes decode.
                                ArrayList<BookmarkWithContent> bms = BookmarkWithContent.read(data.getByteArrayExtra("OP_CHAPTERS"));
                                if (bms != null) {
                                    doc.setChapters(bms);
                                }
                            }
                            BookmarkWithContent bmc = (BookmarkWithContent) data.getSerializableExtra("OP_CHOOSE");
                            if (bmc != null) {
                                jumpToBm(bmc);
                            }
                        }
                    } else if (resultCode != 100) {
                        // 书签
                        ArrayList<BookmarkWithContent> bms = (ArrayList<BookmarkWithContent>) data.getSerializableExtra("OP_BOOKMARS");
                        // The returned bookmarks replace the document's list in place and are
                        // saved for online books or local ones.
                        if (bms != null) {
                            List<BookmarkWithContent> curBms = doc.getBookmarks();
                            curBms.clear();
                            curBms.addAll(bms);
                            doc.saveBookmarks(isOnlineBook);
                        }
                        BookmarkWithContent bmc = (BookmarkWithContent) data.getSerializableExtra("OP_CHOOSE");
                        if (bmc != null) {
                            // For KOT books, the bookmark's chapter index is compared with the
                            // open inner file's index as a string. If they differ, or the
                            // comparison throws, that chapter is opened through openFile before
                            // jumpToBm runs.
                            if (isFormat("KOT")) {
                                InnerFileInfo innerFile =
                                        new InnerFileInfo(bmc.mChapterName, Long.toString(bmc.mChapterIndex), (short) 0, true);

                                boolean changeChapter = false;
                                try {
                                    if (!String.valueOf(doc.getCurOpenInnerFileIndex()).equals(innerFile.innerFilePath)) {
                                        changeChapter = true;
                                    }
                                } catch (Exception e) {
                                    changeChapter = true;
                                } finally {
                                    if (changeChapter) {
                                        if (innerFile != null) {
                                            String fullPath = KJFileUrl.makePath((String) doc.getRealPath(), innerFile.innerFilePath);
                                            currentFilePath = fullPath;
                                            openFile(fullPath, null, 109);
                                        }
                                    }
                                }
                            }
                            jumpToBm(bmc);
                        }

                    }
                }
                // Every chapter or bookmark result forces a background repaint, because the
                // chapter screen may have changed theme state.
                changeViewBkg(getActiveView(), true);
                return true;
            }
            case 142: {
                if (resultCode != Activity.RESULT_CANCELED) {
                    String fontName = "file://" + data.getStringExtra("OP_OPEN_FILE_PATH");
                    setting.txtTheme.font.name = fontName;
                    fireChangeThemeEvent(null);
                }
            }
            return true;
            case 152: {
                if (resultCode != Activity.RESULT_CANCELED) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        try {
                            // Reads the chosen image's file path from the media store row, stores
                            // it as the text background and fires a theme change. Any failure,
                            // including a null cursor, is swallowed silently.
                            Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                            cursor.moveToFirst();

                            SharedPreferences sp = activity.getSharedPreferences("kingSDK", 1);
                            SharedPreferences.Editor spe = sp.edit();
                            // The data column of the returned row is taken as the image path, and it
                            // is persisted so the custom background survives restarts.
                            String path = cursor.getString(0);

                            spe.putBoolean("txt_set_theme_bkg_use_img_v2", true);
                            spe.putString("txt_set_theme_bkg_img_v2", path);
                            spe.commit();

                            cursor.close();
                            setting.txtTheme.bkg.setBkImage(path);
                            fireChangeThemeEvent(null);
                        } catch (Error e) {
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return true;
            case 112: {
                // Same image lookup as request 152, but the path is not written to preferences,
                // and a null path changes nothing.
                if (resultCode != Activity.RESULT_CANCELED) {
                    try {
                        Uri uri = data.getData();
                        if (uri != null) {
                            Cursor cursor = getActivity().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                            cursor.moveToFirst();
                            String selOpenFile = cursor.getString(0);
                            cursor.close();
                            if (selOpenFile != null) {
                                setting.txtTheme.bkg.setBkImage(selOpenFile);
                                fireChangeThemeEvent(null);
                            }
                        }
                    } catch (Error e) {
                    } catch (Exception e) {
                    }
                }
            }
            return true;
            case 174: {
                // The background is repainted and the day/night icon updated after the activity
                // returns, whatever its result.
                changeViewBkg(getActiveView(), true);
                if (frame != null) {
                    frame.getReaderBottomNew().setnightModel(readingIsDaytimeMode());
                }
                return true;
            }
        }

        return false;
    }

    protected void startActivity(int cmdId, Class<?> c, Bundle bundle) {
        // The command id is used as the request code, which is how onActivityResult routes the
        // answer. The bundle, when given, becomes the intent's extras.
        Intent intent = new Intent(activity, c);
        if (intent != null) {
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            activity.startActivityForResult(intent, cmdId);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public AndroidKJFileViewFrame getFrame() {
        return frame;
    }

    // /////////////////////////////////////////////////////////////////////////////
    @Override
    public TimerTask createTimerTask(long delay, long period, final IKJViewerTimerTaskCallback callback) {
        // The task is started before it is returned, so callers get a task that is already running
        // with the given delay and period.
        AndroidTimerTask task = new AndroidTimerTask(this, callback);
        task.start(delay, period);
        return task;
    }

    // /////////////////////////////////////////////////////////////////////////////
    public void setBrightness(int b) {
        // The value is kept in settings as well as applied, so resetKJViewerEnv restores it later.
        setting.globSetting.screenLight = b;
        AndroidHardware.setActivityBrightness(getActivity(), b);
    }

    // ============================================
    private MediaPlayer mediaPlayer = null;
    /**
     * Turns battery broadcasts into a percentage for the viewer. It is registered in
     * registReceiver, and exit unregisters it and nulls the field.
     */
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // The level is scaled to a 0 to 100 percentage. For example, level 90 with scale
                // 200 gives 45, which fits in a byte.
                byte life = (byte) (level * 100 / scale);
                setBetteryLife(life);
            }
        }
    };

    @Override
    public void turnPageSoundPlay() {
        // Each page turn starts a new thread, so sound loading and playback stay off the UI
        // thread. The player is created on first use and reused after that.
        if (setting.mediaSetting.enableSoundFX) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (mediaPlayer == null) {
                            mediaPlayer = MediaPlayer.create(getActivity(), R.raw.page);
                        }
                        if (mediaPlayer != null) {
                            // Stopping and preparing again returns the clip to its start, because
                            // a stopped MediaPlayer must be prepared before it can start. Rapid
                            // turns restart the sound instead of overlapping it. Failures are only
                            // printed.
                            mediaPlayer.stop();
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Reused for each line-position calculation instead of allocating new points every time.
     */
    Point start = new Point();
    Point end = new Point();

    /**
     * Works out the first and last line positions of the current text page and stores their y
     * values on the page as startY and endY. Documents that are not text, and a missing page, are
     * skipped.
     */
    public void calcLinePos() {
        if (doc instanceof TextDocument) {
            TextPage page = ((TextDocument) doc).getPage();
            if (page != null) {
                page.calcFirstLinePos(start, page.lines.size(), setting);
                page.calcLastLinePos(end, true, setting);
                page.startY = start.y;
                page.endY = end.y;
            }
        }
    }

    long txtReadIndex = 0;

    float stopPersent;

    boolean turnPage;
}
