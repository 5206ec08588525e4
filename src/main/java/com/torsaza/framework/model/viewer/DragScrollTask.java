/*
 * Runs a fling of text in steps. start takes the first step, and each later scroll call moves the
 * text by the whole pixels of the current speed. The leftover fraction is kept for the next step,
 * and the speed is multiplied by FRICTION.
 */
package com.torsaza.framework.model.viewer;

/**
 * Lets the text run on after a finger drag in the drag-page mode: each drawn frame scrolls the
 * page by the current speed, which slows down until the text stops.
 */
public class DragScrollTask {
    private static final float FRICTION = 0.9f;

    private final TextDocument doc;
    private float speed;
    private float rest;
    private boolean over = true;

    public DragScrollTask(TextDocument doc, float scrollPixel) {
        this.doc = doc;
        this.speed = scrollPixel;
    }

    /** Starts the run; the first step is drawn at once. */
    public void start() {
        over = Math.abs(speed) < 1;
        rest = 0;
        if (!over) {
            scroll();
        }
    }

    public void stop() {
        over = true;
    }

    public boolean isOver() {
        return over;
    }

    /** One step, called after each drawing; it asks for the next drawing until it stops. */
    public void scroll() {
        if (over) {
            return;
        }
        // The fraction carries over between steps. For example, speed 2.5 gives step 2, rest 0.5
        // and new speed 2.25; the next move is then 2.75, giving step 2 and rest 0.75. A negative
        // speed truncates toward zero the same way. The step is still applied on the call that
        // ends the run, and a step that cannot move also ends it.
        float move = speed + rest;
        int step = (int) move;
        rest = move - step;
        speed *= FRICTION;
        if (Math.abs(speed) < 1) {
            over = true;
        }
        if (step != 0 && !doc.autoScroll(step)) {
            over = true;
        }
        if (over) {
            doc.getViewer().updateInfoArea(false, true);
            doc.getViewer().refresh(false, null);
        }
    }
}
