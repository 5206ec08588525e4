/*
 * Tracks one touch from down to up with a start point, a start time and three flags, and on
 * release decides between long press, tap and drag. The long-press flag is set lazily, only when
 * isLongPressStatus is polled or the finger lifts, so nothing fires while the finger stays down.
 * Every release resets the flags through onDeactive.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.KJViewer;

/**
 * The reading tool of HTML and EPUB documents ("Html.PanTool"). The web view scrolls by itself;
 * the tool handles what reaches the viewer: a tap turns the page or shows the menu by the tapped
 * third of the screen, and a long press opens the menu. While a long press is in progress the
 * view leaves the touch to the tool (isLongPressStatus).
 */
public class KJViewerHtmlDefaultTool extends KJViewerToolBase {
    public static final String Name = "Html.PanTool";

    private int downX;
    private int downY;
    private long downTime;
    private boolean pressed = false;
    private boolean moved = false;
    private boolean longPress = false;

    public CharSequence getName() {
        return Name;
    }

    /** True from the moment a press has lasted long enough until the finger is lifted. */
    public boolean isLongPressStatus() {
        // Once set, longPress stays true until the reset, so later polls skip the time check. A
        // move past the slop before that point blocks it.
        if (pressed && !moved && !longPress
                && System.currentTimeMillis() - downTime >= ToolConstant.LONG_PRESS_TIMEOUT) {
            longPress = true;
        }
        return longPress;
    }

    @Override
    public void onDeactive() {
        pressed = false;
        moved = false;
        longPress = false;
    }

    @Override
    public boolean onPointDown(int keys, int x, int y) {
        downX = x;
        downY = y;
        downTime = System.currentTimeMillis();
        pressed = true;
        moved = false;
        longPress = false;
        return true;
    }

    @Override
    public boolean onPointMove(int keys, int x, int y) {
        // After a long press is recognized, further movement no longer counts as a drag.
        if (pressed && !longPress && (Math.abs(x - downX) > ToolConstant.TOUCH_SLOP || Math.abs(y - downY) > ToolConstant.TOUCH_SLOP)) {
            moved = true;
        }
        return true;
    }

    @Override
    public boolean onPointUp(int keys, int x, int y) {
        KJViewer viewer = getViewer();
        boolean wasPressed = pressed;
        // Read before onDeactive clears the flags, which also catches a press that reached the
        // timeout without being polled.
        boolean isLong = isLongPressStatus();
        boolean wasMoved = moved;
        onDeactive();
        if (viewer == null || !wasPressed || wasMoved) {
            return false;
        }
        if (isLong) {
            viewer.onViewerCmd(128);
            return true;
        }
        int w = viewer.setting.workArea.area.width();
        // Thirds are measured from the work area's left edge. With left 0 and width 900, x below
        // 300 sends 117 and x above 600 sends 116. The middle, or a zero width, sends 120 only
        // when the menu gesture is on.
        int rel = x - viewer.setting.workArea.area.left;
        if (w > 0 && rel < w / 3) {
            viewer.onViewerCmd(117);
        } else if (w > 0 && rel > w * 2 / 3) {
            viewer.onViewerCmd(116);
        } else if (viewer.setting.txtGesture.gtShowMenu) {
            viewer.onViewerCmd(120);
        }
        return true;
    }
}
