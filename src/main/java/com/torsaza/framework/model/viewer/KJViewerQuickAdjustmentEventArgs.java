/*
 * Event data for onQuickAdjustment. Unlike the other args classes, its constructor sets no sender,
 * so sender stays null.
 */
package com.torsaza.framework.model.viewer;

/**
 * A quick adjustment made by a gesture: type 1 brightness (percent), 2 font size (pixels),
 * 3 picture zoom (percent), 4 volume (percent). value is the new Integer value; tipGravity says
 * where the tip is shown (android.view.Gravity bits). The last event of a gesture is sent with
 * adjustFinished set.
 */
public class KJViewerQuickAdjustmentEventArgs extends KJViewerEventArgs {
    public static final int TYPE_BRIGHTNESS = 1;
    public static final int TYPE_FONT_SIZE = 2;
    public static final int TYPE_ZOOM = 3;
    public static final int TYPE_VOLUME = 4;

    public int type;
    /**
     * Declared as Object; listeners read it according to type.
     */
    public Object value;
    public int tipGravity;
    /**
     * Private with only a getter, so listeners cannot change it. While it is false, more events
     * from the same gesture follow.
     */
    private boolean adjustFinished;

    public KJViewerQuickAdjustmentEventArgs(int type, Object value, int tipGravity, boolean adjustFinished) {
        this.type = type;
        this.value = value;
        this.tipGravity = tipGravity;
        this.adjustFinished = adjustFinished;
    }

    public boolean isAdjustFinished() {
        return adjustFinished;
    }
}
