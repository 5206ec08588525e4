/*
 * Robolectric shadow for SurfaceView that makes the reader's surface drawing visible to tests. Its
 * holder hands out a TextCanvas once the view has a size. Posting that canvas stores its bitmap
 * and its recorded text, and draw and dispatchDraw paint the stored bitmap. pageText finds the
 * first shown SurfaceView under a view and returns that recorded text, so tests can compare pages
 * as strings.
 */
package com.torsaza.framework.os.android.ui.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface for the reader's SurfaceView. Robolectric's holder gives no canvas, so nothing
 * the reader draws would happen; this holder gives a canvas on a bitmap of the view's size once the
 * view has one, keeps the last posted frame with the texts drawn on it (by baseline, left to
 * right), and draws that frame where the view is drawn, as the window shows the surface there.
 */
@Implements(SurfaceView.class)
public class ShadowPageSurface extends ShadowSurfaceView {
    private Bitmap frame;
    /**
     * Empty until a frame is posted, so pageText gives "" rather than null for a shown surface
     * with no frame.
     */
    private String text = "";
    /**
     * The canvas last handed out; only this canvas is accepted at post.
     */
    private TextCanvas drawing;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            // With no size there is no bitmap to draw on, and null tells the caller that no canvas
            // is available.
            if (realView.getWidth() <= 0 || realView.getHeight() <= 0) {
                return null;
            }
            // Each lock starts a new bitmap and an empty text record, so a frame holds only what
            // was drawn since its lock.
            drawing = new TextCanvas(
                    Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888));
            return drawing;
        }

        // The dirty rectangle is ignored; the whole surface is drawn again each time.
        @Override
        public Canvas lockCanvas(android.graphics.Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // A canvas other than the latest one locked is ignored, so an older canvas cannot
            // replace the stored frame.
            if (canvas == drawing) {
                frame = drawing.bitmap;
                text = drawing.text();
            }
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        if (frame != null) {
            // The frame is drawn at 0,0 with no paint and covers the view's own area.
            canvas.drawBitmap(frame, 0, 0, null);
        }
    }

    @Implementation
    public void draw(Canvas canvas) {
        dispatchDraw(canvas);
    }

    /** The texts of the last frame posted on the first shown SurfaceView under root, one row a line. */
    public static String pageText(View root) {
        // A hidden SurfaceView is passed over, and its children are not searched.
        if (root instanceof SurfaceView && root.isShown()) {
            return ((ShadowPageSurface) Shadow.extract(root)).text;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = pageText(g.getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A canvas that also notes where each text is drawn. */
    private static final class TextCanvas extends Canvas {
        final Bitmap bitmap;
        /**
         * The outer key is the baseline y and the inner key is x, both ascending, so rows run top
         * to bottom and pieces left to right.
         */
        final TreeMap<Float, TreeMap<Float, String>> rows = new TreeMap<>();

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        private void note(String s, float x, float y) {
            TreeMap<Float, String> row = rows.computeIfAbsent(y, k -> new TreeMap<>());
            // Texts drawn at the same x and y are joined in draw order, e.g. 第 then 1 at one spot
            // gives 第1.
            row.merge(x, s, String::concat);
        }

        String text() {
            List<String> lines = new ArrayList<>();
            for (TreeMap<Float, String> row : rows.values()) {
                // Pieces are joined with no separator, so a gap drawn only as spacing does not
                // appear in the text.
                lines.add(String.join("", row.values()));
            }
            return String.join("\n", lines);
        }

        /**
         * Each drawText overload records exactly the characters drawn before drawing them; other
         * drawing calls are not recorded.
         */
        @Override
        public void drawText(char[] t, int index, int count, float x, float y, Paint paint) {
            note(new String(t, index, count), x, y);
            super.drawText(t, index, count, x, y, paint);
        }

        @Override
        public void drawText(String t, float x, float y, Paint paint) {
            note(t, x, y);
            super.drawText(t, x, y, paint);
        }

        @Override
        public void drawText(String t, int start, int end, float x, float y, Paint paint) {
            note(t.substring(start, end), x, y);
            super.drawText(t, start, end, x, y, paint);
        }
    }
}
