/*
 * Handles picture touches in phases. A single finger is a tap until it passes the touch slop, and
 * then pans the picture by the step since the last event. A second finger switches to zooming: the
 * finger spread is compared with its starting value, and the zoom percent is reported through
 * quick-adjustment events rather than set on the document. The zooming flag stops panning and
 * keeps the release from counting as a tap.
 */
package com.torsaza.framework.model.viewer.tool;

import android.view.Gravity;

import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.PicDocument;
import com.torsaza.framework.model.viewer.Rect;

/**
 * The viewing tool of pictures ("Pic.PanTool"): a tap on the left or right third shows the
 * previous or next picture and one in the middle the menu; a drag moves the picture; two fingers
 * zoom it.
 */
public class KJViewerPicDefaultTool extends KJViewerToolBase {
    public static final String Name = "Pic.PanTool";

    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    private boolean moved;
    private boolean pressed;
    private boolean zooming;
    private float startDistance;
    private float startScale;
    /**
     * The last percent reported, so a zoom move fires only when the rounded value changes, and the
     * final event repeats it.
     */
    private int lastPercent;

    public CharSequence getName() {
        return Name;
    }

    @Override
    public void onDeactive() {
        pressed = false;
        zooming = false;
    }

    @Override
    public boolean onPointDown(int keys, int x, int y) {
        downX = lastX = x;
        downY = lastY = y;
        moved = false;
        pressed = true;
        zooming = false;
        return true;
    }

    @Override
    public boolean onPointMove(int keys, int x, int y) {
        // Moves with no down, or after a second finger arrived, are left unhandled.
        if (!pressed || zooming) {
            return false;
        }
        if (!moved && (Math.abs(x - downX) > ToolConstant.TOUCH_SLOP || Math.abs(y - downY) > ToolConstant.TOUCH_SLOP)) {
            moved = true;
        }
        // lastX and lastY advance even before the slop is crossed, so the slop distance itself is
        // never scrolled; only movement after that point pans.
        if (moved && doc instanceof PicDocument) {
            ((PicDocument) doc).scrollBy(x - lastX, y - lastY);
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public boolean onPointUp(int keys, int x, int y) {
        KJViewer viewer = getViewer();
        // Only a down with no move past the slop and no zoom is a tap; any other release is
        // returned as unhandled.
        boolean tap = pressed && !moved && !zooming;
        pressed = false;
        zooming = false;
        if (viewer == null || !tap) {
            return false;
        }
        Rect area = viewer.setting.workArea.area;
        int w = area.width();
        int rel = x - area.left;
        // With left 0 and width 900, x 200 sends 117 and x 700 sends 116. The middle, or a zero
        // width, always sends 120, whatever the menu setting.
        if (w > 0 && rel < w / 3) {
            viewer.onViewerCmd(117);
        } else if (w > 0 && rel > w * 2 / 3) {
            viewer.onViewerCmd(116);
        } else {
            viewer.onViewerCmd(120);
        }
        return true;
    }

    @Override
    public boolean onPoint2Down(int keys, int x, int y, int x2, int y2) {
        KJViewer viewer = getViewer();
        // Zooming needs a picture document and the multi-point zoom setting. Otherwise zooming
        // stays false, so single-finger panning goes on.
        if (viewer == null || !(doc instanceof PicDocument) || !viewer.setting.txtGesture.gtMultiPtsZoom) {
            return false;
        }
        zooming = true;
        startDistance = distance(x, y, x2, y2);
        startScale = ((PicDocument) doc).getImgDisplayInfo().zoomScale;
        // Seeded from the current scale, so a move that leaves the percent unchanged fires
        // nothing.
        lastPercent = Math.round(startScale * 100);
        return true;
    }

    @Override
    public boolean onPoint2Move(int keys, int x, int y, int x2, int y2) {
        KJViewer viewer = getViewer();
        // A zero start spread (both fingers on one point) would divide by zero, so such a gesture
        // never zooms.
        if (viewer == null || !zooming || startDistance <= 0) {
            return false;
        }
        // The scale is relative to the spread at the down: from scale 1.0 and 200 px, fingers 300
        // px apart give 1.5, which is 150%. The result is clamped to 25..800.
        float scale = startScale * distance(x, y, x2, y2) / startDistance;
        int percent = Math.max(25, Math.min(800, Math.round(scale * 100)));
        if (percent != lastPercent) {
            lastPercent = percent;
            viewer.fireQuickAdjustmentEvent(new KJViewerQuickAdjustmentEventArgs(
                    KJViewerQuickAdjustmentEventArgs.TYPE_ZOOM, Integer.valueOf(percent), Gravity.CENTER, false));
        }
        return true;
    }

    @Override
    public boolean onPoint2Up(int keys, int x, int y, int x2, int y2) {
        KJViewer viewer = getViewer();
        if (viewer == null || !zooming) {
            return false;
        }
        // zooming is not reset here, so the remaining finger neither pans nor makes its lift a
        // tap.
        viewer.fireQuickAdjustmentEvent(new KJViewerQuickAdjustmentEventArgs(
                KJViewerQuickAdjustmentEventArgs.TYPE_ZOOM, Integer.valueOf(lastPercent), Gravity.CENTER, true));
        return true;
    }

    private static float distance(int x, int y, int x2, int y2) {
        float dx = x - x2;
        float dy = y - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
