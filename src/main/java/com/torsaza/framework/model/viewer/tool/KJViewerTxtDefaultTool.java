/*
 * Drives each touch through one mode field. A down enters MODE_TAP and arms a timer. A move past
 * the slop picks swipe, brightness or font size. A second finger switches to zoom. The timer, or a
 * release after the timeout, turns a still tap into a long press. Every transition cancels the
 * pending timer, and the release acts on the mode it finds.
 */
package com.torsaza.framework.model.viewer.tool;

import android.view.Gravity;

import com.torsaza.framework.model.viewer.Annotation;
import com.torsaza.framework.model.viewer.HyperLink;
import com.torsaza.framework.model.viewer.IKJViewerTimerTaskCallback;
import com.torsaza.framework.model.viewer.ITextDocument;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.KJViewerContextInfo;
import com.torsaza.framework.model.viewer.KJViewerQuickAdjustmentEventArgs;
import com.torsaza.framework.model.viewer.Rect;
import com.torsaza.framework.model.viewer.TextRange;
import com.torsaza.framework.model.viewer.config.TextGestureSetting;
import com.torsaza.framework.model.viewer.config.ViewerSetting;

import java.util.TimerTask;

/**
 * The reading tool of text documents ("Text.PanTool"), following the gesture settings: a tap on a
 * link follows it and a tap on an annotation opens its menu; other taps turn the page or show
 * the menu by the tapped third of the screen; a swipe turns the page; a vertical slide on the
 * left edge sets the brightness and one on the right edge the font size; two fingers zoom the
 * font; a long press runs the long-press command (select the word by default).
 */
public class KJViewerTxtDefaultTool extends KJViewerToolBase implements IKJViewerTimerTaskCallback {
    public static final String Name = "Text.PanTool";

    private static final int MODE_NONE = 0;
    private static final int MODE_TAP = 1;
    private static final int MODE_SWIPE = 2;
    private static final int MODE_BRIGHTNESS = 3;
    private static final int MODE_FONT_SIZE = 4;
    private static final int MODE_ZOOM = 5;
    private static final int MODE_LONG_PRESS = 6;

    private int mode = MODE_NONE;
    private int downX;
    private int downY;
    private long downTime;
    /**
     * The time of the last accepted tap, used to drop taps that come closer together than
     * gtClickInterval.
     */
    private long lastClickTime;
    /**
     * The value at the start of a slide or pinch, and the last one reported, so events fire only
     * when it changes.
     */
    private int startValue;
    private int lastValue;
    private float startDistance;
    private TimerTask longPressTask;

    public CharSequence getName() {
        return Name;
    }

    @Override
    public void onDeactive() {
        cancelLongPress();
        mode = MODE_NONE;
    }

    @Override
    public boolean onPointDown(int keys, int x, int y) {
        KJViewer viewer = getViewer();
        if (viewer == null) {
            return false;
        }
        downX = x;
        downY = y;
        downTime = System.currentTimeMillis();
        mode = MODE_TAP;
        // Any timer left from an earlier touch is cancelled first, so only the newest can reach
        // onTimer.
        cancelLongPress();
        longPressTask = viewer.createTimerTask(ToolConstant.LONG_PRESS_TIMEOUT, 0, this);
        return true;
    }

    @Override
    public boolean onPointMove(int keys, int x, int y) {
        KJViewer viewer = getViewer();
        // During a long press or a pinch, single-finger moves are ignored. MODE_NONE also covers
        // the rest of a touch that ended a pinch.
        if (viewer == null || mode == MODE_NONE || mode == MODE_LONG_PRESS || mode == MODE_ZOOM) {
            return false;
        }
        int dx = x - downX;
        int dy = y - downY;
        if (mode == MODE_TAP) {
            if (Math.abs(dx) <= ToolConstant.TOUCH_SLOP && Math.abs(dy) <= ToolConstant.TOUCH_SLOP) {
                return true;
            }
            cancelLongPress();
            mode = MODE_SWIPE;
            ViewerSetting s = viewer.setting;
            Rect area = s.workArea.area;
            // Only mostly vertical slides can become adjustments, and the start x decides which.
            // With left 0 and width 1000, a slide starting at x 150 (the left fifth) sets the
            // brightness, one near the right edge sets the font size, and one at x 500 stays a
            // swipe.
            if (Math.abs(dy) > Math.abs(dx)) {
                int edge = area.width() / 5;
                if (s.txtGesture.gtlt2lbIsAdjustBrightness && downX < area.left + edge) {
                    mode = MODE_BRIGHTNESS;
                    // A stored light of 0 or less starts the slide from 50.
                    startValue = s.globSetting.screenLight > 0 ? s.globSetting.screenLight : 50;
                    lastValue = startValue;
                } else if (s.txtGesture.gtrt2tbIsDynaimcZoom && downX > area.right - edge) {
                    mode = MODE_FONT_SIZE;
                    startValue = s.txtTheme.font.size;
                    lastValue = startValue;
                }
            }
        }
        if (mode == MODE_BRIGHTNESS || mode == MODE_FONT_SIZE) {
            // dy is negated so that up is positive, and it is always measured from the down point,
            // not from the previous move.
            adjust(viewer, mode, -dy, false);
        }
        return true;
    }

    @Override
    public boolean onPointUp(int keys, int x, int y) {
        KJViewer viewer = getViewer();
        // The mode is cleared and the timer cancelled before dispatch, so nothing fires late.
        int m = mode;
        mode = MODE_NONE;
        cancelLongPress();
        if (viewer == null) {
            return false;
        }
        switch (m) {
            case MODE_TAP:
                // A still touch held for the timeout counts as a long press even if the timer has
                // not fired. The long press uses the down point and the tap the release point.
                if (System.currentTimeMillis() - downTime >= ToolConstant.LONG_PRESS_TIMEOUT) {
                    onLongPress(viewer, downX, downY);
                } else {
                    onTap(viewer, x, y);
                }
                break;
            case MODE_SWIPE:
                onSwipe(viewer, x - downX, y - downY);
                break;
            case MODE_BRIGHTNESS:
            case MODE_FONT_SIZE:
                // downY - y equals the -dy used while moving, so the finished value matches the
                // last position.
                adjust(viewer, m, downY - y, true);
                break;
            // MODE_LONG_PRESS lands here because onTimer already ran the long press.
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onPoint2Down(int keys, int x, int y, int x2, int y2) {
        KJViewer viewer = getViewer();
        // A second finger cancels the timer. With zoom off, the mode becomes none and the rest of
        // the touch does nothing.
        cancelLongPress();
        if (viewer == null || !viewer.setting.txtGesture.gtMultiPtsZoom) {
            mode = MODE_NONE;
            return false;
        }
        mode = MODE_ZOOM;
        startDistance = distance(x, y, x2, y2);
        startValue = viewer.setting.txtTheme.font.size;
        lastValue = startValue;
        return true;
    }

    @Override
    public boolean onPoint2Move(int keys, int x, int y, int x2, int y2) {
        KJViewer viewer = getViewer();
        if (viewer == null || mode != MODE_ZOOM || startDistance <= 0) {
            return false;
        }
        // With size 20 and a 200 px start spread, fingers 300 px apart give 30, which is then
        // clamped to the font range.
        int size = clampFont(Math.round(startValue * distance(x, y, x2, y2) / startDistance));
        if (size != lastValue) {
            lastValue = size;
            viewer.fireQuickAdjustmentEvent(new KJViewerQuickAdjustmentEventArgs(
                    KJViewerQuickAdjustmentEventArgs.TYPE_FONT_SIZE, Integer.valueOf(size), Gravity.CENTER, false));
        }
        return true;
    }

    @Override
    public boolean onPoint2Up(int keys, int x, int y, int x2, int y2) {
        KJViewer viewer = getViewer();
        if (viewer == null || mode != MODE_ZOOM) {
            return false;
        }
        // The rest of this touch (the last finger going up) is not a tap.
        mode = MODE_NONE;
        viewer.fireQuickAdjustmentEvent(new KJViewerQuickAdjustmentEventArgs(
                KJViewerQuickAdjustmentEventArgs.TYPE_FONT_SIZE, Integer.valueOf(lastValue), Gravity.CENTER, true));
        return true;
    }

    /** The long-press timer fired while the finger is still down and has not moved. */
    public void onTimer() {
        KJViewer viewer = getViewer();
        // The timer can arrive after the touch has moved, lifted or become a pinch. Only a touch
        // still in MODE_TAP turns into a long press.
        if (mode != MODE_TAP || viewer == null) {
            return;
        }
        cancelLongPress();
        mode = MODE_LONG_PRESS;
        onLongPress(viewer, downX, downY);
    }

    private void cancelLongPress() {
        if (longPressTask != null) {
            longPressTask.cancel();
            longPressTask = null;
        }
    }

    private void onTap(KJViewer viewer, int x, int y) {
        TextGestureSetting g = viewer.setting.txtGesture;
        long now = System.currentTimeMillis();
        // An interval of 0 or less turns the filter off. A dropped tap does not update
        // lastClickTime.
        if (g.gtClickInterval > 0 && now - lastClickTime < g.gtClickInterval) {
            return;
        }
        lastClickTime = now;
        // A link with an empty URL, or one that jumpToHyperLink declines, falls through to the
        // annotation and area checks.
        if (doc instanceof ITextDocument && viewer.isNormalMode()) {
            ITextDocument txtDoc = (ITextDocument) doc;
            HyperLink link = txtDoc.hitHyperLink(x, y);
            if (link != null && !link.urlIsEmpty() && viewer.jumpToHyperLink(link)) {
                return;
            }
            Annotation anno = txtDoc.hitAnnotation(x, y);
            if (anno != null) {
                viewer.showContextMenu(new KJViewerContextInfo(anno, x, y));
                return;
            }
        }
        Rect area = viewer.setting.workArea.area;
        int part;
        // Top-and-bottom mode splits the height instead. Part 0 sends 117, part 2 sends 116, and
        // the middle part sends 120 only when the menu gesture is on.
        if (g.gtclkMode == TextGestureSetting.CLK_AREA_TOP_AND_BOTTOM) {
            part = third(y - area.top, area.height());
        } else {
            part = third(x - area.left, area.width());
        }
        if (part == 0) {
            viewer.onViewerCmd(117);
        } else if (part == 2) {
            viewer.onViewerCmd(116);
        } else if (g.gtShowMenu) {
            viewer.onViewerCmd(120);
        }
    }

    private void onSwipe(KJViewer viewer, int dx, int dy) {
        TextGestureSetting g = viewer.setting.txtGesture;
        // Ties count as horizontal. A rightward or downward swipe sends 117 and the opposite
        // direction 116, each only when its setting is on.
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (g.gtl2rIsTurnPage) {
                viewer.onViewerCmd(dx > 0 ? 117 : 116);
            }
        } else if (g.gtt2bIsAniScroll) {
            viewer.onViewerCmd(dy > 0 ? 117 : 116);
        }
    }

    private void onLongPress(KJViewer viewer, int x, int y) {
        int cmd = viewer.setting.txtGesture.gtlongClkMode;
        // An annotation at the point wins over the configured command. For command 131, finding no
        // text at the point ends the long press with no command at all.
        if (doc instanceof ITextDocument && viewer.isNormalMode()) {
            ITextDocument txtDoc = (ITextDocument) doc;
            Annotation anno = txtDoc.hitAnnotation(x, y);
            if (anno != null) {
                viewer.showContextMenu(new KJViewerContextInfo(anno, x, y));
                return;
            }
            if (cmd == 131) {
                TextRange range = txtDoc.selectText(x, y);
                if (range == null) {
                    return;
                }
                txtDoc.setSelection(range);
            }
        }
        // A command of 0 or less does nothing.
        if (cmd > 0) {
            viewer.onViewerCmd(cmd);
            viewer.refresh(false, null);
        }
    }

    /** Brightness or font size from a vertical slide of delta pixels (up is positive). */
    private void adjust(KJViewer viewer, int adjustMode, int delta, boolean finished) {
        Rect area = viewer.setting.workArea.area;
        // A full-height slide covers 100 brightness points or the whole font range. With height
        // 1000, start 50 and a 300 px upward slide, brightness is 50 + 30 = 80, clamped to 5..100.
        int h = Math.max(1, area.height());
        int type;
        int value;
        if (adjustMode == MODE_BRIGHTNESS) {
            type = KJViewerQuickAdjustmentEventArgs.TYPE_BRIGHTNESS;
            value = Math.max(5, Math.min(100, startValue + delta * 100 / h));
        } else {
            type = KJViewerQuickAdjustmentEventArgs.TYPE_FONT_SIZE;
            int range = ViewerSetting.Constant.MAX_FONT_SIZE - ViewerSetting.Constant.MIN_FONT_SIZE;
            value = clampFont(startValue + delta * Math.max(1, range) / h);
        }
        // The finished event is always sent, even when the value did not change.
        if (finished || value != lastValue) {
            lastValue = value;
            viewer.fireQuickAdjustmentEvent(new KJViewerQuickAdjustmentEventArgs(type, Integer.valueOf(value),
                    Gravity.CENTER, finished));
        }
    }

    private static int clampFont(int size) {
        return Math.max(ViewerSetting.Constant.MIN_FONT_SIZE, Math.min(ViewerSetting.Constant.MAX_FONT_SIZE, size));
    }

    private static int third(int pos, int length) {
        // With length 900, pos 299 is part 0, pos 300..600 is part 1 and pos 601 is part 2. A
        // length of 0 or less gives the middle part.
        if (length <= 0) {
            return 1;
        }
        return pos < length / 3 ? 0 : (pos > length * 2 / 3 ? 2 : 1);
    }

    private static float distance(int x, int y, int x2, int y2) {
        float dx = x - x2;
        float dy = y - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
