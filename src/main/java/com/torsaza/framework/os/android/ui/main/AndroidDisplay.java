/*
 * Holds the view and canvas a document's render draws on. AndroidEpubView calls init before each
 * viewer.draw, so getCanvas returns the canvas of the frame being drawn.
 */
package com.torsaza.framework.os.android.ui.main;

import android.graphics.Canvas;
import android.view.View;

import com.torsaza.framework.model.viewer.IDisplay;

/**
 * The display a document draws on in an Android view: the view being drawn and the canvas of
 * the current frame, set again before each draw.
 */
public class AndroidDisplay implements IDisplay {
    private View view;
    private Canvas canvas;

    public void init(View view, Canvas canvas) {
        this.view = view;
        this.canvas = canvas;
    }

    public View getView() {
        return view;
    }

    public Canvas getCanvas() {
        return canvas;
    }
}
