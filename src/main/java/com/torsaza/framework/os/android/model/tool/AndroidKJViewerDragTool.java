/*
 * Runs a page-curl turn as a viewer tool driven by press, move and release events. A press takes a
 * screenshot of the current page. Once the helper reports a drag, prepareDest turns the document
 * and screenshots the new page, and each refresh lets the sketch render draw the curl between the
 * two images. When the helper goes idle, finish keeps or undoes the document turn by comparing the
 * helper's final action with turned, and abort frees both screenshots; only these two methods
 * clear srcBmp, dstBmp and turned.
 */
package com.torsaza.framework.os.android.model.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.torsaza.framework.model.viewer.IDisplay;
import com.torsaza.framework.model.viewer.IDocument;
import com.torsaza.framework.model.viewer.IDocumentRender;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.model.viewer.tool.KJViewerToolBase;
import com.torsaza.framework.os.android.model.AndroidKJViewer;
import com.torsaza.framework.os.android.ui.main.AndroidBmpAnimator;
import com.torsaza.framework.os.android.ui.main.AndroidDisplay;

/**
 * The paper tool ("Text.DragTool"): the page is turned by dragging its corner like a sheet of
 * paper. On the first drag the document turns to the page behind; while the finger moves and
 * while the sheet flies off or falls back, the tool's sketch render draws the curl from a
 * screenshot of the old page and one of the new page. A sheet let go near its corner falls back
 * and the document turns back. A tap turns the page with the same curl (left or right third) or
 * shows the menu (middle). Documents that draw themselves (EPUB) just turn the page.
 */
public class AndroidKJViewerDragTool extends KJViewerToolBase {
    public static final String Name = "Text.DragTool";

    /**
     * Created on the first press and reused afterwards; the status and action read in this class
     * come from it.
     */
    private DragHelperOld helper;
    private Bitmap srcBmp;
    private Bitmap dstBmp;
    private View view;
    /**
     * Size of the active view at the press; every helper call uses these values, not the current
     * size.
     */
    private int w;
    private int h;
    /** True while a screenshot is taken, so the page is drawn without the sketch. */
    private boolean capturing = false;
    /** The page turn made in the document for the current curl, or Action_None. */
    private int turned = DragHelperOld.Action_None;

    private final IDocumentRender sketchRender = new IDocumentRender() {
        @Override
        public void draw(IDisplay disp, IDocument d, Rect clientArea, Rect updateArea) {
            drawSketch(disp);
        }
    };

    @Override
    public CharSequence getName() {
        return Name;
    }

    @Override
    public IDocumentRender getSketchesRender() {
        // There is no sketch while capturing, so screenshots show the bare page, and none unless
        // both images exist.
        if (capturing || helper == null || srcBmp == null || dstBmp == null) {
            return null;
        }
        int status = helper.getStatus();
        return (status == DragHelperOld.Status_Drag || status == DragHelperOld.Status_Ani) ? sketchRender : null;
    }

    @Override
    public void onDeactive() {
        finish(true);
    }

    @Override
    public boolean onPointDown(int keys, int x, int y) {
        KJViewer viewer = getViewer();
        if (viewer == null || !(viewer instanceof AndroidKJViewer)) {
            return false;
        }
        // A curl still flying is completed at once before a new one starts.
        finish(true);
        view = ((AndroidKJViewer) viewer).getActiveView();
        // A view not yet laid out has zero size and cannot be curled, so the press is not taken.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        w = view.getWidth();
        h = view.getHeight();
        if (helper == null) {
            // The constructor flag is fixed by the document open at the first press; later
            // documents reuse the same helper.
            helper = new DragHelperOld(doc != null && doc.getDocType() == 3);
        }
        helper.resetStatus();
        helper.recordPressTime();
        helper.begin(x, y, w, h);
        // Only the old page is captured here. The new one waits for a real drag, so a press that
        // never moves does not turn the document by itself.
        if (drawsPages()) {
            srcBmp = capture(viewer);
        }
        return true;
    }

    /** Whether a press on the page is being followed (ready to drag or dragging). */
    private boolean following(KJViewer viewer) {
        if (viewer == null || helper == null) {
            return false;
        }
        int status = helper.getStatus();
        return status == DragHelperOld.Status_Ready || status == DragHelperOld.Status_Drag;
    }

    @Override
    public boolean onPointMove(int keys, int x, int y) {
        KJViewer viewer = getViewer();
        if (!following(viewer)) {
            return false;
        }
        helper.move(x, y, w, h);
        if (helper.getStatus() == DragHelperOld.Status_Drag && drawsPages()) {
            // The document is turned once per curl, and turned stays set for the rest of the drag,
            // so further moves only redraw.
            if (turned == DragHelperOld.Action_None && !prepareDest(viewer, helper.getAction())) {
                // When prepareDest fails, the curl is dropped, but the move is still consumed.
                abort();
                return true;
            }
            viewer.refresh(false, null);
        }
        return true;
    }

    @Override
    public boolean onPointUp(int keys, int x, int y) {
        KJViewer viewer = getViewer();
        if (!following(viewer)) {
            return false;
        }
        // After end, the helper's status and action tell a tap from a drag.
        helper.end(x, y, w, h);
        if (helper.getStatus() == DragHelperOld.Status_OnClick) {
            helper.resetStatus();
            onTap(viewer, x, y);
        } else if (!drawsPages()) {
            int kept = helper.getAction();
            helper.resetStatus();
            if (kept != DragHelperOld.Action_None) {
                viewer.onViewerCmd(kept == DragHelperOld.Action_Prev ? 117 : 116);
            }
        } else if (turned == DragHelperOld.Action_None || dstBmp == null) {
            abort();
        } else {
            // The flight is left to drawSketch, which redraws each frame and finishes when the
            // helper is idle.
            viewer.refresh(false, null);
        }
        return true;
    }

    /** Left or right third turns the page with the curl, the middle shows the menu. */
    private void onTap(KJViewer viewer, int x, int y) {
        TextGestureSetting g = viewer.setting.txtGesture;
        int part;
        // With top-and-bottom tap areas the vertical position picks the third; otherwise the
        // horizontal position does.
        if (g.gtclkMode == TextGestureSetting.CLK_AREA_TOP_AND_BOTTOM) {
            part = third(y, h);
        } else {
            part = third(x, w);
        }
        if (part == 1) {
            // The middle third drops the press screenshot, and the menu opens only when the
            // setting allows it.
            abort();
            if (g.gtShowMenu) {
                viewer.onViewerCmd(120);
            }
            return;
        }
        int action = part == 0 ? DragHelperOld.Action_Prev : DragHelperOld.Action_Next;
        if (!drawsPages()) {
            abort();
            viewer.onViewerCmd(action == DragHelperOld.Action_Prev ? 117 : 116);
            return;
        }
        // srcBmp is the screenshot from the press; turnPage then runs the same fly-off as a
        // released drag.
        if (srcBmp == null || !prepareDest(viewer, action)) {
            abort();
            return;
        }
        helper.turnPage(action, w, h);
        viewer.refresh(false, null);
    }

    /**
     * Turns the document to the page behind the sheet and takes its screenshot; at the end (or
     * start) of the file the viewer's end (begin) event fires instead and false is returned.
     */
    private boolean prepareDest(KJViewer viewer, int action) {
        // srcBmp is required, so a turn never starts without the old page to draw.
        if (doc == null || !doc.isOpen() || srcBmp == null) {
            return false;
        }
        if (action == DragHelperOld.Action_Next) {
            if (doc.isEof()) {
                viewer.fireEndOfFileEvent(null);
                return false;
            }
            doc.nextPage();
        } else if (action == DragHelperOld.Action_Prev) {
            if (doc.isBof()) {
                viewer.fireBeginOfFileEvent(null);
                return false;
            }
            doc.prevPage();
        } else {
            return false;
        }
        // Recorded as soon as the document has moved, so finish knows which way to undo.
        turned = action;
        dstBmp = capture(viewer);
        return dstBmp != null;
    }

    private Bitmap capture(KJViewer viewer) {
        capturing = true;
        try {
            // capturing is cleared in finally, so a failing screenshot cannot leave the sketch
            // switched off.
            return ((AndroidKJViewer) viewer).createScreenShots(view);
        } finally {
            capturing = false;
        }
    }

    private void drawSketch(IDisplay disp) {
        if (!(disp instanceof AndroidDisplay) || helper == null || srcBmp == null || dstBmp == null) {
            return;
        }
        Canvas canvas = ((AndroidDisplay) disp).getCanvas();
        if (canvas == null) {
            return;
        }
        helper.draw(canvas, srcBmp, dstBmp, w, h);
        KJViewer viewer = getViewer();
        if (helper.isIdle()) {
            // The sheet has landed: keep the turn or take it back, then draw the page itself.
            finish(false);
            if (viewer != null) {
                // After finish both images are gone, so this refresh draws the real page without
                // the sketch.
                viewer.refresh(false, null);
            }
        } else if (helper.getStatus() == DragHelperOld.Status_Ani && viewer != null) {
            // While the sheet is flying, each drawn frame asks for the next one.
            viewer.refresh(false, null);
        }
    }

    /**
     * Ends the curl: a sheet that fell back (or one still under the finger when cut short)
     * takes the document back to the old page; the screenshots go back to the pool.
     */
    private void finish(boolean cutShort) {
        if (helper != null && turned != DragHelperOld.Action_None) {
            // A sheet still under the finger is taken back; a flying or landed one keeps the
            // outcome the helper decided on the release.
            int kept = (cutShort && helper.getStatus() == DragHelperOld.Status_Drag)
                    ? DragHelperOld.Action_None : helper.getAction();
            // Example: if turned is Next but the sheet fell back (action None), prevPage undoes
            // the turn. A matching action keeps the turn and plays the turn sound.
            if (kept != turned) {
                undoTurn();
            } else {
                KJViewer viewer = getViewer();
                if (viewer != null) {
                    viewer.turnPageSoundPlay();
                }
            }
        }
        // This runs in every case, so the images are freed even when no turn was made.
        abort();
    }

    private void undoTurn() {
        if (doc != null && doc.isOpen()) {
            if (turned == DragHelperOld.Action_Next) {
                doc.prevPage();
            } else if (turned == DragHelperOld.Action_Prev) {
                doc.nextPage();
            }
        }
        turned = DragHelperOld.Action_None;
    }

    /** Drops the curl without touching the document. */
    private void abort() {
        if (helper != null) {
            helper.resetStatus();
        }
        turned = DragHelperOld.Action_None;
        if (srcBmp != null) {
            // Screenshots go back to AndroidBmpAnimator, and the fields are set to null so the
            // images are not freed twice.
            AndroidBmpAnimator.freeScreenShots(srcBmp);
            srcBmp = null;
        }
        if (dstBmp != null) {
            AndroidBmpAnimator.freeScreenShots(dstBmp);
            dstBmp = null;
        }
    }

    /** Text and picture documents are drawn through the tool; EPUB draws itself. */
    private boolean drawsPages() {
        return doc != null && doc.getDocType() != 4;
    }

    private static int third(int pos, int length) {
        if (length <= 0) {
            return 1;
        }
        // For length 300, pos below 100 gives 0 (left or top), pos above 200 gives 2, and 100 to
        // 200 gives 1. A zero length counts as the middle.
        return pos < length / 3 ? 0 : (pos > length * 2 / 3 ? 2 : 1);
    }
}
