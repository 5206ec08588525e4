/*
 * Hosts the EPUB engine inside an Android view, acting both as the viewer's host and as the render
 * registered for document type 4. onDraw points the shared AndroidDisplay at this view and the
 * frame's canvas, then calls viewer.draw. draw(IDisplay, ...) takes the canvas back out of an
 * AndroidDisplay and paints the chapter title and page position. Repaint requests from the engine
 * and calls to refresh both end in an invalidate. onActived attaches or detaches the viewer and
 * its listener. Touches and keys reach the viewer only while one is attached, and touches only
 * while it is open.
 */
package com.torsaza.framework.os.android.ui.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.DocumentRenderFactory;
import com.torsaza.framework.model.viewer.EpubDocument;
import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IDocumentRender;
import com.torsaza.framework.model.viewer.IKJViewerEventListener;
import com.torsaza.framework.model.viewer.IKJViewerHost;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.model.AndroidKJViewerEventListener;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;
import org.geometerplus.zlibrary.text.view.ZLTextView;

/**
 * The view of EPUB books read with the EPUB engine (document type 4): it owns the engine
 * (epubReader), registers itself as the render of type 4, hands touches and keys to the viewer
 * and repaints when the engine asks. It draws the engine's page: the chapter and the page
 * position, in the theme's font colour, over the theme background the viewer sets.
 */
public class AndroidEpubView extends View implements IDocumentRender, IKJViewerHost {
    /** The EPUB engine the EpubDocument of this view works with. */
    public final FBReaderApp epubReader;

    protected AndroidKJViewer viewer = null;
    protected IKJViewerEventListener viewerEventListener = null;
    /**
     * One display object is reused for every frame and re-pointed by init each time.
     */
    private final AndroidDisplay disp = new AndroidDisplay();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AndroidEpubView(Context context) {
        this(context, null);
    }

    public AndroidEpubView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Each view creates its own engine and gives it a widget whose repaint posts an
        // invalidate. postInvalidate works from any thread, so engine work off the main thread can
        // still ask for a redraw.
        epubReader = new FBReaderApp();
        epubReader.setViewWidget(new ZLViewWidget() {
            @Override
            public void repaint() {
                postInvalidate();
            }
        });
        // Registering in the constructor makes the most recently built view the render for type 4.
        // onDetachedFromWindow undoes this only if this view is still the one registered.
        DocumentRenderFactory.registerRender(4, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until onActived has attached a viewer and that viewer has a document
        // open.
        if (viewer != null && viewer.isOpen()) {
            disp.init(this, canvas);
            viewer.draw(disp);
        }
    }

    @Override
    public void draw(IDisplay display, IDocument doc, Rect clientArea, Rect updateArea) {
        // Only an AndroidDisplay carries a canvas, and only an EpubDocument belongs to this
        // engine. Any other pairing, or a missing client area, paints nothing.
        if (!(display instanceof AndroidDisplay) || !(doc instanceof EpubDocument) || clientArea == null) {
            return;
        }
        Canvas canvas = ((AndroidDisplay) display).getCanvas();
        // Without a canvas or an engine Model there is no page to read from, so nothing is
        // painted.
        if (canvas == null || epubReader.Model == null) {
            return;
        }
        KJViewer v = doc.getViewer();
        // Colour and size come from the current theme's font. Without a viewer, a fixed colour and
        // size 18 are used.
        int color = v != null ? v.setting.txtTheme.font.color : 0xFF404040;
        int size = v != null ? v.setting.txtTheme.font.size : 18;
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is centred horizontally. With left 0 and right 600 the anchor x is 300, and
        // Align.CENTER centres each string on it.
        float cx = (clientArea.left + clientArea.right) / 2f;

        TOCTree entry = epubReader.getCurrentTOCElement();
        String chapter = entry != null ? entry.getText() : null;
        if (chapter != null && chapter.length() > 0) {
            paint.setTextSize(size * 1.5f);
            // The chapter title is drawn at 1.5 times the font size near the vertical middle. For
            // top 0, height 800 and size 20, the baseline y is (800 - 20) / 2 = 390.
            canvas.drawText(chapter, cx, clientArea.top + (clientArea.height() - size) / 2f, paint);
        }
        ZLTextView.PagePosition pp = epubReader.getTextView().pagePosition();
        // The counter appears only when the engine reports a positive total. It is drawn, for
        // example as "3 / 120", with its baseline one font size above the bottom edge.
        if (pp != null && pp.Total > 0) {
            paint.setTextSize(size);
            canvas.drawText(pp.Current + " / " + pp.Total, cx, clientArea.bottom - size, paint);
        }
    }

    @Override
    public boolean aniRefresh(int actionId, Object extraParam) {
        // The engine turns its pages itself, so no transition is played here.
        return false;
    }

    @Override
    public void refresh(boolean updateNow, Rect updateArea) {
        // On the main thread the dirty rectangle is invalidated directly, or the whole view when
        // updateArea is null. From other threads only postInvalidate is used, so the area is not
        // passed on there. updateNow is not read in either case.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (updateArea == null) {
                invalidate();
            } else {
                invalidate(updateArea.left, updateArea.top, updateArea.right, updateArea.bottom);
            }
        } else {
            postInvalidate();
        }
    }

    /** The chapter shown, else the book's file name. */
    @Override
    public String getTitle() {
        TOCTree entry = epubReader.getCurrentTOCElement();
        if (entry != null && entry.getText() != null) {
            return entry.getText();
        }
        if (viewer != null && viewer.isOpen()) {
            // With no chapter entry, the title falls back to the file name parsed from the
            // document's full path. The cast requires getFullPath to return a String.
            return FileInfo.getFileName(KJFileUrl.parse((String) viewer.doc.getFullPath()).filePath);
        }
        return null;
    }

    @Override
    public boolean onViewerCmd(int cmdId) {
        return false;
    }

    @Override
    public void onActived(KJViewer v, boolean isActived) {
        if (isActived) {
            // Activation takes over the viewer. A fresh listener is created and added, this view
            // becomes the owner, and the background is applied again for this view. The cast means
            // only an AndroidKJViewer can be activated here.
            viewer = (AndroidKJViewer) v;
            viewerEventListener = new AndroidKJViewerEventListener(viewer);
            v.addListener(viewerEventListener);
            v.setOwner(this);
            resetKJViewerEnv();
        } else {
            // Deactivation reverses those steps and releases the listener after removing it.
            // Because the field is set to null, a second deactivation does not remove or release
            // it again.
            if (viewerEventListener != null) {
                v.removeListener(viewerEventListener);
                ((AndroidKJViewerEventListener) viewerEventListener).release();
                viewerEventListener = null;
            }
            v.setOwner(null);
            viewer = null;
        }
    }

    @Override
    public void resetKJViewerEnv() {
        if (viewer != null) {
            viewer.changeViewBkg(this, false);
        }
    }

    @Override
    public void stopFlipAnimation() {
        // No transition is ever played (see aniRefresh), so there is none to stop.
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an open document, touches fall through to the plain View handling and never
        // reach the viewer.
        if (viewer == null || !viewer.isOpen()) {
            return super.onTouchEvent(event);
        }
        // Coordinates of the first pointer are truncated to int. Every viewer call passes 0 as its
        // first argument.
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            viewer.onPointDown(0, x, y);
            return true;
        case MotionEvent.ACTION_MOVE:
            // A move with two fingers down sends both positions, so the viewer gets a two-finger
            // move. With one finger, only the first position is sent.
            if (event.getPointerCount() > 1) {
                viewer.onPoint2Move(0, x, y, (int) event.getX(1), (int) event.getY(1));
            } else {
                viewer.onPointMove(0, x, y);
            }
            return true;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger going down or up passes the positions at pointer index 0 and index
            // 1.
            viewer.onPoint2Down(0, (int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
            return true;
        case MotionEvent.ACTION_POINTER_UP:
            viewer.onPoint2Up(0, (int) event.getX(0), (int) event.getY(0), (int) event.getX(1), (int) event.getY(1));
            return true;
        case MotionEvent.ACTION_UP:
            viewer.onPointUp(0, x, y);
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The viewer sees the key first. Only keys it does not consume go to the default View
        // handling; onKeyUp follows the same rule.
        if (viewer != null && viewer.onKeyDown(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (viewer != null && viewer.onKeyUp(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The reader is gone: the render of type 4 is no longer this view.
        if (DocumentRenderFactory.createRender(4) == this) {
            DocumentRenderFactory.unregisterRender(4);
        }
    }
}
