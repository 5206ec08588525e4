/*
 * Draws an underline after the normal EditText drawing, in scroll-adjusted coordinates so it stays
 * at the visible bottom while the text scrolls; it is 1dp thick, or 2dp while focused.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit box with a blue line under the text; the line is thicker while the box has focus.
 */
public class BlueEditText extends EditText {

    private static final int LINE_COLOR = 0xff3a8ee6;

    private final Paint linePaint = new Paint();

    public BlueEditText(Context context) {
        this(context, null);
    }

    public BlueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(LINE_COLOR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float thick = (isFocused() ? 2 : 1) * density;
        // The line's bottom edge sits halfway into the bottom padding, and the scroll offsets are
        // added because the canvas is translated by them. E.g. height 100, scroll 0 and padding 16
        // give 92, so at density 1 a focused line spans 90 to 92, between the left and right
        // padding.
        float bottom = getHeight() + getScrollY() - getPaddingBottom() / 2f;
        canvas.drawRect(getScrollX() + getPaddingLeft(), bottom - thick,
                getScrollX() + getWidth() - getPaddingRight(), bottom, linePaint);
    }
}
