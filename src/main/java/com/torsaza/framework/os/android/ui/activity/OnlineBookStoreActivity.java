/*
 * Hosts the online book store in a WapView web page and routes the page's JavaScript calls, the
 * title-bar menu, the back key and the swipe-back gesture into navigation, payment and reader
 * updates. The start URL comes from the launch Intent built by open, or from saved state, and is
 * read in parseInputParam. setWapView then opens that URL and picks per-URL behaviour, such as
 * turning off drag refresh or registering a broadcast receiver on recharge and sign-in pages. Page
 * navigation is mirrored into OnlineBookPageManager, which calls back through updateView; that
 * call travels through the main-thread Handler to handleMessage. On leaving, getResultCode maps
 * the URL path to a result code for the caller, and finish releases the receiver, the pending
 * handler work and the JavaScript listener.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.IOnlineViewerCallback;
import com.torsaza.framework.model.file.format.online.OnlineBookPageManager;
import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.eventbus.BaseEventNew;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.INBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.share.ShareGift;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.JSCatch;
import com.torsaza.framework.os.android.net.util.WapListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.page.BookStorePage;
import com.torsaza.framework.os.android.ui.uicontrols.FileList;
import com.torsaza.framework.os.android.ui.uicontrols.Toast2;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.WapView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.BackGestureFrameLayout;
import com.torsaza.framework.os.android.ui.view.MoreActionDialog;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.ImageUtil;
import com.torsaza.framework.os.android.util.PhotoAlbumObserver;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.util.Arrays;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

/**
 * 在线书库
 */
public final class OnlineBookStoreActivity extends BaseActivity implements View.OnClickListener, Handler.Callback, IOnlineViewerCallback {

    /**
     * Bundle keys shared by open, parseInputParam and onSaveInstanceState; the URL key is always
     * written, while the script and tips keys are written only when their values are non-empty.
     */
    protected static final String INPUT_PARAM_WAP_JS = "IP_WAP_URL_JS";
    protected static final String INPUT_PARAM_WAP_TIPS = "IP_WAP_URL_TIP";
    protected static final String INPUT_PARAM_WAP_URL = "IP_WAP_URL";
    /**
     * Result codes that getResultCode returns to the caller; UserAccountInfo also matches incoming
     * result codes against some of them, so they must stay distinct from the request codes handled
     * in onActivityResult (102, 8601 and select_image).
     */
    public static final int changeUserCode = 1000;
    public static final int editeUserInfoCode = 1001;
    public static final int buyVipCode = 1002;
    public static final int rechargeCode = 1003;
    public static final int userAccountInfoCode = 1004;
    public static final int userStoreSeting = 1005;
    private static final int fiveStarPraise = 1006;
    /**
     * Returned ahead of every path-based code whenever ChargeCenter.firstReadOnlineBookCount is
     * positive.
     */
    public static final int READ_BOOK_RESULT = 2000;
    /**
     * Page ids produced by BroadcastReceiverWapId; any of these four makes setWapView register the
     * recharge/share receiver.
     */
    private static final int RECHARE_WAP_CHANNAL = 201;
    private static final int RECHARGE_WAP_BANK = 203;
    private static final int RECHARGE_WAP_MONEY = 202;
    private static final int USER_SIGN_PAGE = 204;
    /**
     * Request code for the image picker opened through FileList.showImageSelector; its result
     * comes back to onActivityResult and is handed to changeSnapImage.
     */
    private final int select_image = 8602;
    private String bookId;
    String js;
    /**
     * Created at the start of initContentView on the main looper with this activity as callback,
     * so every message sent by updateView is handled by handleMessage on the UI thread; it is null
     * before that point.
     */
    Handler handler = null;
    private JSCatch jsCatch;
    private FrameLayout.LayoutParams params;
    private LinearLayout layout;
    /**
     * Set when the start URL contains NBSConstant.OP_ACTIVITY; onBackward then closes the screen
     * instead of stepping back through history.
     */
    boolean isVipPage = false;
    /**
     * Non-null only between onReceiverRegister and rechargeUnregister or finish; the null check in
     * onReceiverRegister prevents a second registration.
     */
    private BroadcastReceiver receiver = null;
    /**
     * Set in initContentView from OnlineBookPageManager.judgeMyApp; when it is true, no WapView is
     * built, parseInputParam skips the bundle and onDestroy logs the user out.
     */
    private boolean isFromMyApp = false;
    private Stack<String> bookStack = new Stack<>();
    public OnlineResourceItem mOnlinResItem;

    /**
     * True while the popup from showActionMenu is visible; onClick dispatches menu commands only
     * while it is set, and the popup's dismiss listener clears it.
     */
    boolean isControllerShown = false;
    private PopupWindow controller;
    String tips;
    /**
     * Set by UserAccountInfo after a child page reports a change; getResultCode returns
     * userAccountInfoCode for the account page only when this is true.
     */
    private boolean isNeedNotify = false;
    /**
     * Set once the five-star upload callback finishes; only after that does getResultCode report
     * fiveStarPraise for the fivestar page.
     */
    private boolean praiseIsOk = false;

    @Override
    protected void parseInputParam(Bundle bundle) {
        // Missing script or tips keys reset those fields to null rather than keeping earlier
        // values.
        if (!isFromMyApp && bundle != null) {
            website = bundle.getString(INPUT_PARAM_WAP_URL);
            if (bundle.containsKey(INPUT_PARAM_WAP_JS)) {
                js = bundle.getString(INPUT_PARAM_WAP_JS);
            } else {
                js = null;
            }

            if (bundle.containsKey(INPUT_PARAM_WAP_TIPS)) {
                tips = bundle.getString(INPUT_PARAM_WAP_TIPS);
            } else {
                tips = null;
            }
        }
    }

    /**
     * Null when isFromMyApp is set, because setWapView is then skipped.
     */
    WapView wap;
    /**
     * Assigned only in parseInputParam and not changed when the user follows links, so every URL
     * check in getResultCode, onResume and onActivityResult refers to the page the screen was
     * opened with.
     */
    String website;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the register call at the end of initContentView.
        EventBus.getDefault().unregister(this);

        //清除登录状态
        if (isFromMyApp) {
            // When the screen was marked by judgeMyApp, the shared login is ended together with
            // the screen.
            ApplicationInfo.nbsApi.getLoginUserInfo().logout();
        }
    }

    /**
     * Returns true only when the network check passed and the launch was reached. It returns false
     * for an empty URL, for no network (a centred toast is shown instead) or when any Exception or
     * Error is thrown. ctx must be an Activity, because it is cast for startActivityForResult; any
     * other context throws ClassCastException, which is caught and gives false.
     */
    public static boolean open(Context ctx, String wapUrl, String js, String tips, int requestCode) {
        boolean result = false;
        try {
            // The do/while(false) lets break jump to the return with result still false.
            do {
                if (StringUtil.isEmpty(wapUrl)) {
                    break;
                }
                // The URL is passed through StringUtil.removeToken before it is logged or put into
                // the Intent.
                wapUrl = StringUtil.removeToken(wapUrl);
                System.out.println("在线书库打开的Url:" + wapUrl);
                if (!AndroidHardware.networkIsAvailable(ctx)) {
                    Toast curToast = Toast2.makeText(ctx, R.string.tips_network_unavailable, Toast.LENGTH_SHORT);
                    TextView mTextMsg = (TextView) curToast.getView().findViewById(android.R.id.message);
                    mTextMsg.setGravity(Gravity.CENTER);
                    curToast.show();
                } else {
                    Intent intent = new Intent(ctx, OnlineBookStoreActivity.class);
                    if (intent != null) {
                        intent.putExtra(INPUT_PARAM_WAP_URL, wapUrl);

                        if (!StringUtil.isEmpty(js)) {
                            intent.putExtra(INPUT_PARAM_WAP_JS, js);
                        }
                        if (!StringUtil.isEmpty(tips)) {
                            intent.putExtra(INPUT_PARAM_WAP_TIPS, tips);
                        }

                        ((Activity) ctx).startActivityForResult(intent, requestCode);
                    }

                    result = true;
                }
            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that parseInputParam reads, so a recreated activity reopens website
        // with its script and tips.
        super.onSaveInstanceState(outState);

        outState.putString(INPUT_PARAM_WAP_URL, website);
        if (!StringUtil.isEmpty(js)) {
            outState.putString(INPUT_PARAM_WAP_JS, js);
        }
        if (!StringUtil.isEmpty(tips)) {

            outState.putString(INPUT_PARAM_WAP_TIPS, tips);
        }
    }

    @TargetApi(3)
    @Override
    protected void initContentView(Bundle savedInstanceState) {
        // The handler is built first so that any updateView call triggered by initUrl below is not
        // dropped by updateView's null check.
        handler = new Handler(getMainLooper(), this);

        super.initContentView(savedInstanceState);

        // isFromMyApp must be known before deciding below whether to build the WapView.
        isFromMyApp = OnlineBookPageManager.getInstance().judgeMyApp(this, getIntent());

        // Registers the start page with the page manager; the last argument sits in the slot where
        // OpenUrl passes the WebView's scrollY, so the start page is recorded at 0.
        OnlineBookPageManager.getInstance().initUrl(this, website, this, true, true, 0);

        // Builds a bare notification and posts it under id 122; any exception is swallowed so that
        // a failure here does not stop the screen from opening.
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setLargeIcon(null);
            Notification notification = builder.build();
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notification != null && manager != null)
                manager.notify(122, notification);
        } catch (Exception e) {
        }

        if (!isFromMyApp) {
            setWapView();
        }

        // Must run before any handleMessage, because setRightLayout uses the layout and params
        // created here.
        setRightPanel();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title-bar back button goes back one page, keeping the page manager in step,
                // and closes the screen only when there is no history.
                if (wap != null && wap.getWebView().canGoBack()) {
                    popBookPage();
                } else {
                    close();
                }

            }
        });

        // Registered last, after wap has been built on the normal path, so refreshActivityPage
        // does not arrive earlier.
        EventBus.getDefault().register(this);
    }

    /**
     * 设置右标题
     */
    private void setRightLayout(boolean isRead) {
        // Clears the container and installs it again in the caption panel, using the params from
        // setRightPanel.
        layout.removeAllViews();
        setCaptionPanelView(layout, params);
    }

    private void setRightPanel() {
        // Creates an empty horizontal container anchored right and vertically centred;
        // setRightLayout later places it in the caption panel.
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.HORIZONTAL);

    }

    private void setWapView() {
        // Builds the WapView, wires the JavaScript bridge and its listener, puts the view in the
        // swipe-back container and opens the start URL.
        wap = new WapView(this);
        wap.enableTitle(true);

        // Exposed to page scripts as "tkr" below; Android calls @JavascriptInterface methods on a
        // WebView background thread, which is why OpenUrl posts its view work to the UI thread.
        jsCatch = new JSCatch(this) {
            @JavascriptInterface
            public void OpenUrl(final String url) {
                OnlineBookStoreActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        wap.openBookDetailsPage(url);
                    }
                });
                // Records the new page with the manager, passing the scroll offset of the page
                // being left.
                OnlineBookPageManager.getInstance().initUrl(OnlineBookStoreActivity.this, url, OnlineBookStoreActivity.this, false, true, wap.getWebView().getScrollY());
            }

            @Override
            @JavascriptInterface
            public void OnAppPay(String type, String url) {
                Log.d("devlog", "OnAppPay is called. type is == " + type + "__  url === " + url);
                // Type "1" hands the URL to whatever app handles ACTION_VIEW, "2" opens it in
                // WebPayActivity, and any other type is ignored.
                if ("1".equals(type)) {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    OnlineBookStoreActivity.this.startActivity(it);
                } else if ("2".equals(type)) {
                    Intent intent = new Intent(OnlineBookStoreActivity.this, WebPayActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtra("url", url);
                    OnlineBookStoreActivity.this.startActivity(intent);
                }

            }
        };
        jsCatch.setTitleChangetCallback(this);
        // Native-to-page callbacks; each one passes a value back by loading a javascript: URL that
        // calls a named page function.
        jsCatch.setWapListener(new WapListener() {

            @Override
            public void refreshWap() {
                wap.getWebView().reload();
            }

            @Override
            public void closeWap() {
                OnlineBookStoreActivity.this.finish();
            }

            @Override
            public void closeBind(int suc) {
                // suc is an int, so the page receives a call such as CloseBind(1).
                wap.getWebView().loadUrl("javascript:CloseBind(" + suc + ")");
            }

            @Override
            public void wapInput(String input) {
                // The input is inserted as written between the parentheses, so any quoting it
                // needs must already be part of it.
                wap.getWebView().loadUrl("javascript:Direct(" + input + ")");

            }

            @Override
            public void onDlg(String method, int id) {

                // Calls whatever page function is named by method, with the numeric id, e.g.
                // onDlg("Done", 5) runs Done(5).
                wap.getWebView().loadUrl("javascript:" + method + "(" + id + ")");
            }

            @Override
            public void setVip(boolean isVip) {
                // The flag is sent as 1 or 0, e.g. VipInfo(1) for a VIP user.
                int value = isVip ? 1 : 0;
                wap.getWebView().loadUrl("javascript:VipInfo(" + value + ")");
            }
        });
        // Added before the first openWAP below so that the first loaded page already sees the
        // bridge.
        wap.getWebView().addJavascriptInterface(jsCatch, "tkr");
        wap.setUserAgent("com.torsaza.framework");
        initWebViewController();
        // Mode 0 with this callback sends every link the page follows back through openWAP; the
        // error and page start/finish hooks do nothing here.
        wap.setOpenMode(0, new WapView.UrlLoadingCallback() {

            @Override
            public void shouldOverrideUrlLoading(WebView view, String url) {
                wap.openWAP(url, null, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onPageStarted(WebView view, String url) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        // With no website, nothing is loaded and no receiver is registered.
        if (website != null) {
            // Must follow the creation of wap, because the drag-refresh check does nothing while
            // wap is null.
            jugeDragRefreshPage(website);
            wap.setHome(website, js, tips);
            wap.openWAP(website, js, tips);

            if (website != null && website.indexOf(NBSConstant.OP_ACTIVITY) > -1) {
                isVipPage = true;
            }
            // For example, a URL containing "/User/PayMoney" gives RECHARGE_WAP_MONEY and
            // registers the receiver, while an ordinary store page gives 0 and registers nothing.
            int id = BroadcastReceiverWapId(website);

            switch (id) {
                case RECHARE_WAP_CHANNAL:
                case RECHARGE_WAP_MONEY:
                case RECHARGE_WAP_BANK:
                case USER_SIGN_PAGE:
                    onReceiverRegister();
                    break;
                default:
                    break;
            }
        }
    }

    private void initWebViewController() {
        // Wraps the WapView in a swipe-back container that becomes the content view; the gesture
        // is off on "/User/Label" pages.
        BackGestureFrameLayout layout = new BackGestureFrameLayout(this);
        boolean enableBlack = jugeDragBlack(website);
        layout.setEnableBackGesture(enableBlack);
        layout.setBackGeastureListener(new BackGestureFrameLayout.OnBackGestureListener() {
            @Override
            public void OnBack() {
                // A swipe back pops one page when there is history and otherwise finishes the
                // activity.
                if (wap.getWebView().canGoBack()) {
                    popBookPage();
                } else {
                    finish();
                }
            }
        });
        layout.addView(wap, new ViewGroup.LayoutParams(-1, -1));
        setContentView(layout);
    }

    @Override
    public void onClick(final View v) {
        // Each menu entry's listener calls this before dismissing the popup, so isControllerShown
        // is still true here; a call arriving after dismissal is ignored. The command runs 300 ms
        // later, after the popup has closed, and is dropped if finish clears the handler first.
        if (isControllerShown && !ValueUtil.isEmpty(handler)) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    onMenuCmd(v.getId());
                }
            }, 300);

        }
    }

    /** The MENU key drops the store's commands under the title bar; a tap reaches onClick by the command's id. */
    @Override
    public void showActionMenu() {
        // A second MENU press while the popup is open only closes it.
        if (controller != null && controller.isShowing()) {
            controller.dismiss();
            return;
        }
        // Each entry's view id is set to its string resource id, and onMenuCmd uses that id as the
        // command code.
        int[] cmds = {R.string.common_web_backward, R.string.common_web_forward, R.string.common_web_refresh,
                R.string.common_web_home, R.string.menu_fast_recharge, R.string.common_web_user_center,
                R.string.download_manager, R.string.common_web_tel, R.string.common_back};
        LinearLayout list = MoreActionDialog.newList(this);
        for (int cmd : cmds) {
            MoreActionDialog.addEntry(list, getString(cmd), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnlineBookStoreActivity.this.onClick(v);
                    controller.dismiss();
                }
            }).setId(cmd);
        }
        controller = MoreActionDialog.newPopup(list);
        controller.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isControllerShown = false;
            }
        });
        // Set before the popup is shown so that an immediate tap passes the check in onClick.
        isControllerShown = true;
        controller.showAsDropDown(findViewById(R.id.titlebar), 0, 0, Gravity.RIGHT);
    }

    private void onMenuCmd(int cmdId) {
        // Maps a string resource id back to an action. The numeric WapView commands follow the
        // menu: backward 1, forward 2, home 3. Recharge and user centre reopen this activity
        // through open with a new URL and R.string.recent_page_book_store as the request code;
        // unknown ids do nothing.
        if (cmdId == R.string.common_web_backward) {
            wap.onCmd(1);
        } else if (cmdId == R.string.common_web_forward) {
            wap.onCmd(2);
        } else if (cmdId == R.string.common_web_refresh) {
            wap.getWebView().reload();
        } else if (cmdId == R.string.common_web_home) {
            wap.onCmd(3);
        } else if (cmdId == R.string.common_back) {
            finish();
        } else if (cmdId == R.string.menu_fast_recharge) {
            open(this, ApplicationInfo.nbsApi.getPayWay(this), null, null, R.string.recent_page_book_store);
        } else if (cmdId == R.string.common_web_user_center) {
            open(this, ApplicationInfo.nbsApi.getUserUrl(this), null, null, R.string.recent_page_book_store);
        } else if (cmdId == R.string.download_manager) {
            Intent intentD = new Intent(this, DownloadActivity.class);
            if (intentD != null) {
                this.startActivity(intentD);
            }
        } else if (cmdId == R.string.common_web_tel) {
            Dialog dlg = UIFactory.createCustomServiceDlg(this);
            if (dlg != null)
                dlg.show();
        }
    }

    @Override
    protected void onBackward() {
        // On a VIP activity page, or when there is no history, the screen closes. Otherwise it
        // goes back one page through the WapView, and unlike popBookPage this path does not notify
        // OnlineBookPageManager.
        if (!isVipPage && wap.getWebView().canGoBack()) {
            wap.onCmd(1);
        } else {
            close();
        }
    }

    @Override
    protected int setResult(Bundle backBundle) {
        //返回前一个界面要更新数据的操作
        return getResultCode();
    }

    private int getResultCode() {
        // Checks run in order and the first match wins, e.g. a URL containing "/User/VIP" gives
        // 1002. The account page returns 1004 only when isNeedNotify is set, otherwise 0, and
        // skips the later checks; an empty website or no match gives 0.
        int result = 0;
        // This method clears only isFirstReadOnlineBook, not the count, so later calls keep
        // returning READ_BOOK_RESULT while the count stays positive.
        if (ChargeCenter.firstReadOnlineBookCount > 0) {
            ChargeCenter.isFirstReadOnlineBook = false;
            result = READ_BOOK_RESULT;
        } else {
            do {
                if (StringUtil.isEmpty(website)) {
                    break;
                }
                if (website.indexOf("/User/EditUserInfo") > -1) {
                    result = editeUserInfoCode;
                    break;
                }
                // 购买vip
                if (website.indexOf("/User/VIP") > -1) {
                    result = buyVipCode;
                    break;
                }

                if (website.indexOf("/User/Payway") > -1) {
                    result = rechargeCode;
                    break;
                }

                if (website.indexOf("/User/UserAccountInfo") > -1) {
                    if (isNeedNotify) {
                        result = userAccountInfoCode;
                    }
                    break;
                }

                if (website.indexOf("/User/Label") > -1) {
                    result = userStoreSeting;
                    break;
                }

                if (praiseIsOk && website.indexOf("static/fivestar.html") > -1) {
                    result = fiveStarPraise;
                    break;
                }
            } while (false);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account page reloads once when AppManager requests it; the flag is cleared even when
        // wap is null.
        if (!StringUtil.isEmpty(website) && website.contains("/User/UserAccountInfo") && AppManager.getInstance().isNeedReloadUserAcount) {
            if (wap != null) {
                wap.getWebView().reload();
            }
            AppManager.getInstance().isNeedReloadUserAcount = false;
        }
        // Night mode forces 15, manual brightness copies the system value scaled by 100 and
        // truncated (0.6 gives 60), and auto brightness passes -1.
        if (ApplicationInfo.getDayOrNeightMode()) {
            // 夜间模式,亮度为百分之十五
            AndroidHardware.setActivityBrightness(this, 15);
        } else if (!AndroidHardware.isAutoBrightness(this)) {
            // 统一为系统亮度
            AndroidHardware.setActivityBrightness(this, (int) (AndroidHardware.getSystemBrightness(this) * 100f));
        } else {
            AndroidHardware.setActivityBrightness(this, -1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes with their own meaning come first; any other request is interpreted by the
        // current page's URL.
        switch (requestCode) {
            // 设置屏幕旋转后显示
            case 102:
                AndroidHardware.setActivityOrientation(this, 2);
                break;
            case 8601:
                final WaitDialog waitDialog = new WaitDialog(this, true);
                waitDialog.show();
                // This delayed step is dropped if finish runs first, because finish clears all
                // handler callbacks.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitDialog.hide();
                        fiveStarPraise();
                    }
                }, 3500);
                break;
            case select_image:
                changeSnapImage(resultCode, data);
                break;
            default:

                // This test includes a trailing slash, so a URL ending exactly in
                // "/User/UserAccountInfo" does not match here, although it does in getResultCode
                // and onResume.
                if (website != null && website.indexOf("/User/UserAccountInfo/") > -1) {
                    UserAccountInfo(resultCode);
                    break;
                }

                if (website != null && website.indexOf("/User/Lottery") > -1) {
                    wap.getWebView().reload();
                    break;
                }

                // The sign-in page reloads only when the child returned fiveStarPraise (1006) as
                // its result code.
                if (resultCode == fiveStarPraise && website != null
                        && website.indexOf("User/Signin") > -1) {

                    wap.getWebView().reload();
                }
                break;
        }
    }

    private void fiveStarPraise() {
        // Takes the most recent photo from PhotoAlbumObserver as the candidate screenshot: a found
        // path leads to the upload confirmation, and none leads to the picker offer. Exceptions
        // are printed and no dialog is shown.
        try {
            PhotoAlbumObserver observer = new PhotoAlbumObserver(this);
            String path = observer.getLastPhotoPath();
            if (!StringUtil.isEmpty(path)) {
                cofirmUploadImage(path);
            } else {
                noSnapImage();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void changeSnapImage(int resultCode, Intent data) {
        // A cancelled picker leads straight to the "no screenshot" dialog.
        if (resultCode == RESULT_CANCELED) {
            noSnapImage();
            return;
        }

        // The picked content URI is resolved to a file path in two queries: the first reads the
        // item's display name, size and MIME type, and the second searches the external image
        // store for a row with all three equal and takes its DATA path. Errors and exceptions,
        // including a null data Intent, are swallowed with no dialog.
        String selOpenFile = null;
        try {
            Uri _uri = data.getData();
            if (_uri != null) {
                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(_uri, null, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
                    int colum_size = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE);
                    int colum_mime_type = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
                    // An empty cursor means the URI points at nothing; the cursor is closed before
                    // the fallback dialog.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        noSnapImage();
                        return;
                    }
                    String name = cursor.getString(column_index);
                    String size = cursor.getString(colum_size);
                    String mime_type = cursor.getString(colum_mime_type);
                    cursor.close();

                    String where = MediaStore.Images.ImageColumns.DISPLAY_NAME + "=? and "
                            + MediaStore.Images.ImageColumns.MIME_TYPE + "=? and " + MediaStore.Images.ImageColumns.SIZE + "=?";

                    Cursor mCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DATA}, where, new String[]{name, mime_type, size}, null);

                    if (mCursor != null) {
                        // Only the first matching row is used.
                        if (mCursor.moveToNext()) {
                            selOpenFile = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        }
                        mCursor.close();
                    }
                }

                if (!StringUtil.isEmpty(selOpenFile)) {
                    cofirmUploadImage(selOpenFile);
                } else {
                    noSnapImage();
                }
            } else {
                noSnapImage();
            }
        } catch (Error e) {

        } catch (Exception e) {

        }
    }

    private void cofirmUploadImage(final String path) {

        // Decodes the image for the preview dialog; Cancel reopens the picker, and OK uploads the
        // image.
        Bitmap bitmap = ImageUtil.decodeNormalBitmapFromFile(this, path);

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FileList.showImageSelector(OnlineBookStoreActivity.this, select_image);
            }
        };

        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                NBSApiCallback callback = new NBSApiCallback() {

                    @Override
                    public void onFinished(Object result) {
                        // Any finished result counts as success. A null result closes the screen
                        // without a toast; otherwise the "r" field of the first array element is
                        // shown, or empty text if it is missing or cannot be parsed.
                        praiseIsOk = true;
                        if (result == null) {
                            OnlineBookStoreActivity.this.finish();
                            return;
                        }

                        JSONArray jsnObj;
                        String string = "";
                        try {
                            jsnObj = (JSONArray) result;
                            if (jsnObj != null && jsnObj.length() > 0) {
                                JSONObject item = jsnObj.getJSONObject(0);
                                if (item != null && item.has("r")) {
                                    string = item.getString("r");
                                }
                            }
                        } catch (Exception e) {

                        }

                        ToastHelper.show(OnlineBookStoreActivity.this, string);
                        OnlineBookStoreActivity.this.finish();
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        // On failure only a toast is shown and the screen stays open.
                        ToastHelper.show(OnlineBookStoreActivity.this, err.errMsg);
                    }
                };

                try {
                    // The in-memory id is loaded from the "user_data" preferences only when it is
                    // empty, so a value already set takes precedence.
                    if (StringUtil.isEmpty(ChargeCenter.perfect_comment_id)) {
                        ChargeCenter.perfect_comment_id = StorageService.readPreferences(OnlineBookStoreActivity.this, "user_data",
                                "perfect_comment_id", "");
                    }
                    String url = ApplicationInfo.nbsApi.submitFiveStarPraise(OnlineBookStoreActivity.this);

                    // The file is decoded again with 480 and 800 as the size arguments, separately
                    // from the preview bitmap.
                    Bitmap bitmap = ImageUtil.decodeBitmapFromFile(path, 480, 800);
                    ImageUtil.uploadImage(OnlineBookStoreActivity.this, bitmap, url, callback);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        UIFactory.perfectCommentDlg(this, 0, bitmap, R.string.perfect_comment_ok, R.string.perfect_comment_cancel, onOk, onCancel);

    }

    private void noSnapImage() {
        // Tells the user that no screenshot was found. The button labelled R.string.cancel only
        // dismisses, and the one labelled perfect_comment_cancel2 opens the picker with
        // select_image, whose result returns through onActivityResult.
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                FileList.showImageSelector(OnlineBookStoreActivity.this, select_image);
            }
        };

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        UIFactory.perfectCommentDlg(this, R.string.perfect_comment_txt2, null, R.string.cancel, R.string.perfect_comment_cancel2, onCancel, onOk);
    }

    /**
     * 点击上一页重新加载一次页面
     */
    private void UserAccountInfo(int resultCode) {
        // changeUserCode clears the history, marks slots 0 to 3 of BookStorePage's arrays as empty
        // with no error shown, and finishes; these arrays must hold at least four entries. Edit,
        // VIP and recharge reload the page. All four set isNeedNotify, so getResultCode can report
        // 1004; other codes are ignored.
        switch (resultCode) {
            case changeUserCode:
                isNeedNotify = true;
                wap.ClearHistory();
                Arrays.fill(BookStorePage.wapViewIsEmpty, 0, 4, true);
                Arrays.fill(BookStorePage.wapErrorIsShow, 0, 4, false);
                finish();
                break;
            case editeUserInfoCode:
                isNeedNotify = true;
                wap.getWebView().reload();
                break;
            // 购买vip
            case buyVipCode:
                isNeedNotify = true;
                wap.getWebView().reload();
                break;
            case rechargeCode:
                isNeedNotify = true;
                wap.getWebView().reload();
                break;
            default:
                break;
        }
    }

    /**
     * 判断是否拖动刷新
     */
    private boolean jugeDragRefreshPage(String url) {
        boolean nesRefresh = false;
        do {

            // Nothing changes when wap is null or the URL is empty; other pages keep their current
            // drag-refresh setting.
            if (wap == null || StringUtil.isEmpty(url)) {
                break;
            }
            // 用户信息修改
            if (url.indexOf("/User/EditUserInfo") > -1) {
                wap.setDragRefresh(false);
                break;
            }
            // 标签页关闭拖动刷新
            if (url.indexOf("/User/Label") > -1) {
                wap.setDragRefresh(false);
                break;
            }
        } while (false);
        return nesRefresh;
    }

    private boolean jugeDragBlack(String url) {
        // The gesture stays enabled for an empty URL and is turned off only on "/User/Label"
        // pages.
        boolean canDragblack = true;
        do {
            if (StringUtil.isEmpty(url))
                break;

            if (url.indexOf("/User/Label") > -1) {
                canDragblack = false;
                break;
            }
        } while (false);
        return canDragblack;
    }

    @Override
    public void finish() {
        // Releases the receiver, all pending handler work (delayed menu commands and the 8601
        // wait) and the bridge's listener, so later page calls do not reach this activity. When
        // isFromMyApp is set, jsCatch is null and the resulting exception is caught, so
        // super.finish still runs.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
            handler.removeCallbacksAndMessages(null);
            jsCatch.setWapListener(null);
        } catch (Exception e) {

        } catch (Error e) {

        }

        super.finish();

    }

    private int BroadcastReceiverWapId(String webSite) {
        // The first match wins, in the order Payway, PayMoney, Bank, Signin; an empty or unmatched
        // URL gives 0, which setWapView ignores.
        if (!StringUtil.isEmpty(webSite)) {
            if (webSite.indexOf("/User/Payway") > -1) {
                return RECHARE_WAP_CHANNAL;
            }
            if (webSite.indexOf("/User/PayMoney") > -1) {
                return RECHARGE_WAP_MONEY;
            }

            if (webSite.indexOf("/User/Bank") > -1) {
                return RECHARGE_WAP_BANK;
            }

            if (webSite.indexOf("/User/Signin") > -1) {
                return USER_SIGN_PAGE;
            }
        }

        return 0;
    }

    private void onReceiverRegister() {

        // Registers at most once while receiver is non-null. The recharge action unregisters and
        // finishes; the sign-share action claims the share gift for ShareGift.bid behind a wait
        // dialog.
        if (receiver == null) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.getAction().equals("com.torsaza.recharge")) {
                        rechargeUnregister();
                    }

                    if (intent != null && intent.getAction().equals("com.torsaza.sign.share")) {
                        INBSApiCallback callback = new NBSApiCallback() {

                            @Override
                            public void onFinished(Object result) {
                                final String msg = (String) result;
                                // On success the pending gift is cleared; both outcomes are posted
                                // to the main-thread handler before the WebView or a toast is
                                // touched.
                                ShareGift.bid = null;
                                ShareGift.canGetGift = false;
                                OnlineBookStoreActivity.this.handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The message is placed inside single quotes in the
                                        // script, e.g. refreshShare('ok').
                                        wap.getWebView().loadUrl("javascript:refreshShare('" + msg + "')");
                                        ToastHelper.show(OnlineBookStoreActivity.this, msg);
                                    }
                                });

                            }

                            @Override
                            public void onFailed(NBSError err) {
                                OnlineBookStoreActivity.this.handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ToastHelper.show(OnlineBookStoreActivity.this, err.errMsg);
                                    }
                                });
                            }
                        };
                        WaitDialog waite = new WaitDialog(OnlineBookStoreActivity.this, true);
                        ApplicationInfo.nbsApi.onShareGift(OnlineBookStoreActivity.this, ShareGift.bid, callback, waite);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torsaza.recharge");

            filter.addAction("com.torsaza.sign.share");
            filter.addAction("com.torsaza.activity.share");
            OnlineBookStoreActivity.this.registerReceiver(receiver, filter);

        }

    }

    private void rechargeUnregister() {
        // Acts only while registered; receiver is set to null before finish, so finish does not
        // unregister a second time.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
            finish();
        }
    }

    /**
     * Any instance that registered the receiver on a recharge or sign-in page finishes when this
     * broadcast arrives.
     */
    public static void sendCloseRechargeWap(Context ctx) {
        if (ctx != null) {
            Intent intent = new Intent("com.torsaza.recharge");
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Makes every instance with the receiver registered claim the share gift and refresh its page.
     */
    public static void onShareNotifySignPage(Context ctx) {
        if (ctx != null) {
            Intent intent = new Intent("com.torsaza.sign.share");
            ctx.sendBroadcast(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. With history and ApplicationInfo.EndPageFlag clear, it
        // pops one page and sets the current book's view status to 3; otherwise it empties the
        // page manager's stack and closes the screen.
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (wap != null && wap.getWebView().canGoBack() && !ApplicationInfo.EndPageFlag) {
                    popBookPage();
                    BookInfoManager.getInstance().setViewStatus(BookInfoManager.getInstance().getCurrentBookInfo(), 3);
                } else {
                    OnlineBookPageManager.getInstance().popAll();
                    this.close();
                }
                ret = true;
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * 在线书弹出一页
     */
    private void popBookPage() {
        // WebView history and the manager's page stack each move back one step together, so the
        // two stay in step.
        wap.getWebView().goBack();

        OnlineBookPageManager.getInstance().popBookPage(this, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runnables posted to this handler bypass the callback, so only updateView messages arrive
        // here, each with a Boolean obj. Returning false lets the Handler's own handleMessage run
        // as well.
        Boolean isRead = (Boolean) msg.obj;
        setRightLayout(isRead);
        int cmd = msg.what;
        return false;
    }

    @Override
    public void updateView(int shouldArrow, boolean isRead) {
        // Can be called from any thread; the values travel in a pooled Message to handleMessage on
        // the main thread, and the call is dropped when the handler does not exist yet.
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = shouldArrow;
            msg.obj = isRead;
            handler.sendMessage(msg);
        }
    }

    /**
     * EventBus delivers events tagged "refreshActivityPage" on the main thread; only tagInt 1
     * reloads the page.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "refreshActivityPage")
    public void refreshActivityPage(BaseEventNew event) {
        if (event != null && event.tagInt == 1) {
            wap.getWebView().reload();
        }
    }

}
