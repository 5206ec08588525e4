/*
 * Holds touch thresholds as static values: the two non-final ones can be overwritten from outside,
 * and the long-press time is fixed at 500 ms.
 */
package com.torsaza.framework.model.viewer.tool;

/**
 * Touch thresholds shared by the tools; TOUCH_SLOP and DENSITY are set from the screen at
 * start-up.
 */
public final class ToolConstant {
    /** Distance in pixels a finger may move and still count as a tap. */
    public static int TOUCH_SLOP = 16;
    /** Screen density (1 for 160 dpi). */
    public static float DENSITY = 1.0f;
    /** Milliseconds a press must last to count as a long press. */
    public static final int LONG_PRESS_TIMEOUT = 500;

    /**
     * Private, so the class can only be used as a holder of constants.
     */
    private ToolConstant() {
    }
}
