/*
 * Displays an HTML or EPUB document for the reader inside a FrameLayout that stacks a WebView
 * under a bottom progress strip, and registers that WebView as the HTML document render. The
 * viewer attaches itself through onActived, which installs a theme listener and applies the
 * settings. loadHtml then loads a URL and keeps a pending bookmark, which the handler restores
 * once the page has painted. Reading positions are a fraction of the scaled content height in
 * units of 1e8. The inner WebView clients route link taps, progress, key and touch events back to
 * the viewer.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.Bookmark;
import com.torsaza.framework.model.viewer.BookmarkWithContent;
import com.torsaza.framework.model.viewer.DocumentRenderFactory;
import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IHtmlDocumentRender;
import com.torsaza.framework.model.viewer.IKJViewerEventListener;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerEventArgs;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.model.viewer.config.HtmlSetting;
import com.torsaza.framework.model.viewer.tool.IKJViewerTool;
import com.torsaza.framework.model.viewer.tool.KJViewerHtmlDefaultTool;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewerEventListener;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;

import java.util.Map;

public class AndroidKJFileHtmlView extends FrameLayout implements IHtmlDocumentRender, IKJViewerHost {
	/**
	 * Links with this prefix, or with the file prefix below, are not loaded by the WebView itself;
	 * they are turned into a path and opened through the viewer.
	 */
	private static final String LOCAL_HTML_SERVICE_URI = "http://localhost:200";
	private static final String LOCAL_HTML_PROVIDER_URI = "file:/";
	protected AndroidKJViewer viewer = null;
	protected IKJViewerEventListener viewerEventListener = null;
	protected HtmlView webView;
	protected HtmlViewProgressBar progressBar;
	protected AndroidBmpAnimator animator = null;
	private boolean keyMenuPressed = false;
	/**
	 * Position waiting to be restored after loadHtml; the handler clears it once applied, and load
	 * errors clear it too.
	 */
	private Bookmark bookmark = null;
	/**
	 * Gets an empty message about one second after each new WebView picture. It scrolls to the
	 * pending bookmark only when the content height is positive, then drops the bookmark so later
	 * repaints keep the user's scroll.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (bookmark != null && webView != null && webView.getContentHeight() > 0) {
				setCurPos(bookmark.txtPos);
				bookmark = null;
			}
		}
	};
	private Runnable pageRunnable = null;

	public AndroidKJFileHtmlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(context);
	}

	public AndroidKJFileHtmlView(Context context) {
		this(context, null);
	}

	public WebView getWebview() {
		return this.webView;
	}

	/**
	 * Runs from the constructor, so the viewer is still null here; settings that depend on it are
	 * applied later by resetKJViewerEnv.
	 */
	private final void initUI(Context context) {
		this.webView = new HtmlView(context);
		addView(this.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.progressBar = new HtmlViewProgressBar(getContext(), null);
		addView(this.progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// Makes this view the document render for id 2 in DocumentRenderFactory.
		DocumentRenderFactory.registerRender(2, this);
		this.webView.setBackgroundColor(0x00000000);
	}

	@Override
	public void resetKJViewerEnv() {
		if (this.viewer != null) {
			HtmlSetting hs = viewer.setting.htmlSetting;
			WebSettings settings = webView.getSettings();
			settings.setBlockNetworkImage(hs.blockNetworkImage);
			// 同步阅读器缩进值
			setPadding(viewer.setting.workArea.pageHGap0, viewer.setting.workArea.pageVGap0, viewer.setting.workArea.pageHGap1, viewer.setting.workArea.pageVGap1);

			boolean zoomEnabled = (viewer != null && viewer.setting.txtGesture.gtMultiPtsZoom) ? true : false;
			// EPUB格式不允许缩放
			if (viewer != null && viewer.isFormat("EPUB")) {
				zoomEnabled = false;
			}
			settings.setSupportZoom(zoomEnabled);
			settings.setBuiltInZoomControls(zoomEnabled);
			if (this.viewerEventListener != null) {
				this.viewerEventListener.onChangeTheme(null);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (this.animator == null) {
			super.draw(canvas);
		} else {
			this.viewer.bmpAnimatorDraw(this, canvas, this.animator);
			if (this.animator.isStop()) {
				this.animator = null;
				this.invalidate();
			}
		}
	}

	@Override
	public void loadHtml(String htmlUrl, Bookmark bm) {
		unload();
		this.bookmark = bm;
		if (this.viewer != null && this.viewer.setting.htmlSetting.scale > 0) {
			webView.setInitialScale(viewer.setting.htmlSetting.scale);
		}
		this.webView.loadUrl(htmlUrl);
	}

	@Override
	public void unload() {
		if (this.viewer != null && this.webView != null && this.webView.getHeight() > 0) {
			this.viewer.setting.htmlSetting.scale = (int) (this.webView.getScale() * 100);
		}
		this.webView.stopLoading();
	}

	@Override
	public void draw(IDisplay disp, IDocument doc, Rect clientArea, Rect updateArea) {
	}

	@Override
	public long getContentLength() {
		return 100000000L;
	}

	@Override
	public BookmarkWithContent getBookmark() {
		BookmarkWithContent bm = null;
		try {
			if (this.webView != null && this.webView.getScrollY() >= 0) {
				long cur = getCurPos();
				if (this.viewer.doc.isCompositeFile()) {
					bm = new BookmarkWithContent(cur, this.viewer.doc.getCurOpenInnerFile().title);
				} else {
					bm = new BookmarkWithContent(cur, (int) (cur / 1E06) + " %");
				}
				bm.percent = this.webView.getScrollY() / this.webView.getRealContentHeight();
			}
		} catch (Error e) {
			//
		} catch (Exception e) {
			//
		}
		return bm;
	}

	@Override
	public void setCurPos(long pos) {
		if (this.webView != null && this.webView.getRealContentHeight() > 0) {
			float percent = (float) pos / 1E08F;
			long y = (long) (this.webView.getRealContentHeight() * percent);
			this.webView.scrollTo(0, (int) y);
		}
	}

	/**
	 * Last positive real content height, written by getRealContentHeight and used when the live
	 * height reads as zero.
	 */
	float mOldContentHeight = 0;

	@Override
	public long getCurPos() {
		long cur = 0;
		if (this.webView != null) {
			float ch = this.webView.getRealContentHeight();
			if (ch <= 0) {
				// 获取不到实际高度时使用之前缓存的值
				ch = this.mOldContentHeight;
			}
			float per = this.webView.getScrollY() / ch;
			cur = (long) Math.floor(per * 1E08);
		}
		return cur;
	}

	@Override
	public float getPercent() {
		float per = 0;
		if (this.webView != null && this.webView.getRealContentHeight() > 0) {
			per = this.webView.getScrollY() / this.webView.getRealContentHeight();
		}
		return per;
	}

	@Override
	public boolean setPercent(float per) {
		boolean redraw = false;
		if (this.webView != null && this.webView.getRealContentHeight() > 0) {
			this.webView.scrollTo(0, (int) (this.webView.getRealContentHeight() * per));
			redraw = true;
		}
		return redraw;
	}

	@Override
	public boolean aniRefresh(int cmdId, Object para) {
		boolean handled = false;
		switch (cmdId) {
		case 109:
		case 123:
		case 124:
			if (this.viewer.isOpen() && this.animator == null && this.viewer.getActiveView() == this) {
				AnimationFX fx = this.viewer.getAnimationFX(cmdId);
				if (fx != null && fx.isEnableFX()) {// 开启了渐变效果
					Bitmap destBmp = this.viewer.createScreenShots(this);
					this.animator = this.viewer.createBmpAnimator(destBmp, fx);
					if (this.animator != null) {
						this.animator.start(this);
					} else {
						this.invalidate();
					}

					handled = true;
				}
			}
			break;
		}

		return handled;
	}

	@Override
	public void onActived(KJViewer viewer, boolean actived) {
		if (actived) {
			this.viewer = (AndroidKJViewer) viewer;
			this.viewerEventListener = new HtmlViewEventListener((AndroidKJViewer) viewer);
			viewer.addListener(this.viewerEventListener);
			viewer.setOwner(this);
			resetKJViewerEnv();
		} else {
			if (this.animator != null) {
				this.animator.stop();
				this.animator = null;
			}
			if (this.viewerEventListener != null) {
				viewer.removeListener(this.viewerEventListener);
				this.viewerEventListener = null;
			}
			viewer.setOwner(null);
			this.webView.stopLoading();
			this.webView.clearView();
			this.webView.clearHistory();
			this.webView.setBackgroundDrawable(null);
		}
	}

	@Override
	public boolean onViewerCmd(int cmdId) {
		boolean handled = true;
		switch (cmdId) {
		case 116:
			if (this.webView.isEof()) {
				this.viewer.fireEndOfFileEvent(null);
			} else {
				this.webView.pageDown(false);
			}
			break;
		case 117:
			if (this.webView.isBof()) {
				this.viewer.fireBeginOfFileEvent(null);
			} else {
				this.webView.pageUp(false);
			}
			break;
		case 170:
			this.webView.zoomIn();
			break;
		case 171:
			this.webView.zoomOut();
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public void refresh(boolean immediately, Rect updateRect) {
		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			if (updateRect == null) {
				this.invalidate();
			} else {
				this.invalidate(updateRect.left, updateRect.top, updateRect.right, updateRect.bottom);
			}
		}
	}

	@Override
	public void stopFlipAnimation() {
		if (this.animator != null) {
			this.animator.stop();
			this.animator = null;
			this.refresh(true, null);
		}
	}

	@Override
	public String getTitle() {
		String rst = null;
		if (this.webView != null) {
			rst = this.webView.getTitle();
			if (rst == null) {
				KJFileUrl fileUrl = KJFileUrl.parse((String) this.viewer.doc.getFullPath());// (ZIP)XXX/YYY.EPUB:ZZZ
				if (fileUrl.isCompositeFile()) {
					rst = FileInfo.getFileName(fileUrl.filePath);
				}
			}
		}
		return (rst != null) ? rst : getActivity().getString(R.string.app_name);
	}

	public final Activity getActivity() {
		return (Activity) getContext();
	}

	private final boolean isEpubFormat() {
		return this.viewer != null && this.viewer.isFormat("EPUB");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.webView != null) {
			// 通过反射调用WebView.onPause
			try {
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(this.webView, (Object[]) null);
			} catch (Exception e) {
				//
			} catch (Error e) {
				//
			}
			this.webView.stopLoading();
			this.webView.clearView();
			this.webView.clearHistory();
			this.webView.destroy();
		}
	}

	/**
	 * Applies theme changes to the page itself, not only to the viewer.
	 */
	private class HtmlViewEventListener extends AndroidKJViewerEventListener {
		public HtmlViewEventListener(AndroidKJViewer viewer) {
			super(viewer);
		}

		@Override
		public void onChangeTheme(KJViewerEventArgs args) {
			super.onChangeTheme(args);

			if (webView != null) {
				// 注入js字号颜色
				DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
				// The setting font size is divided by density and rounded: 48 at density 3.0 gives
				// 16.
				float fontSize = viewer.setting.txtTheme.font.size / dm.density;
				webView.getSettings().setDefaultFontSize((int) (fontSize + 0.5f));
				// 剔除32位颜色
				String js = "javascript:document.getElementsByTagName('body')[0].style.color = '#" + String.format("%06x", viewer.setting.txtTheme.font.color & 0x00ffffff) + "'; ";
				webView.loadUrl(js);
				// 同步阅读器缩进值
				setPadding(viewer.setting.workArea.pageHGap0, viewer.setting.workArea.pageVGap0, viewer.setting.workArea.pageHGap1, viewer.setting.workArea.pageVGap1);
			}
		}
	}

	/**
	 * Starts hidden. Page start and finish events drive it through show, setProgress and hide.
	 */
	private static class HtmlViewProgressBar extends FrameLayout {
		ProgressBar progBar;
		TextView txtView;

		public HtmlViewProgressBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.ctrl_htmlview_progressbar, this, true);
			this.progBar = (ProgressBar) findViewById(R.id.progress_horizontal);
			this.txtView = (TextView) findViewById(R.id.progress_text);
			setVisibility(View.GONE);
		}

		public void show() {
			fade(VISIBLE, 0.0f, 1.0f);
		}

		public void hide() {
			fade(GONE, 1.0f, 0.0f);
		}

		public void setProgress(int curProgress) {
			this.progBar.setProgress(curProgress);
			this.txtView.setText(Integer.toString(curProgress) + "%");
		}

		public int getProgress() {
			return this.progBar.getProgress();
		}

		/**
		 * The 500 ms alpha animation only affects looks; visibility changes at once, so hide
		 * removes the strip from layout immediately.
		 */
		private void fade(int visibility, float startAlpha, float endAlpha) {
			AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
			anim.setDuration(500);
			startAnimation(anim);
			setVisibility(visibility);
			this.progBar.setVisibility(visibility);
			this.txtView.setVisibility(visibility);
		}
	}

	private class HtmlViewChromeClient extends WebChromeClient {
		public HtmlViewChromeClient() {
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (progressBar != null) {
				progressBar.setProgress(progress);
			}
		}
	}

	private class HtmlViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = true;
			handler.removeCallbacks(pageRunnable);
			if (url != null) {
				String newUrl = Uri.decode(url);
				if (URLUtil.isNetworkUrl(newUrl) && !newUrl.startsWith(LOCAL_HTML_SERVICE_URI)) {
					webView.loadUrl(url);
				} else {
					if (newUrl.startsWith(LOCAL_HTML_PROVIDER_URI)) {
						newUrl = newUrl.substring(LOCAL_HTML_PROVIDER_URI.length());
					} else if (newUrl.startsWith(LOCAL_HTML_SERVICE_URI)) {
						newUrl = newUrl.substring(LOCAL_HTML_SERVICE_URI.length() + 1);
						int startPos = newUrl.indexOf('/', 1);
						if (startPos != -1) {
							newUrl = newUrl.substring(startPos);
						}
					}
					newUrl = KJFileUrl.makePath("" + viewer.doc.getRealPath(), newUrl);
					handled = viewer.openFile(newUrl);
				}
			}
			return handled;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress strip ends at 100 and hides, and the viewer is told its info changed.
			// EPUB pages also get images stretched to full width and the theme text color.
			super.onPageFinished(webView, url);
			if (progressBar != null) {
				progressBar.setProgress(100);
				progressBar.hide();
				viewer.fireChangeInfoEvent(null);
			}

			// EPUB格式：图片宽度铺满并同步字体颜色
			if (isEpubFormat()) {
				String js = "javascript:var imgs=document.getElementsByTagName('IMG');for(i=0;i<imgs.length;i++){imgs[i].style.width='100%';}document.getElementsByTagName('body')[0].style.color = '#"
						+ String.format("%06x", viewer.setting.txtTheme.font.color & 0x00ffffff) + "'; ";
				webView.loadUrl(js);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (progressBar != null) {
				progressBar.setProgress(100);
				progressBar.hide();
			}
			// Prevents the pending bookmark from being applied to the error page when its picture
			// arrives.
			bookmark = null;// 加载出现错误，将bookmark置空
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (progressBar != null) {
				// Each new page resets the strip to 0 and shows it.
				progressBar.setProgress(0);
				progressBar.show();
			}
		}
	}

	private class HtmlView extends WebView {
		public HtmlView(Context context) {
			this(context, null);
		}

		public HtmlView(Context context, AttributeSet attrs) {
			this(context, attrs, android.R.attr.webViewStyle);
		}

		public HtmlView(Context context, AttributeSet attrs, int defStyle) {
			this(context, attrs, defStyle, null);
		}

		@SuppressWarnings("deprecation")
		protected HtmlView(Context context, AttributeSet attrs, int defStyle, Map<String, Object> javaScriptInterfaces) {
			super(context, attrs, defStyle);
			initUI(context);
		}

		private final void initUI(Context context) {
			setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			setWebViewClient(new HtmlViewClient());
			setWebChromeClient(new HtmlViewChromeClient());

			// Each repaint schedules the bookmark check in the handler.
			this.setPictureListener(new WebView.PictureListener() {
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					if (handler != null) {
						handler.sendEmptyMessageDelayed(0, 1000);
					}
				}
			});

			WebSettings webSettings = getSettings();
			webSettings.setJavaScriptEnabled(true);// 支持JavaScript
			webSettings.setLoadsImagesAutomatically(true);// 支持自动加载图片
			webSettings.setAllowFileAccess(true);// 允许加载本地html文件
			// Pages that declare no charset are decoded as GBK.
			webSettings.setDefaultTextEncodingName("GBK");// 缺省文字编码
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);

			// The viewer is null during construction, so zoom starts off; resetKJViewerEnv sets it
			// later.
			boolean zoomEnabled = (viewer != null && viewer.setting.txtGesture.gtMultiPtsZoom) ? true : false;
			webSettings.setSupportZoom(zoomEnabled);// 此值默认为true，当此值为false时setBuiltInZoomControls无效
			webSettings.setBuiltInZoomControls(zoomEnabled);// 页面内开启缩放功能，会在屏幕上显示缩放按钮

			setNetworkAvailable(AndroidHardware.networkIsAvailable((Activity) context));
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean handled = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (viewer.onKeyDown(keyCode)) {
					return handled;
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				keyMenuPressed = true;
				break;
			default:
				break;
			}
			handled = super.onKeyDown(keyCode, event);

			return handled;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean handled = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (viewer.onKeyUp(keyCode)) {
					break;
				}
			default:
				handled = super.onKeyUp(keyCode, event);
				break;
			case KeyEvent.KEYCODE_MENU:
				if (keyMenuPressed) {
					if (viewer.isOpen()) {
						viewer.doc.setContextInfo(null);
					}
					viewer.showOptionsMenu(13);
				}
				keyMenuPressed = false;
				break;
			}

			return handled;
		}

		/**
		 * True only while the active tool is the HTML default tool and reports a long press.
		 */
		private boolean isLongPressMode() {
			IKJViewerTool tool = viewer.getActiveTool();
			return tool != null && tool instanceof KJViewerHtmlDefaultTool && ((KJViewerHtmlDefaultTool) tool).isLongPressStatus();
		}

		public float getRealContentHeight() {
			// Content height times the zoom scale gives pixels comparable with scrollY. Positive
			// values are cached in mOldContentHeight for getCurPos.
			float ch = this.getContentHeight() * this.getScale();
			if (ch > 0) {
				mOldContentHeight = ch;
			}
			return ch;
		}

		/**
		 * At end of file when the bottom of the viewport reaches the vertical scroll range:
		 * scrollY 1500, height 500 and range 2000 gives true.
		 */
		public boolean isEof() {
			int webViewContentHeight = this.computeVerticalScrollRange();
			int curVertPos = getScrollY();
			int webViewBottom = curVertPos + this.getHeight();
			return webViewBottom >= webViewContentHeight;
		}

		public boolean isBof() {
			return this.getScrollY() == 0;
		}

		// 模拟按下Shift键进入文本选择
		public void selectAndCopyText() {
			try {
				KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
				this.dispatchKeyEvent(shiftPressEvent);
			} catch (Error e) {
				//
			} catch (Exception e) {
				//
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);

			// On API 11 and later, each layout change sets an almost transparent black background
			// (alpha 1).
			if (changed && Build.VERSION.SDK_INT >= 11) {
				this.setBackgroundColor(Color.argb(1, 0, 0, 0));
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean handled = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				viewer.onPointMove(0, (int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_DOWN:
				viewer.onPointDown(0, (int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_UP:
				boolean isLongPress = isLongPressMode();
				if (isLongPress) {
					viewer.onPointUp(0, (int) event.getX(), (int) event.getY());
				} else {
					super.onTouchEvent(event);
					HitTestResult result = webView.getHitTestResult();
					if (result != null && result.getType() != HitTestResult.IMAGE_TYPE && result.getType() != HitTestResult.UNKNOWN_TYPE) {
						viewer.getActiveTool().onDeactive();
					} else {
						viewer.onPointUp(0, (int) event.getX(), (int) event.getY());
					}
				}
				viewer.updateInfoArea(false, true);
				return handled;
			default:
				break;
			}
			handled = super.onTouchEvent(event);
			return handled;
		}
	};
}
