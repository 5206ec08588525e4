/*
 * Provides a SurfaceView that hosts a document viewer. It draws the viewer's pages and page-turn
 * animations onto its surface and forwards key, touch and window-visibility events to the viewer.
 * Redraw requests from invalidate or refresh are queued as messages on a Handler. Each message
 * locks the surface canvas, paints the background, then either the running bitmap animation or the
 * viewer's content, and posts the result. The viewer is attached by onActived(true);
 * onActived(false) sets the exit flag, stops any animation, removes the listener and releases
 * fields, and after that the key and touch handlers swallow events. Page-turn actions go through
 * aniRefresh, which takes before and after screenshots around onAction to build the animator.
 */
package com.torsaza.framework.os.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torsaza.framework.advert.AdvertDisplayManager;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.InnerFileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.pic.IKJPicFile;
import com.torsaza.framework.model.viewer.DocumentRenderFactory;
import com.torsaza.framework.model.viewer.IKJViewerEventListener;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.IPicDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.AnimationFX;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewerEventListener;
import com.torsaza.framework.os.android.model.AndroidPicDocumentRender;
import com.torsaza.framework.os.android.model.AndroidTextDocumentRender;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.MLog;
import com.torsaza.framework.os.android.util.StringUtil;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Serves as both the viewer's host and the callback for its own surface holder; of the surface
 * callbacks, only surfaceChanged acts, by requesting a full redraw.
 */
public class AndroidKJFileView extends SurfaceView implements IKJViewerHost, SurfaceHolder.Callback {

    /**
     * Set in onActived(true) and nulled in releaseResource; the key handlers read it directly, so
     * they expect activation before the first event.
     */
    protected AndroidKJViewer               viewer                = null;
    /**
     * Non-null only while a page-turn animation runs. drawViewer draws it instead of the document
     * and clears it once it reports stopped, and aniRefresh will not start another while it is
     * set.
     */
    protected AndroidBmpAnimator            animator              = null;
    protected IKJViewerEventListener        viewerEventListener   = null;
    /**
     * Reused display wrapper that drawViewer re-binds to each new canvas before passing it to the
     * viewer.
     */
    protected AndroidDisplay                disp                  = new AndroidDisplay();

    private static final int ACTION_POINTER_DOWN = 5; //多点触摸中，手指按下
    private static final int ACTION_POINTER_UP = 6; //多点触摸中，手指抬起
    /**
     * These match the platform's pointer-down, pointer-up and action-mask values; the touch
     * handler masks the raw action so the pointer-index bits above the low byte are dropped before
     * comparing.
     */
    private static final int ACTION_MASK = 0xff; //action的掩码

    /**
     * Looked up on the first touch that reaches the multi-touch code and cached; if lookup or
     * invocation throws, the touch handler falls back to single-pointer handling.
     */
    private Method getXMethod;
    private Method getYMethod;
    private Method getPointCountMethod;

    private Context mContext;
    private Drawable                        bkgDrawable;
    /**
     * Scratch rectangles reused across frames: _dirtyRc receives the canvas clip bounds, and
     * dirtyArea carries them to the viewer in its own Rect type.
     */
    private Rect                            dirtyArea             = new Rect();
    /**
     * Records whether the last key down was MENU, so the options menu opens only on a MENU up that
     * follows a MENU down; any other key down clears it.
     */
    private boolean                         keyMenuPressed        = false;
    private android.graphics.Rect           _dirtyRc              = new android.graphics.Rect();

    private KeyEventListener                keyEventListener;

    public AndroidKJFileView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        initUI();
    }

    public AndroidKJFileView(Context context) {
        super(context);

        mContext = context;

        initUI();
    }

    public void setKeyEvent(KeyEventListener keyEventListener) {
        this.keyEventListener = keyEventListener;
    }

    /**
     * Shared by both constructors. It makes the view focusable so it receives key events,
     * registers the text and picture renderers under document types 1 and 3 (the type numbers
     * getTitle switches on), and subscribes to its own surface lifecycle.
     */
    private final void initUI() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        DocumentRenderFactory.registerRender(1, new AndroidTextDocumentRender());
        DocumentRenderFactory.registerRender(3,  new AndroidPicDocumentRender());

        getHolder().addCallback(this);
    }

    /**
     * bkg must be non-null, since setBounds is called on it. Its bounds are the full display size,
     * not the view's size.
     */
    public void setBackgroundDrawable(Drawable bkg) {
        bkgDrawable = bkg;
        // 在初始化时对drawable设置边界，该过程只需要一次，可以提升效率
        bkgDrawable.setBounds(0,  0, AndroidUtil.getDisplayWidth(mContext), AndroidUtil.getDisplayHeight(mContext));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Asks the viewer to reapply its background to this view; does nothing before a viewer is
     * attached.
     */
    public void resetKJViewerEnv() {
        if ( viewer != null ) {
            viewer.changeViewBkg(this, false);
        }
    }

    /**
     * Order matters: the background is painted first, or the surface is cleared to transparent, so
     * the animation or page draws over it. While an animation runs, only its frame is drawn and
     * the method returns. On the frame where it reports stopped, the animator is dropped, a
     * refresh is requested, and the page is drawn in the same pass.
     */
    protected void drawViewer(Canvas c) {

        /* 先绘制背景图片或背景色 */
        if (bkgDrawable != null) {
            bkgDrawable.draw(c);
        } else {
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        /* 如果需要绘制翻页动画 */
        if (animator != null) {
            viewer.bmpAnimatorDraw(this, c, animator);
            if (animator.isStop()) {
                animator = null;

                // 更新最后的显示画面
                viewer.refresh(true, null);
            } else {
                return;
            }
        }

        /* 刷新画面 */
        if (animator == null) {
            // getClipBounds returns false when the clip is empty; the viewer then gets a null
            // dirty rect, otherwise the clip is copied into dirtyArea.
            if ( !c.getClipBounds(_dirtyRc)) {
                viewer.setDirtyRect(null);
            } else {
                dirtyArea.init(_dirtyRc.left, _dirtyRc.top, _dirtyRc.right, _dirtyRc.bottom );
                viewer.setDirtyRect(dirtyArea);
            }

            // releaseResource removes pending handler messages before it nulls disp, so queued
            // redraws do not reach this point afterwards.
            disp.init(this, c);
            viewer.draw( disp );
        }
    }

    /* 刷新画面 */
    public void refresh(boolean updateNow, Rect r) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            if (r == null) {
                invalidate();
            } else {
                invalidate(r.left, r.top, r.right, r.bottom);
            }
        }
    }

    /* 通过handler异步重绘 */
    public void invalidate() {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    public void invalidate(android.graphics.Rect dirty) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(1, dirty));
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (handler != null) {
            // Each call allocates a new Rect to carry in the message.
            handler.sendMessage(handler.obtainMessage(1, new android.graphics.Rect(l, t, r, b)));
        }
    }

    /**
     * lockCanvas returns null when the surface is not ready, for example before creation or after
     * destruction, and the frame is then skipped. Every successful lock is paired with
     * unlockCanvasAndPost.
     */
    private void update(android.graphics.Rect r) {
        Canvas c = getHolder().lockCanvas();
        if (c != null) {
            this.drawViewer(c);
            getHolder().unlockCanvasAndPost(c);
        }
    }

    /* 激活/取消激活时触发 */
    public void onActived(KJViewer v, boolean isActived) {
        if ( isActived ) {
            viewer   = (AndroidKJViewer) v;
            viewerEventListener = new AndroidKJViewerEventListener( viewer );
            v.addListener( viewerEventListener );
            v.setOwner( this );

            resetKJViewerEnv();
        } else {
            MLog.d( "RESOURCE", "******AndroidKJFileView onActived(false)" );

            isExited = true;

            if ( animator != null ) {
                animator.stop();
                animator = null;
            }

            if ( viewerEventListener != null ) {
                v.removeListener(viewerEventListener );
                ((AndroidKJViewerEventListener) viewerEventListener).release();
                viewerEventListener = null;
            }

            v.setOwner( null );

            releaseResource();
        }
    }

    /* 引发画面刷新 */
    private final void onAction(int action) {
        if (isExited)
            return;

        switch (action) {
        case 109:
        case 123:
        case 124:
            viewer.changeViewBkg(this, false);
            break;
        case 116 : {
            // 检查：在非正常模式下，如果当前为电子书模式，且为拖动翻页模式，则将文档模式设为正常刷新模式
            if ( !viewer.isNormalMode() && viewer.getDocType() == 1 && viewer.setting.txtSetting.isDragPageMode() ) {
                viewer.setNormalMode();
            }
            if (viewer!=null){
                viewer.doc.nextPage();
            }
            break;
        }
        case 117 : {
            // 检查：在非正常模式下，如果当前为电子书模式，且为拖动翻页模式，则将文档模式设为正常刷新模式
            if ( !viewer.isNormalMode() && viewer.getDocType() == 1 && viewer.setting.txtSetting.isDragPageMode() ) {
                viewer.setNormalMode();
            }
            if (viewer!=null){
                viewer.doc.prevPage();
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Reopens the current file through a bookshelf open request, but only if a path and a read
     * book id other than -1 are known. Without a network it prompts the user to enable one, and if
     * no user is logged in nothing happens. The callback reopens with action 109 only when a user
     * name is present and a viewer is attached.
     */
    public void reLoad(){
        String path = ((TorsaZaApp)mContext).getFrame().getOpenFilePath();
        if (path != null && ApplicationInfo.readBookId != -1L) {
            final String path1 = path;
            NBSApiCallback callback = new NBSApiCallback() {
                @Override
                public void onFinished(Object data) {
                    String userName = ApplicationInfo.nbsApi.getUserName();
                    //如果有用户登录，则重新打开此书
                    if (!StringUtil.isEmpty(userName)) {
                        if(viewer!=null&&path1!=null){
                            viewer.asyncOpenFile(path1, null, 109);
                        }
                    }
                }
            };
            boolean canread = false;
            if (!AndroidHardware.networkIsAvailable(mContext)) {
                ApplicationInfo.youNeedToOpenNet(mContext);
            } else if (ApplicationInfo.logined(mContext)) {
                canread = true;
            }
            if (canread) {
                ChargeCenter chargeCenter = new ChargeCenter(mContext);
                chargeCenter.BookshelfOpen(mContext, ApplicationInfo.readBookId, callback, true);
            }
        }
    }

    /* 返回值为是否进行了动画绘制 */
    public boolean aniRefresh(int action, Object obj) {
        switch (action) {
        case 105:
        case 106:
        case 109:
        case 116:
        case 117:
        case 120:
        case 123:
        case 124:
            if (116 == action || 117 == action) { //翻页时开始“播放”声音
                viewer.turnPageSoundPlay();

                if (((TorsaZaApp)mContext).getFrame().getReloadViewVisibily() == VISIBLE){
                    ((TorsaZaApp)mContext).getFrame().setReloadViewVisibility(INVISIBLE);
                }
            }

            // Animation applies only when a document is open and this view is the viewer's active
            // view; otherwise the method returns false.
            if ( viewer.isOpen() && viewer.getActiveView() == this ) {
                if (animator != null) {//上一翻页动画尚未结束
                    return true;
                }

                AnimationFX fx = viewer.getAnimationFX(action);
                if (fx == null || !fx.isEnableFX()) {
                    return false;
                }

                Bitmap srcBmp = viewer.lastScreen;
                Bitmap destBmp = null;
                switch (action) {
                case 105:
                case 106:
                case 109:
                case 123:
                case 124:
                    viewer.lastScreen = null;
                    break;
                default:
                    srcBmp = viewer.createScreenShots(this);
                    break;
                }

                // 如果连第一张图都没有，则无需翻页动画
                if ( srcBmp == null ) {
                    return false;
                }

                onAction(action);
                destBmp = viewer.createScreenShots(this);
                animator = viewer.createBmpAnimator(srcBmp, destBmp, fx);
                if ( animator != null ) {
                    animator.start(this);
                } else {
                    // No animator could be built for the two images, so the already-changed page
                    // is drawn directly.
                    invalidate();
                }

                return true;
            }
            break;
        }

        return false;
    }

    /* 停止翻页动画 */
    public void stopFlipAnimation() {
        if (animator != null) {
            animator.stop();
            animator = null;
            this.refresh(true, null);
        }
    }

    public boolean onViewerCmd(int cmdId) {
        return false;
    }

    /**
     * Set once on deactivation and never cleared; after that, key and touch handlers consume
     * events, and onAction and getTitle ignore the viewer.
     */
    private boolean isExited = false;
    /**
     * On BACK, auto-scroll mode is left first, then the listener may close a panel. Only if
     * neither consumes the key does the viewer see it, and super handles whatever the viewer
     * rejects.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( isExited ) {
            return true;
        }

        keyMenuPressed = keyCode == KeyEvent.KEYCODE_MENU;

        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if ( viewer.isAutoScrollMode() ) {
                viewer.setNormalMode();
                return true;
            }
            // An open font, theme or page-turn panel is closed by the listener; the reader stays.
            if ( keyEventListener != null && keyEventListener.onKeyBack() ) {
                return true;
            }
        }

        return( viewer.onKeyDown(keyCode) ? true : super.onKeyDown(keyCode, event) );
    }

    /**
     * The viewer gets the first chance. A MENU up opens options menu 13 only when the preceding
     * down was MENU, and the document's context info is cleared first if a document is open.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ( isExited ) {
            return true;
        }

        if ( viewer.onKeyUp(keyCode) ) {
            return true;
        }

        // 菜单键抬起时弹出选项菜单
        if ( keyCode == KeyEvent.KEYCODE_MENU && keyMenuPressed ) {
            if ( viewer.isOpen() ) {
                viewer.doc.setContextInfo(null);
            }
            viewer.showOptionsMenu(13);
            keyMenuPressed = false;
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * With an open document, the event may first be offered to the advert view when the current
     * page is an advert page; a null result means that view consumed the touch. Down and up go to
     * the viewer as pointer 0 at the primary coordinates.
     */
    public boolean onTouchEvent(MotionEvent event) {

        if ( isExited ) {
            return true;
        }
        if (viewer != null && viewer.isOpen()) {
            MotionEvent advEvent = event;
            // 处理广告的触屏事件
            if ( AdvertDisplayManager.getInstance().getDisplayType() != -1 &&
                    AdvertDisplayManager.getInstance().isAdvertPage(viewer) && AdvertDisplayManager.getInstance().mBaseView != null) {
                advEvent = AdvertDisplayManager.getInstance().mBaseView.dispatchTouchEventForInst(event);
            }
            if (advEvent == null) {
                return true;
            }
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    viewer.onPointDown(0 /* pointerId */, (int) event.getX(), (int) event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                    viewer.onPointUp(0 /* pointerId */, (int) event.getX(), (int) event.getY());
                    return true;
                default:
                    break;
            }
            // 试着利用反射调用两点触摸api
            int nx0 = -1;
            int ny0 = -1;
            int nx1 = -1;
            int ny1 = -1;
            Integer pointerCount = 1;

            try {
                if (getXMethod == null) {
                    getXMethod = MotionEvent.class.getMethod("getX", int.class);
                }

                if (getYMethod == null) {
                    getYMethod = MotionEvent.class.getMethod("getY", int.class);
                }

                if (getPointCountMethod == null) {
                    getPointCountMethod = MotionEvent.class.getMethod("getPointerCount");
                }

                // The first two pointers' coordinates are read only when two or more pointers are
                // present; otherwise they stay -1. Float values are truncated to int.
                pointerCount = (Integer) getPointCountMethod.invoke(event);
                if (pointerCount > 1) {
                    nx0 = ((Float) getXMethod.invoke(event, 0)).intValue();
                    ny0 = ((Float) getYMethod.invoke(event, 0)).intValue();
                    nx1 = ((Float) getXMethod.invoke(event, 1)).intValue();
                    ny1 = ((Float) getYMethod.invoke(event, 1)).intValue();
                }
            } catch (Exception ex) {
                // Any reflection failure means single-touch handling: moves go to onPointMove and
                // second-pointer events are ignored.
                pointerCount = 1;
            }

            // Masking drops the pointer index so a second finger's down or up matches whichever
            // pointer it is. For example, 0x105 (index 1, pointer down) & 0xff gives 5.
            switch (action & ACTION_MASK) {
                // A move with two pointers reports both positions to onPoint2Move; with one
                // pointer, the primary position goes to onPointMove.
                case MotionEvent.ACTION_MOVE: //多点触摸，滑动时判断是需要两点还是单点
                    if (pointerCount < 2) {
                        viewer.onPointMove(0 /* pointerId */, (int) event.getX(), (int) event.getY());
                    } else {
                        viewer.onPoint2Move(0 /* pointerId */, nx0, ny0, nx1, ny1);
                    }
                    return true;
                case ACTION_POINTER_DOWN: //多点触摸，第二个手指按下
                    if (pointerCount > 1) {
                        viewer.onPoint2Down(0 /* pointerId */, nx0, ny0, nx1, ny1);
                    }
                    return true;
                case ACTION_POINTER_UP: //多点触摸，手指抬起
                    if (pointerCount > 1) {
                        viewer.onPoint2Up(0 /* pointerId */, nx0, ny0, nx1, ny1);
                    }
                    return true;
                default:
                    break;
            }
        } else {
            // Without an open document, a tap either retries loading, when the frame reports an
            // open-file status, or toggles full-screen mode.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (((TorsaZaApp)mContext).getFrame().getOpenFileStatus()) {
                    reLoad();
                } else if (viewer != null) {
                    viewer.setFullScreen(!viewer.setting.isFullScreenMode());
                }
            }
        }

        // Touches not handled above, such as cancel, go to the default view handling.
        return super.onTouchEvent(event);
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return super.onTrackballEvent(event);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Acts only in auto-scroll mode: hiding the window blocks the viewer, and showing it
        // unblocks the viewer and refreshes. The null chain covers a missing viewer or settings.
        if (!isExited && viewer != null && viewer.setting != null && viewer.setting.txtSetting != null
                && viewer.setting.txtSetting.isAutoScrollMode()) {//自动滚屏模式
            if (visibility == VISIBLE) {
                viewer.setBlockMode(false);
                viewer.refresh(false, null);
            } else {//不可见时
                viewer.setBlockMode(true);
            }
        }
    }

    /**
     * Requires the view to have been created with an Activity context; any other context fails the
     * cast.
     */
    public final Activity getActivity() {
        return (Activity) getContext();
    }

    /**
     * Falls back to the app name when the view has exited or no document is open. For type 1
     * composite files in the two listed formats, it uses the title of the chapter or inner file
     * whose path matches the current inner file, ignoring case, and otherwise the current inner
     * file's own title. Other non-CHM composites use the inner file name, and the outer file name
     * is the last fallback. Non-composite type 1 documents return null.
     */
    public String getTitle() {
        String t = null;
        if ( isExited || viewer == null || !viewer.isOpen() ) {
            t = getActivity().getString( R.string.app_name );
        } else {
            KJFileUrl url = KJFileUrl.parse((String) viewer.doc.getFullPath());
            String name = FileInfo.getFileName(url.filePath);

            try {
                switch ( viewer.getDocType() ){
                case 1: {
                    if ( url.isCompositeFile() ) {
                        if ( viewer.isFormat("EPUB2") ||
                             viewer.isFormat("KOT")) {
                            InnerFileInfo curFileInfo = viewer.doc.getCurOpenInnerFile();
                            List<InnerFileInfo> fileInfo = viewer.doc.getCompositeFileChapters();
                            if (fileInfo == null || fileInfo.isEmpty()) {
                                fileInfo = viewer.doc.getInnerFiles();
                            }

                            if (fileInfo != null) {
                                for (InnerFileInfo aFileInfo : fileInfo) {
                                    if (aFileInfo != null && !StringUtil.isEmpty(aFileInfo.innerFilePath) && aFileInfo.innerFilePath.equalsIgnoreCase(curFileInfo.innerFilePath)) {
                                        t = aFileInfo.title;
                                        break;
                                    }
                                }
                            }

                            if (t == null) {
                                t = curFileInfo.title;
                            }
                        } else if (!viewer.isChmFormat()) {
                            t = FileInfo.getFileName(url.innerFilePath);
                        }
                        if ( t == null ) {
                            t = name;
                        }
                    }
                    break;
                }
                case 3:
                    if(url.isCompositeFile()){
                        IPicDocument doc = (IPicDocument) viewer.doc;
                        IKJPicFile pic = doc.getIKJPicFile();
                        // Picture composites show the outer file name and a 1-based position; for
                        // example, curPos 2 of 10 pictures gives "name (3/10)".
                        t = (FileInfo.getFileName(url.filePath) + " ("+(doc.getCurPos()+1L)+"/"+pic.getPicCount()+")");
                    }
                    break;
                default:{
                    break;
                }
                }
            } catch (Exception | Error e) {
            }
        }

        return t;
    }

    /**
     * Implemented by the owner to close an open panel on BACK; returning true consumes the key.
     */
    public interface KeyEventListener {
        /** @return whether BACK closed a panel */
        public boolean onKeyBack();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Because refresh acts only on the main looper, this redraw happens only when the callback
        // arrives there.
        this.refresh(false, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Created on the constructing thread's looper. Each message redraws the surface through
     * update, with msg.obj carrying an optional rect.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            android.graphics.Rect r = (android.graphics.Rect)msg.obj;
            update(r);
        }
    };

    android.graphics.Rect updateRect = new android.graphics.Rect();

    /**
     * Removes pending redraw messages before nulling the handler, so no queued message calls
     * drawViewer after disp and the rects are gone. It also unregisters the renderers that initUI
     * registered under types 1 and 3.
     */
    private void releaseResource() {

        MLog.d( "RESOURCE", "******AndroidKJFileView releaseResource" );

        if ( handler != null ) {
            handler.removeCallbacksAndMessages(null);
        }

        DocumentRenderFactory.unregisterRender(1);
        DocumentRenderFactory.unregisterRender(3);

        viewer = null;
        disp = null;
        dirtyArea = null;
        _dirtyRc = null;
        bkgDrawable = null;
        mContext = null;
        handler = null;
    }
}
