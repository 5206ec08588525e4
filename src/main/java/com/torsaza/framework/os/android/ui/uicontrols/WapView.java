/*
 * Hosts a CustomWebView inside a swipe-to-refresh layout, with a fading progress bar and an
 * optional user bar, and routes the URLs it opens to the right place. WAPClient and
 * WAPChromeClient receive the page events: they set the Activity title, hide the refresh
 * indicators, run one pending JavaScript URL after a page finishes and pass start, finish and
 * error events on to an optional UrlLoadingCallback. openStyle picks an open mode from substrings
 * of the URL. The open paths save the configured openMode, replace it for one URL, then restore
 * it. initUI must run before any other method, because it creates web; destroy sets web to null. A
 * pull to refresh starts a countdown of handler messages with code 101, and hideRefreshLayout
 * cancels that countdown.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.format.online.OnlineBookPageManager;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.ui.activity.DirectPayActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineBookStoreActivity;
import com.torsaza.framework.os.android.ui.activity.WAPActivity;
import com.torsaza.framework.os.android.ui.activity.WebBookListActivity;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.page.IHomeScreenPage;
import com.torsaza.framework.os.android.ui.uicontrols.widget.CustomWebView;
import com.torsaza.framework.os.android.ui.uicontrols.widget.WAPDNSClient;
import com.torsaza.framework.os.android.ui.view.ProgressWheel;
import com.torsaza.framework.os.android.util.AssetContentProvider;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar clicks reach onCmd through onClick, swipe gestures reach onRefresh, and handler messages
 * on the main looper reach handleMessage.
 */
@SuppressLint("NewApi")
public class WapView extends LinearLayout implements OnToolbarItemClickListener, SwipeRefreshLayout.OnRefreshListener,
		Handler.Callback {

	/**
	 * WAPClient calls this only while it is set through setOpenMode. Every URL passed to it has
	 * had its token removed by StringUtil.removeToken.
	 */
	public static interface UrlLoadingCallback {
		public void shouldOverrideUrlLoading(WebView view, String url);

		public void onPageStarted(WebView view, String url);

		public void onPageFinished(WebView view, String url);

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	/**
	 * These are the command codes for onCmd. onClick gets the code by subtracting
	 * R.id.toolbar_item1 from the view id, so the toolbar ids must run in this order with no gaps.
	 */
	public static final int QUIT = 0, BACK = 1, FORWARD = 2, HOME = 3;
	public static final int OPEN_MODE_SELF = 0, OPEN_MODE_SYSTEM = 1, OPEN_MODE_CUSTOM = 2;
	/**
	 * Only openStyle produces these two modes; callers cannot set them through the public API by
	 * name.
	 */
	private static final int OPEN_MODE_NEW_WINDOW = 3, OPEN_MODE_RECOMMAND = 4;
	/**
	 * Decides which Activity OPEN_MODE_NEW_WINDOW launches: the pay screen or the book store.
	 */
	public static final int NEW_WINDOW_BOOKSTORE_ACTIVITY = 0, NEW_WINDOW_PAY_ACTIVITY = 1;

	public static interface RefreshCallBack {
		void onRefreshChanged();
	}

	/**
	 * A top-aligned overlay holding a horizontal progress bar. It starts GONE and is updated by
	 * WAPChromeClient.onProgressChanged.
	 */
	public static class WAPProgressBar extends FrameLayout {

		ProgressBar progBar;

		public WAPProgressBar(Context context, AttributeSet attr) {
			super(context, attr);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.ctrl_webview_progressbar, this, true);
			progBar = (ProgressBar) findViewById(R.id.progress_horizontal);
			setVisibility(GONE);
		}

		public void show() {
			fade(VISIBLE, 0.0f, 1.0f);
		}

		public void hide() {
			fade(GONE, 1.0f, 0.0f);
		}

		public void setProgress(int prog) {
			progBar.setProgress(prog);
		}

		public int getProgress() {
			return progBar.getProgress();
		}

		/**
		 * Starts a 500 ms alpha animation and then sets the final visibility at once, on both this
		 * frame and the inner bar.
		 */
		private void fade(int visibility, float startAlpha, float endAlpha) {
			AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
			anim.setDuration(500);
			startAnimation(anim);
			setVisibility(visibility);
			progBar.setVisibility(visibility);
		}
	}

	private class WAPClient extends WAPDNSClient {

		@TargetApi(Build.VERSION_CODES.KITKAT)
		List<Byte> inputStream2Buffer(InputStream is) throws IOException {
			// Reads one byte per call until read returns -1 and boxes each byte into the list. The
			// stream is not closed here.
			List<Byte> bytes = new ArrayList<Byte>();
			int b = 0;
			while ((b = is.read()) != -1) {
				bytes.add((byte) b);
			}

			return bytes;
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		WebResourceResponse dealAndGetWebResource(URLConnection conn) throws IOException {
			WebResourceResponse response = null;
			InputStream stream = URLHelper.getInputStream(conn);

			List<Byte> bytes = inputStream2Buffer(stream);

			if (bytes != null && 0 != bytes.size()) {

				byte[] temp = new byte[bytes.size()];
				for (int i = 0; i < bytes.size(); ++i) {
					temp[i] = bytes.get(i);
				}
				String encoding = URLHelper.getEncoding(conn, "utf-8");
				String html = new String(temp, encoding);

				if (html.indexOf("content://") > -1 && html.indexOf("com.torsaza.framework") > -1) {
					html = html.replaceAll("content://", "http://");

					String mimeType = conn.getContentType();
					if (mimeType == null)
						mimeType = "";
					mimeType = mimeType.trim();

					if (mimeType.contains("; ")) {
						mimeType = mimeType.split("; ")[0];
					}

					if (mimeType.contains(" ")) {
						mimeType = mimeType.split(" ")[0];
					}

					ByteArrayInputStream bais = new ByteArrayInputStream(html.getBytes());

					response = new WebResourceResponse(mimeType, encoding, bais);

				}
			}

			return response;
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		WebResourceResponse interceptAssetFiles(String url) {

			WebResourceResponse response = null;
			if (url.contains("http://com.torsaza.framework")) {
				if (assetContentProvider == null)
					assetContentProvider = new AssetContentProvider(getContext());

				String localUrl = url.replace("http://", "content://");

				Uri uri = Uri.parse(localUrl);
				AssetFileDescriptor fd = assetContentProvider.openAssetFile(uri, "r");

				if (fd != null) {
					try {
						response = new WebResourceResponse(assetContentProvider.getType(uri), "utf-8", fd.createInputStream());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return response;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			return super.shouldInterceptRequest(view, request);
		}

		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Always returns true, so WebView never follows a link by itself. Same-window links are
		 * loaded again through view.loadUrl, with the token removed. There is no
		 * OPEN_MODE_RECOMMAND case here, so URLs that openStyle marks that way fall to the default
		 * and load in place.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String realUrl = StringUtil.removeToken(url);
			// openStyle falls back to the current openMode. Saving it and restoring it after the
			// switch keeps the choice for one URL from leaking into later URLs.
			int rmbOpenMode = openMode;
			openMode = openStyle(realUrl);
			switch (openMode) {
			case OPEN_MODE_SYSTEM:
				Uri uri = Uri.parse(realUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
				break;
			case OPEN_MODE_NEW_WINDOW:
				if (newWindowType == NEW_WINDOW_PAY_ACTIVITY) {
					// 跳转支付
					DirectPayActivity.open((Activity) getContext(), realUrl, null, null, 10000);
					break;
				}
				OnlineBookStoreActivity.open((Activity) getContext(), realUrl, null, null,
						R.string.recent_page_book_store);
				break;
			case OPEN_MODE_CUSTOM:
				if (null != openCallback) {
					openCallback.shouldOverrideUrlLoading(view, realUrl);
				}
				break;
			case OPEN_MODE_SELF:
			default:
				view.loadUrl(realUrl);
				break;
			}
			openMode = rmbOpenMode;
			return true;
		}

		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			// updateToolbar runs after each history change and again in onPageFinished.
			updateToolbar();
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);

		}

		/**
		 * Images stay blocked from initUI until here and are unblocked on every finished page.
		 * needClearHistory starts true, so the first page, and each page opened through HOME,
		 * clears the back list once.
		 */
		public void onPageFinished(WebView view, String url) {
			hideRefreshLayout();
			web.getSettings().setBlockNetworkImage(false);
			frame.setVisibility(View.VISIBLE);
			if (needClearHistory) {
				needClearHistory = false;
				web.clearHistory();
			}
			updateToolbar();
			super.onPageFinished(web, url);
			// lastJs keeps the script so onCmd QUIT can reopen the page with it. js is cleared
			// right after, so the script runs only once, on the first page that finishes.
			lastJs = js;
			if (js != null) {
				web.loadUrl(js);
			}
			js = null;
			web.requestFocus();
			// The tips toast is shown once and then dropped, until openWAP or setHome sets it
			// again.
			if (websiteTips != null) {
				ToastHelper.show((Activity) getContext(), websiteTips, 1000, 0);
				websiteTips = null;
			}
			if (openCallback != null) {
				openCallback.onPageFinished(view, url);
			}
			// When the page was reached by going back, the saved scroll position is popped from
			// OnlineBookPageManager and the go-back flag is reset.
			if (web.getIsGoBack()) {// 返回后丢弃保存的滚动位置
				float oldLength = OnlineBookPageManager.getInstance().getCurrentScrollY();
				OnlineBookPageManager.getInstance().popScrollY();
				float currentLength = web.getHeight();
				if (oldLength > currentLength) {
				}
				web.setIsGoBack(false);
			}

			web.restoreBackground();
			String titleStr = web.getTitle();

			if (StringUtil.isEmpty(titleStr) || titleStr.contains("http") || titleStr.contains("weixin")) {
				titleStr = "";
			}
			((Activity) getContext()).setTitle(titleStr);
		}

		/**
		 * Clears the refresh state and stops loading. The pending script moves to lastJs, so it
		 * never runs on the error page. After 100 ms the view is laid out again and scrolled to
		 * the top, and only then is the callback told of the error.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			hideRefreshLayout();
			frame.setVisibility(View.VISIBLE);
			((Activity) getContext()).setTitle("内容获取失败");
			if (web != null) {
				web.stopLoading();
			}
			lastJs = js;
			js = null;
			if (web != null) {
				postDelayed(new Runnable() {

					@Override
					public void run() {
						web.requestLayout();
						web.scrollTo(0, 0);
					}
				}, 100);
			}
			if (null != openCallback)
				openCallback.onReceivedError(view, errorCode, description, failingUrl);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// No loading title is set while going back, so the title of the restored page stays
			// visible.
			if (web != null && !web.getIsGoBack())
				((Activity) getContext()).setTitle("内容获取中...");
			if (null != openCallback)
				openCallback.onPageStarted(view, url);
		}
	}

	private class WAPChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			if (progressBar != null) {
				progressBar.setProgress(newProgress);
			}
			// 处理对应刷新图标设置隐藏
			if (100 == newProgress) {
				hideRefreshLayout();
			}
		}

		/**
		 * When alerts are disabled, or the message equals one fixed text (case ignored), the alert
		 * is confirmed at once and true is returned, so no dialog appears. All other alerts go to
		 * the default handling.
		 */
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			boolean boolResult = true;
			if (enableJsAlert) {
				if (message != null && message.equalsIgnoreCase("请到系统设置里面清空数据")) {
					result.confirm();
				} else {
					boolResult = super.onJsAlert(view, url, message, result);
				}
			} else {
				result.confirm();
			}
			return boolResult;
		}

		public void onReceivedTitle(WebView view, String title) {

			// mTitle is always updated. The Activity title changes only after enableTitle(true),
			// because enableSetTitle starts false.
			mTitle = title;

			if (enableSetTitle) {
				if (StringUtil.isEmpty(title))
					((Activity) getContext()).setTitle("");
				else
					((Activity) getContext()).setTitle(title);
			}
		}
	}

	public String mTitle;
	public RefreshCallBack refreshCallBack;
	/**
	 * Loaded by load404Page. set404Page(null) turns that off.
	 */
	private String err404Page = "file:///android_asset/404.htm";

	private CustomWebView web;
	private WAPProgressBar progressBar;
	private LinearLayout editLayout;
	/**
	 * website, websiteJs and websiteTips are the home page set by setHome. js waits to run on the
	 * next finished page. lastJs is the last script that was run or dropped.
	 */
	private String website, websiteJs, websiteTips, js, lastJs;
	private UrlLoadingCallback openCallback;
	private FrameLayout frame;
	private boolean hasTitle = false;
	private boolean needClearHistory = true;
	private boolean enableFinishActivity = true;
	private boolean enableJsAlert = true;
	private boolean enableSetTitle = false;
	/**
	 * Set by setHome when the home URL contains NBSConstant.OP_ACTIVITY, and never reset to false
	 * here. While it is true, the back key skips web history.
	 */
	private boolean isVipPage = false;
	/**
	 * The default open mode. openUrl and shouldOverrideUrlLoading replace it only for the length
	 * of one call.
	 */
	private int openMode = OPEN_MODE_SELF;
	private int newWindowType = NEW_WINDOW_BOOKSTORE_ACTIVITY;
	private SwipeRefreshLayout mRefreshLayout;
	private WAPChromeClient wapChromeClient;
	private WAPClient wapClient;
	AssetContentProvider assetContentProvider;
	private View divider;
	private RelativeLayout userLayout;
	private ProgressWheel mProgressWheel;

	private Handler mHandler = null;
	/**
	 * Counts ticks of the refresh countdown. It starts at 1 and is reset to 1 by
	 * hideRefreshLayout.
	 */
	private int mRefreshTime = 1;

	public WapView(Context context) {
		super(context);

		initUI(context);
	}

	public WapView(Context context, AttributeSet attr) {
		super(context, attr);

		initUI(context);
	}

	public WapView(Context context, boolean hasTitle) {
		super(context);
		// Must be set before initUI, which reads it to show or hide the user bar and divider. The
		// other constructors leave it false.
		this.hasTitle = hasTitle;
		initUI(context);
	}

	/**
	 * real web view
	 * 
	 * @return the underlying web view
	 */

	public CustomWebView getWebView() {
		return web;
	}

	/**
	 * first browser page, button HOME open this page
	 * 
	 * @param homePage
	 * @param js
	 * @param tips
	 *            cover by openWAP always
	 */
	public void setHome(String homePage, String js, String tips) {
		// Only stores the home page; nothing loads until HOME is sent to onCmd. Any pending script
		// is dropped.
		this.website = homePage;
		this.websiteJs = js;
		this.websiteTips = tips;
		lastJs = this.js = null;
		if (null != website && website.indexOf(NBSConstant.OP_ACTIVITY) > -1)
			isVipPage = true;
	}

	public void openWAP(String url, String js, String tips) {
		// The script is stored as pending and runs after the next page finishes. The tips are
		// replaced even when tips is null.
		lastJs = this.js = null;
		this.websiteTips = tips;
		loadUrl(url, js);
	}

	private void loadUrl(String url, String js) {
		// js is stored even when url is empty or web is missing, so it would run after whatever
		// page finishes next.
		this.js = js;
		if (!StringUtil.isEmpty(url)) {
			String realUrl = StringUtil.removeToken(url);
			if (!ValueUtil.isEmpty(web))
				web.loadUrl(realUrl);
		}
	}

	public void setEnableJsAlert(boolean enable) {
		enableJsAlert = enable;
	}

	/**
	 * Sets how links are opened (one of the OPEN_MODE_* values). With
	 * OPEN_MODE_CUSTOM the callback receives the url; the callback is also
	 * notified of page start, finish and errors.
	 * 
	 * @param openMode
	 * @param callback
	 */
	public void setOpenMode(int openMode, UrlLoadingCallback callback) {
		this.openMode = openMode;
		this.openCallback = callback;
	}

	public int getOpenMode() {
		return this.openMode;
	}

	public void setNewWindowType(int type) {
		this.newWindowType = type;
	}

	/**
	 * if enabled, received page titles are set as the Activity's title
	 * 
	 * @param enable
	 */
	public void enableTitle(boolean enable) {
		enableSetTitle = enable;
	}

	public void set404Page(String url) {
		this.err404Page = url;
	}

	public void load404Page(IHomeScreenPage homeScreen) {
		if (null != err404Page) {
			web.loadUrl(err404Page);
		}
	}

	public void setUserAgent(String userAgent) {
		String useragent = web.getSettings().getUserAgentString();
		// Appends to the current agent string with ";" each time it is called, so repeated calls
		// pile up. For example, "UA" with "app" gives "UA;app".
		web.getSettings().setUserAgentString(useragent + ";" + userAgent);
	}

	@SuppressLint("NewApi")
	protected void initUI(final Context context) {
		mHandler = new Handler(context.getMainLooper(), this);
		View view = LayoutInflater.from(context).inflate(R.layout.ctrl_wap_view, this);

		this.setOrientation(LinearLayout.VERTICAL);

		userLayout = (RelativeLayout) view.findViewById(R.id.rlyt_user);
		editLayout = (LinearLayout) view.findViewById(R.id.userEditLayout);
		divider = view.findViewById(R.id.divider);

		mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
		mRefreshLayout.setColorSchemeResources(R.color.kr_swipe_refresh_layout_circle_color,
				R.color.kr_swipe_refresh_layout_circle_color, R.color.kr_swipe_refresh_layout_circle_color);

		web = (CustomWebView) view.findViewById(R.id.wap_view);

		mProgressWheel = ((ProgressWheel) view.findViewById(R.id.progress_wheel));

		findViewById(R.id.tv_edit_user).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final ChargeCenter chargeCenter = new ChargeCenter(context);
				chargeCenter.UserLogin();

			}
		});

		divider.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
		userLayout.setVisibility(hasTitle ? View.VISIBLE : View.GONE);

		frame = (FrameLayout) this.findViewById(R.id.wap_panel);
		progressBar = new WAPProgressBar(getContext(), null);
		frame.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		disableWebViewOverScroll(web);
		mRefreshLayout.setOnRefreshListener(this);
		WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);

		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);

		String dir = context.getPackageName();
		// The database path is built from the package name, for example
		// "/data/data/<package>/app_database/".
		settings.setDatabasePath("/data/data/" + dir + "/app_database/");

		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Network images stay blocked until WAPClient.onPageFinished unblocks them.
		settings.setBlockNetworkImage(true);

		// NoSuchMethodError is ignored, so older platforms without these methods keep the
		// defaults. Mixed content is allowed only when SDK_INT is greater than LOLLIPOP.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
			}
		} catch (NoSuchMethodError localNoSuchMethodError) {
		}

		wapClient = new WAPClient();
		wapChromeClient = new WAPChromeClient();
		web.setWebViewClient(wapClient);
		web.setWebChromeClient(wapChromeClient);

		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// From LOLLIPOP on, cookies are accepted through CookieManager. Earlier versions only
		// create the CookieSyncManager that onCmd QUIT syncs later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager cm = CookieManager.getInstance();
			cm.setAcceptCookie(true);
		} else {
			CookieSyncManager.createInstance(context);
		}

		web.requestFocus(0);
		web.setFocusable(true);
		web.setFocusableInTouchMode(true);

		web.requestFocusFromTouch();

		// Page scripts see this object as "onet". getNet reports the network type, and
		// SetBookStoreTitleHight stores the height that getTitleHight returns.
		WapIJavascript wapIJavascript = new WapIJavascript() {
			public String getNet() {
				Context context = getContext();
				String netType = AndroidHardware.networkType(context);
				return netType;
			}

			public void SetBookStoreTitleHight(int hight) {
				bookStoreTitleHight = hight;
			};
		};
		web.addJavascriptInterface(wapIJavascript, "onet");

		web.setHorizontalScrollBarEnabled(false);

		setOverFieldSetting(web);

		mProgressWheel.setVisibility(View.VISIBLE);
	}

	public void setDragRefresh(boolean anable) {
	}

	private int bookStoreTitleHight;

	public int getTitleHight() {
		return bookStoreTitleHight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void onClick(View v) {
		// Turns a toolbar view id into a command code. For example, R.id.toolbar_item1 + 2 gives
		// FORWARD.
		onCmd(v.getId() - R.id.toolbar_item1);
	}

	public void ClearHistory() {
		needClearHistory = true;
	}

	/**
	 * QUIT saves cookies first, then either finishes the Activity or reopens the original URL in
	 * WAPActivity with lastJs and the tips. HOME sets needClearHistory after openWAP, so the
	 * history is cleared when the home page finishes.
	 */
	public void onCmd(int tag) {
		switch (tag) {
		case QUIT:
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					CookieManager cm = CookieManager.getInstance();
					cm.flush();
				} else {
					CookieSyncManager.getInstance().sync();
				}
			} catch (NoSuchMethodError localNoSuchMethodError) {
			}

			if (enableFinishActivity) {
				((Activity) getContext()).finish();
			} else {
				if (web.getOriginalUrl() != null) {
					WAPActivity.openWAP(getContext(), web.getOriginalUrl(), this.lastJs, this.websiteTips);
				}
			}
			break;
		case BACK:
			if (web.canGoBack()) {
				web.goBack();
			}
			break;
		case FORWARD:
			if (web.canGoForward()) {
				web.goForward();
			}
			break;
		case HOME:
			if (website != null) {
				openWAP(website, websiteJs, websiteTips);
				needClearHistory = true;
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!isVipPage && web.canGoBack()) {
				web.goBack();
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	private void updateToolbar() {
	}

	public void openUrl(String url) {
		// When no network is available, the method only asks the user to turn networking on.
		// Unlike shouldOverrideUrlLoading, it sends OPEN_MODE_RECOMMAND URLs to
		// WebBookListActivity.
		String realUrl = StringUtil.removeToken(url);
		if (!AndroidHardware.networkIsAvailable(getContext())) {
			ApplicationInfo.youNeedToOpenNet(getContext());
			return;
		}

		int rmbOpenMode = openMode;
		openMode = openStyle(realUrl);
		switch (openMode) {
		case OPEN_MODE_SYSTEM:
			Uri uri = Uri.parse(realUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			getContext().startActivity(intent);
			break;
		case OPEN_MODE_NEW_WINDOW:
			if (newWindowType == NEW_WINDOW_PAY_ACTIVITY) {
				// 跳转支付
				DirectPayActivity.open((Activity) getContext(), realUrl, null, null, 10000);
				break;
			}
			OnlineBookStoreActivity.open((Activity) getContext(), realUrl, null, null,
					R.string.recent_page_book_store);
			break;
		case OPEN_MODE_RECOMMAND:
			WebBookListActivity.open((Activity) getContext(), realUrl, null, null, R.string.recent_page_book_store);
			break;
		case OPEN_MODE_CUSTOM:
			if (null != openCallback) {
				openCallback.shouldOverrideUrlLoading(web, realUrl);
			}
			break;
		case OPEN_MODE_SELF:
		default:
			realUrl = StringUtil.removeToken(realUrl);
			web.loadUrl(realUrl);// 加载页面
			break;
		}
		openMode = rmbOpenMode;
	}

	private int openStyle(String url) {
		int openMode = this.openMode;
		if (!StringUtil.isEmpty(url)) {
			String urlTemp = url.toLowerCase();
			if (urlTemp.indexOf("bookdetail") > -1)
				openMode = OPEN_MODE_NEW_WINDOW;
			else if (urlTemp.indexOf("list") > -1 || urlTemp.indexOf("rank") > -1)
				openMode = OPEN_MODE_RECOMMAND;
			else if (urlTemp.indexOf("target=_blank") > -1)
				openMode = OPEN_MODE_NEW_WINDOW;
			else if (urlTemp.indexOf("target=_system") > -1)
				openMode = OPEN_MODE_SYSTEM;
			else if (urlTemp.indexOf("target=_recommand") > -1)
				openMode = OPEN_MODE_RECOMMAND;
			else if (urlTemp.indexOf("target=_headlink") > -1)
				openMode = OPEN_MODE_SELF;
		}
		return openMode;
	}

	@Override
	public void onRefresh() {

		boolean isNetAvailable = AndroidHardware.networkIsAvailable(getContext());
		if (isNetAvailable) {
			web.reload();
		} else {
			hideRefreshLayout();
		}
		mHandler.sendEmptyMessage(101);

		if (refreshCallBack != null)
			refreshCallBack.onRefreshChanged();// 刷新回调
	}

	/**
	 * Uses reflection to call setOverScrollMode from GINGERBREAD on. Any reflection failure is
	 * only printed.
	 */
	public void disableWebViewOverScroll(WebView wv) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Method m = WebView.class.getMethod("setOverScrollMode", new Class[] { int.class });
				m.invoke(wv, 2);// 2==View.OVER_SCROLL_NEVER
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the URL in place with its token removed, without the routing done by openStyle and
	 * without a network check.
	 */
	public void openBookDetailsPage(String url) {
		if (!StringUtil.isEmpty(url)) {
			String realUrl = StringUtil.removeToken(url);
			web.loadUrl(realUrl);
		}
	}

	public void setRefreshCallBack(RefreshCallBack callback) {
		refreshCallBack = callback;
	}

	/**
	 * Requires the view to be attached, because getParent is cast and used at once. Afterwards web
	 * and both clients are null, so only code that checks web for null may still run.
	 */
	public void destroy() {
		ViewGroup vg = (ViewGroup) this.getParent();
		vg.removeView(this);
		this.removeAllViews();
		if (web != null) {
			vg = (ViewGroup) web.getParent();
			vg.removeView(web);
			web.removeAllViews();
			web.destroy();
			web = null;
			wapChromeClient = null;
			wapClient = null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		if (msg.what == 101) {
			mRefreshTime++;
			// 3秒还没加载好，则关闭progress，以便能进行再次刷新
			if (mRefreshTime <= 4) {
				mHandler.sendEmptyMessageDelayed(101, 1000);
			} else {
				hideRefreshLayout();
			}
		}
		return false;
	}

	private void hideRefreshLayout() {
		if (mProgressWheel.getVisibility() == View.VISIBLE) {
			mProgressWheel.setVisibility(View.GONE);
		}
		// Posted to the refresh layout so that stopping the spinner, removing the pending ticks
		// and resetting the counter happen together on the layout's thread.
		mRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mRefreshLayout.setRefreshing(false);
				mHandler.removeMessages(101);
				mRefreshTime = 1;
			}
		});

	}

	/**
	 * 关闭文件页的跨域访问
	 */
	private void setOverFieldSetting(WebView webView) {
		// 文件页（如404页）不得读取其他来源
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From JELLY_BEAN on, the setter is called directly. Older versions try it through
			// reflection and only print any failure.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		} else {
			try {
				Class<?> clazz = webView.getSettings().getClass();
				Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);

				if (null != method) {
					method.invoke(webView.getSettings(), false);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

}
