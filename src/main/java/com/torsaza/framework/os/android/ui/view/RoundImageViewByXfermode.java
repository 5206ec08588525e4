/*
 * Draws the ImageView's picture into an offscreen layer, clears everything outside a rounded
 * rectangle the size of the view, and then composites the layer back, so only the picture's
 * corners are cut and the content drawn behind the view stays intact.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with rounded corners: the picture is drawn into a layer and the area outside a
 * rounded rectangle is cleared (DST_OUT).
 */
public class RoundImageViewByXfermode extends ImageView {

    /**
     * Corner radius in dp, converted to pixels once in the constructor.
     */
    private static final float RADIUS_DP = 6;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path maskPath = new Path();
    private final float radius;

    public RoundImageViewByXfermode(Context context) {
        this(context, null);
    }

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        rect.set(0, 0, w, h);
        // The layer confines DST_OUT to the picture's pixels; without it the clearing would also
        // erase what was drawn under the view.
        int layer = canvas.saveLayer(rect, null);
        super.onDraw(canvas);
        maskPath.reset();
        maskPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The inverse fill makes the path cover everything outside the rounded rectangle, and that
        // is the area DST_OUT clears.
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(maskPath, maskPaint);
        // Merges the layer with its cleared corners back into the canvas.
        canvas.restoreToCount(layer);
    }
}
