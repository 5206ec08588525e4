/*
 * Shows HTML documents for the viewer inside a frame that places a bottom progress strip over a
 * WebView, and registers itself with DocumentRenderFactory as a renderer. The viewer attaches
 * through onActived, which stores it, adds a theme listener and applies zoom, image and font
 * settings, and most other methods read that viewer field. loadHtml stores a bookmark and starts
 * loading, and each new page picture posts a delayed handler message that scrolls to the bookmark
 * once the content has height. Positions map the scroll offset to a 0–100,000,000 range, and some
 * viewer commands draw a bitmap animation over the view instead of its children.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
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

public class AndroidKJFileHtmlView2 extends FrameLayout implements IHtmlDocumentRender, IKJViewerHost {

    /**
     * Listener that, on a theme change, also pushes the viewer's current font size and colour into
     * the loaded page.
     */
    private class HtmlViewEventListener extends AndroidKJViewerEventListener {
        public HtmlViewEventListener(AndroidKJViewer v) {
            super(v);
        }

        @Override
        public void onChangeTheme(KJViewerEventArgs args) {
            super.onChangeTheme(args);
            if (webView != null) {
                // 当前字号需要通过viewer去获取
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

                // The font size is in device pixels and WebView expects density-independent units:
                // 36 px at density 2.0 gives 18.0, and adding 0.5 before truncating rounds it to
                // 18.
                float fontSize = viewer.setting.txtTheme.font.size / dm.density;
                webView.getSettings().setDefaultFontSize((int) (0.5f + fontSize));

                // 通过JS让正文颜色跟随主题
                String js;
                // Masking drops the alpha byte so %06x prints exactly six hex digits, e.g.
                // 0xFF336699 becomes "336699"; the script only affects the page currently loaded.
                js = "javascript:" +
                        "document.getElementsByTagName('body')[0].style.color = '#" + String.format("%06x", viewer.setting.txtTheme.font.color & 0x00FFFFFF) + "'; ";
                webView.loadUrl(js);
            }
        }
    }

    /**
     * Prefix of URLs from a local service; links starting with it are mapped back to file paths
     * instead of being fetched.
     */
    private static final String LOCAL_HTML_SERVICE_URI = "http://localhost:200";
    private static final String LOCAL_HTML_PROVIDER_URI = "file:/";

    /**
     * Set by onActived; until then it is null, so settings that depend on it fall back to
     * defaults.
     */
    protected AndroidKJViewer viewer = null;
    protected IKJViewerEventListener viewerEventListener = null;
    protected HtmlView webView;
    protected HtmlViewProgressBar progressBar;
    /**
     * Non-null only while a flip animation runs; draw then hands drawing to the viewer instead of
     * drawing the children.
     */
    protected AndroidBmpAnimator animator = null;

    /**
     * Set when the WebView sees a menu key press, so the matching release opens the menu only when
     * both halves arrived here.
     */
    private boolean keyMenuPressed = false;

    /**
     * Bottom strip with a bar and a percentage label; it starts GONE and is faded in and out by
     * the page client.
     */
    private static class HtmlViewProgressBar extends FrameLayout {
        ProgressBar progBar;
        TextView txtView;

        public HtmlViewProgressBar(android.content.Context context, android.util.AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.ctrl_htmlview_progressbar, this, true);

            progBar = (ProgressBar) findViewById(R.id.progress_horizontal);
            txtView = (TextView) findViewById(R.id.progress_text);

            setVisibility(View.GONE);
        }

        public void show() {
            fade(View.VISIBLE, 0.0f, 1.0f);
        }

        public void hide() {
            fade(GONE, 1.0f, 0.0f);
        }

        public void setProgress(int prog) {
            progBar.setProgress(prog);
            // A value of 42 is shown as "42%".
            txtView.setText(Integer.toString(prog) + "%");
        }

        public int getProgress() {
            return progBar.getProgress();
        }

        /**
         * Visibility is set at once together with a 500 ms alpha animation, and the bar and label
         * get the same visibility as the frame.
         */
        private void fade(int visibility, float startAlpha, float endAlpha) {
            AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
            anim.setDuration(500);
            startAnimation(anim);
            setVisibility(visibility);
            progBar.setVisibility(visibility);
            txtView.setVisibility(visibility);
        }
    }

    private class HtmlViewChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            if (progressBar != null) {
                progressBar.setProgress(newProgress);
            }
        }

    }

    private class HtmlViewClient extends WebViewClient {

        /**
         * Returning true tells the WebView not to load the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handler.removeCallbacks(pageRunnable);
            if (url != null) {
                String newUrl = Uri.decode(url);
                // Remote http or https links are loaded in this WebView; local-service and all
                // other URLs become a path that the viewer opens as a document. The decoded URL is
                // only used for these tests, and the original string is loaded.
                if (URLUtil.isNetworkUrl(newUrl) && !newUrl.startsWith(LOCAL_HTML_SERVICE_URI)) {
                    webView.loadUrl(url);
                } else {
                    // 删除掉file:
                    if (newUrl.startsWith(LOCAL_HTML_PROVIDER_URI)) {
                        // For example, "file:/sdcard/a.html" becomes "sdcard/a.html".
                        newUrl = newUrl.substring(LOCAL_HTML_PROVIDER_URI.length());
                    } else if (newUrl.startsWith(LOCAL_HTML_SERVICE_URI)) {
                        newUrl = newUrl.substring(LOCAL_HTML_SERVICE_URI.length() + 1);

                        int startPos = newUrl.indexOf('/', 1);
                        if (startPos != -1) {
                            newUrl = newUrl.substring(startPos);
                        }
                    }
                    // The link is resolved against the current document's real path, and the
                    // result of viewer.openFile becomes the return value.
                    newUrl = KJFileUrl.makePath((String) viewer.doc.getRealPath(), newUrl);
                    return viewer.openFile(newUrl);
                }
            }

            // Reached for network links and for a null url; both count as handled.
            return true;
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
            // Each page load restarts the strip at 0.
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);
            if (progressBar != null) {
                progressBar.setProgress(100);
                progressBar.hide();
                // The info event only fires when the progress strip exists.
                viewer.fireChangeInfoEvent(null);
            }

            // 对于EPUB文件，页面加载完成后，需要调整一下图片的大小
            if (isEpubFormat()) {
                String js;
                js = "javascript:" +
                        "var imgs=document.getElementsByTagName('IMG');for(i=0;i<imgs.length;i++){imgs[i].style.width='100%';}" +
                        "document.getElementsByTagName('body')[0].style.color = '#" + String.format("%06x", 0x00FFFFFF & viewer.setting.txtTheme.font.color) + "'; ";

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
            //失败后清除书签，不再跳转
            bookmark = null;
        }
    }

    /**
     * WebView that passes key and touch events to the viewer before its own handling and reports
     * the scroll position for the paging commands.
     */
    private class HtmlView extends WebView {

        public HtmlView(Context context) {
            this(context, null);
        }

        public HtmlView(Context context, AttributeSet attrs) {
            this(context, attrs, android.R.attr.webViewStyle);
        }

        @SuppressWarnings("deprecation")
        public HtmlView(Context context, AttributeSet attrs, int defStyle) {
            this(context, attrs, defStyle, null);
        }

        @SuppressWarnings("deprecation")
        protected HtmlView(Context context, AttributeSet attrs, int defStyle,
                           Map<String, Object> javascriptInterfaces) {
            super(context, attrs, defStyle);
            initUI(context);
        }

        /**
         * Runs from the constructor while the outer viewer field is still null, so zoom starts off
         * here and is set again by resetKJViewerEnv.
         */
        private final void initUI(Context context) {
            // 显示滚动框的样式
            setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            setWebViewClient(new HtmlViewClient()); //内部消化网址，不需要再以外部的浏览器打开
            setWebChromeClient(new HtmlViewChromeClient()); //可以通过WebChromeClient获取网页加载进度等信息

            setPictureListener(new PictureListener() { //网页内容更新的监听器
                                   @Override
                                   public void onNewPicture(WebView view, Picture picture) {
                                       if (handler != null) {
                                           // Each new picture posts another message delayed by 1
                                           // s; the handler acts only while a bookmark is pending
                                           // and the content has height, so extra messages do
                                           // nothing.
                                           handler.sendEmptyMessageDelayed(0, 1000); //延迟恢复书签位置
                                       }

                                   }
                               }

            );

            WebSettings set = getSettings();

            set.setJavaScriptEnabled(true); //启用js
            set.setLoadsImagesAutomatically(true); //自动加载图片
            set.setAllowFileAccess(true); //允许访问本地的网页文件
            // File pages may read local files, but on API 16 and later their scripts may not reach
            // other file URLs or other origins; these two setters only exist from API 16.
            if (Build.VERSION.SDK_INT >= 16) {
                set.setAllowFileAccessFromFileURLs(false);
                set.setAllowUniversalAccessFromFileURLs(false);
            }
            // Applies to pages that declare no charset.
            set.setDefaultTextEncodingName("GBK"); //设置默认的文字编码
            set.setSavePassword(false);
            set.setSaveFormData(false);

            boolean enableZoom = (viewer != null && viewer.setting.txtGesture.gtMultiPtsZoom) ? true : false;
            set.setSupportZoom(enableZoom);
            set.setBuiltInZoomControls(enableZoom);

            // Network state is read once at construction; the cast requires the context to be an
            // Activity.
            setNetworkAvailable(AndroidHardware.networkIsAvailable((Activity) context));
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys go to the viewer first, and the WebView only handles them if the
                // viewer declines.
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    /**先判断onKeyDown里处理翻页是否可用*/
                    if (viewer.onKeyDown(keyCode)) {
                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MENU: {
                    keyMenuPressed = true;
                    break;
                }
            }

            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    /**先判断onKeyUp里处理翻页是否可用*/
                    if (viewer.onKeyUp(keyCode)) {
                        return true;
                    }
                    break;
                // The release is always consumed, even without a matching press, and the flag is
                // reset either way; context info is cleared only when a document is open.
                case KeyEvent.KEYCODE_MENU: {
                    if (keyMenuPressed) {
                        if (viewer.isOpen()) {
                            viewer.doc.setContextInfo(null);
                        }
                        viewer.showOptionsMenu(13);
                    }
                    keyMenuPressed = false;
                    return true;
                }
            }

            return super.onKeyUp(keyCode, event);
        }

        /**
         * Only KJViewerHtmlDefaultTool reports a long-press state; any other tool, or none, counts
         * as not long-pressing.
         */
        private boolean isLongPressMode() {
            IKJViewerTool tool = viewer.getActiveTool();
            if (tool != null && tool instanceof KJViewerHtmlDefaultTool) {
                return ((KJViewerHtmlDefaultTool) tool).isLongPressStatus();
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Down and move events go to the viewer and are then also passed to the
                    // WebView by the call at the end.
                    viewer.onPointDown(0, (int) event.getX(), (int) event.getY());
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // In long-press mode the WebView never sees the release, so it cannot treat it
                    // as a click.
                    boolean isLongPress = isLongPressMode();
                    if (isLongPress) {
                        viewer.onPointUp(0, (int) event.getX(), (int) event.getY());
                    } else {
                        // The WebView handles the release first so the hit test reflects the
                        // tapped element; taps on images, unknown content or nothing go to the
                        // viewer, and other targets such as links or text deactivate the tool.
                        super.onTouchEvent(event);

                        HitTestResult result = webView.getHitTestResult();
                        if (result == null || result.getType() == HitTestResult.IMAGE_TYPE || result.getType() == HitTestResult.UNKNOWN_TYPE) {
                            viewer.onPointUp(0, (int) event.getX(), (int) event.getY());
                        } else {
                            viewer.getActiveTool().onDeactive();
                        }
                    }
                    // Every release refreshes the info area and is consumed here, so super is not
                    // called a second time.
                    viewer.updateInfoArea(false, true);
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    viewer.onPointMove(0, (int) event.getX(), (int) event.getY());
                    break;
                }
            }
            return super.onTouchEvent(event);
        }

        /**
         * Content height in view pixels: a content height of 1000 at scale 1.5 gives 1500.
         */
        public float getRealContentHeight() {
            return getContentHeight() * getScale();
        }

        /**
         * True once the visible bottom reaches the scroll range: range 3000, scrollY 2200 and
         * height 800 give 3000 ≥ 3000.
         */
        public boolean isEof() {
            int docBottom = computeVerticalScrollRange();
            int viewTop = getScrollY();
            int viewBottom = viewTop + getHeight();

            return viewBottom >= docBottom;
        }

        public boolean isBof() {
            int viewTop = getScrollY();
            return viewTop == 0;
        }

        /**
         * Simulates a left-shift press; any Exception or Error is swallowed, so a failure is
         * silent.
         */
        public void selectAndCopyText() {
            try {
                // 模拟按键事件实现选择文字的功能
                KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
                dispatchKeyEvent(shiftPressEvent);
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
    }

    public AndroidKJFileHtmlView2(Context context) {
        this(context, null);
    }

    public AndroidKJFileHtmlView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Field initializers, handler among them, have already run, so picture callbacks from the
        // new WebView find a handler.
        initUI(context);
    }

    /**
     * The WebView fills the frame and the progress strip, added second, sits on top along the
     * bottom. The instance is registered under key 2, and the final white background goes through
     * the setBackgroundColor override, which needs webView to exist.
     */
    private final void initUI(Context context) {
        webView = new HtmlView(context);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        addView(webView, params1);

        progressBar = new HtmlViewProgressBar(getContext(), null);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        addView(progressBar, params2);

        // 注册为HTML文档的渲染器
        DocumentRenderFactory.registerRender(2, this);

        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        // While an animation runs, the viewer draws its frames instead of the children; once it
        // reports stopped, the animator is dropped and the next redraw shows the page normally.
        if (animator == null) {
            super.draw(canvas);
        } else {
            viewer.bmpAnimatorDraw(this, canvas, animator);

            if (animator.isStop()) {
                animator = null;
                invalidate();
            }
        }
    }

    @Override
    public void draw(IDisplay disp, IDocument doc, Rect clientArea, Rect updateArea) {
    }

    @Override
    public void resetKJViewerEnv() {
        if (viewer != null) {
            HtmlSetting hs = viewer.setting.htmlSetting;
            WebSettings set = webView.getSettings();
            set.setBlockNetworkImage(hs.blockNetworkImage);

            // 显示缩放按钮
            boolean enableZoom = (viewer != null && viewer.setting.txtGesture.gtMultiPtsZoom) ? true : false;
            set.setSupportZoom(enableZoom);
            set.setBuiltInZoomControls(enableZoom);

            if (viewerEventListener != null) {
                viewerEventListener.onChangeTheme(null);
            }
        }
    }

    /**
     * 加载URL，由于是异步的，因此加载动作可能无法立即执行
     */
    @Override
    public void loadHtml(String htmlUrl, Bookmark bm) {
        // unload first saves the current zoom and stops any loading, so a positive saved zoom is
        // reused as the initial scale of the new page.
        unload();

        // Kept until the content has height, then applied by handler.
        this.bookmark = bm;

        if (null != viewer && viewer.setting.htmlSetting.scale > 0) {
            webView.setInitialScale(viewer.setting.htmlSetting.scale);
        }

        webView.loadUrl(htmlUrl);


    }

    /**
     * 停止加载URL
     */
    @Override
    public void unload() {
        // Only a laid-out view gives a meaningful scale; 1.5 is stored as 150, the percent form
        // setInitialScale takes.
        if (viewer != null && webView != null && webView.getHeight() > 0) {
            viewer.setting.htmlSetting.scale = (int) (100 * webView.getScale());
        }
        webView.stopLoading();
    }

    @Override
    public long getContentLength() {
        // Matches the 0–100,000,000 position range used by setCurPos and getCurPos.
        return 100000000l;
    }

    /**
     * 获取文档的进度
     */
    @Override
    public BookmarkWithContent getBookmark() {
        // Returns null while scrollY is negative, and also if anything throws.
        try {
            if (webView == null || webView.getScrollY() < 0) {
                return null;
            }
            long pos = getCurPos();
            BookmarkWithContent content;

            // Composite files are labelled with the inner file title; plain files get a whole
            // percent, so pos 25,000,000 gives "25 %".
            if (viewer.doc.isCompositeFile()) {
                content = new BookmarkWithContent(pos, viewer.doc.getCurOpenInnerFile().title);
            } else {
                content = new BookmarkWithContent(pos, ((int) (pos / 1e6)) + " %");
            }
            // A fraction from 0 to 1: scrollY 500 over a real height of 2000 gives 0.25.
            content.percent = webView.getScrollY() / webView.getRealContentHeight();
            return content;
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * 定位到指定进度处，进度的范围是0-1亿
     */
    @Override
    public void setCurPos(long pos) {
        // pos 25,000,000 with a real height of 2000 gives scale 0.25 and offset 500; nothing
        // happens before the content has height.
        if (webView != null && webView.getRealContentHeight() > 0) {
            float scale = pos / (float) 1e8;
            long offset = (long) (scale * webView.getRealContentHeight());

            webView.scrollTo(0, (int) offset);
        }
    }

    /**
     * 获取当前的进度
     */
    @Override
    public long getCurPos() {
        if (webView != null) {
            // Inverse of setCurPos: scrollY 500 over a height of 2000 gives 25,000,000, and floor
            // keeps the result from rounding past the true position.
            float scale = webView.getScrollY() / webView.getRealContentHeight();
            return (long) Math.floor(scale * 1e8);
        }
        return 0;
    }

    @Override
    public float getPercent() {
        return (webView != null && webView.getRealContentHeight() > 0) ? (webView.getScrollY() / webView.getRealContentHeight()) : 0;
    }

    @Override
    public boolean setPercent(float per) {
        if (webView != null && webView.getRealContentHeight() > 0) {
            // per 0.5 with a height of 2000 scrolls to 1000; returns false while the content has
            // no height.
            webView.scrollTo(0, (int) (webView.getRealContentHeight() * per));
            return true;
        }
        return false;
    }

    @Override
    public boolean aniRefresh(int actionId, Object extraParam) {
        // Returns false when no document is open, an animation already runs, another view is
        // active or the action has no enabled effect.
        switch (actionId) {
            // 需要翻页动画的命令
            case 109:
            case 123:
            case 124: {
                if (!viewer.isOpen() || animator != null) {
                    return false;
                }
                if (viewer.getActiveView() != this) {
                    return false;
                }
                AnimationFX fx = viewer.getAnimationFX(actionId);
                if (fx == null || !fx.isEnableFX()) {
                    return false;
                }

                // The screenshot becomes the animator's target; if no animator results, a plain
                // redraw is requested and the command still counts as handled.
                Bitmap destBmp = viewer.createScreenShots(this);
                animator = viewer.createBmpAnimator(destBmp, fx);
                if (animator != null) {
                    animator.start(this);
                } else {
                    invalidate();
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActived(KJViewer v, boolean isActived) {
        if (isActived) {
            // viewer must be set before the listener is created and resetKJViewerEnv runs, since
            // both read it.
            viewer = (AndroidKJViewer) v;
            viewerEventListener = new HtmlViewEventListener(viewer);
            viewer.addListener(viewerEventListener);
            v.setOwner(this);

            // 应用HTML设置与字号
            resetKJViewerEnv();

        } else {
            // Deactivation stops any running animation, detaches the listener and clears the
            // owner; the viewer field itself stays set.
            if (null != animator) {
                animator.stop();
                animator = null;
            }
            if (viewerEventListener != null) {
                v.removeListener(viewerEventListener);
                viewerEventListener = null;
            }
            v.setOwner(null);
        }
    }

    @Override
    public boolean onViewerCmd(int cmdId) {
        switch (cmdId) {
            // 117 scrolls up unless the view is already at the top, where it reports begin of file
            // instead; 116 does the same downward with end of file.
            case 117: {
                if (webView.isBof()) {
                    // 通知activity到开头了
                    viewer.fireBeginOfFileEvent(null);
                } else {
                    webView.pageUp(false);
                }
                break;
            }

            case 116: {
                if (webView.isEof()) {
                    viewer.fireEndOfFileEvent(null);
                } else {
                    webView.pageDown(false);
                }
                break;
            }

            case 170:
                webView.zoomIn();
                break;

            case 171:
                webView.zoomOut();
                break;

            // Returns false for any id not handled here, so the caller can handle it elsewhere.
            default:
                return false;
        }
        return true;
    }


    @Override
    public void refresh(boolean updateNow, Rect updateArea) {
        // Invalidation only happens on the main thread; calls from other threads are ignored.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            if (updateArea == null) {
                invalidate();
            } else {
                invalidate(updateArea.left, updateArea.top, updateArea.right, updateArea.bottom);
            }
        }
    }

    @Override
    public void stopFlipAnimation() {
        // Does nothing when no animation is running.
        if (animator != null) {
            animator.stop();
            animator = null;
            refresh(true, null);
        }
    }

    /**
     * 获取标题
     */
    @Override
    public String getTitle() {
        // Falls back from the page title to the file name of a composite document, then to the app
        // name.
        String title = null;
        if (webView != null) {
            title = webView.getTitle();
            if (title == null) {
                KJFileUrl url = KJFileUrl.parse((String) viewer.doc.getFullPath());
                if (url.isCompositeFile()) {
                    title = FileInfo.getFileName(url.filePath);
                }
            }
        }

        if (title == null) {
            title = getActivity().getString(R.string.app_name);
        }
        return title;
    }

    /**
     * Requires the view's context to be an Activity.
     */
    public final Activity getActivity() {
        return (Activity) getContext();
    }

    private final boolean isEpubFormat() {
        return (viewer != null && viewer.isFormat("EPUB"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (webView != null) {
            try {
                // onPause is called by reflection and any failure is ignored; the WebView is then
                // stopped, cleared and destroyed, so it cannot be used after detach.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
            } catch (Exception e) {
            } catch (Error e) {
            }

            webView.stopLoading();
            webView.clearView();
            webView.clearHistory();
            webView.destroy();
        }
    }

    /**
     * Bound to the thread that creates the view; the message contents are not read.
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

    /**
     * Position waiting to be applied after loading, or null when none is pending.
     */
    private Bookmark bookmark = null;

    @Override
    public void setBackgroundColor(int color) {
        // Calls made before webView exists do nothing.
        if (webView != null) {
            webView.setBackgroundDrawable(null);

            // 如果背景太黑，会导致Web文本里面显示不出来，因此至少用中灰色，以便足够亮
            float bright = Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f;
            if (bright < 64.0f) {
                color = 0xFF808080;
            }

            webView.setBackgroundColor(color);
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        if (webView != null) {
            // A transparent colour is set first so the drawable isn't covered by an earlier solid
            // colour; the outer frame's own background is left as it is.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        // Same as setBackgroundDrawable, but with a resource id.
        if (webView != null) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundResource(resId);
        }
    }

}
