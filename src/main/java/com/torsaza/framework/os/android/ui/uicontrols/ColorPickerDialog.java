/*
 * Holds the colour as hue, saturation, value and alpha inside PickerView and builds everything
 * else from them. The square, the bars and their markers are drawn from these fields, touches
 * write them back, and each change repaints the new-colour panel through colorChanged. The
 * constructor lays out the picker, the old and new panels and an OK button in code. The old panel
 * keeps the initial colour, and tapping it loads that colour back into the picker. Only OK reports
 * a colour to the listener before dismissing; closing the dialog any other way reports nothing.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Colour chooser: a saturation/brightness square, a hue bar and, when enabled, an alpha bar,
 * with the old and the new colour side by side. OK reports the new colour.
 */
public class ColorPickerDialog extends Dialog {

    /** Receives the chosen colour (ARGB). */
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Owns the colour state, which the new panel and OK read.
     */
    private final PickerView picker;
    /**
     * Its background keeps the initial colour, which the click listener reads back from its
     * ColorDrawable.
     */
    private final View oldPanel;
    private final View newPanel;
    /**
     * Null until set; OK then only closes the dialog.
     */
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        picker = new PickerView(context, initialColor);
        // The picker gets a fixed 260dp height, and its areas are laid out from the size it
        // receives.
        root.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (260 * density)));

        LinearLayout panels = new LinearLayout(context);
        panels.setOrientation(LinearLayout.HORIZONTAL);
        panels.setGravity(Gravity.CENTER_VERTICAL);
        oldPanel = new View(context);
        oldPanel.setBackgroundColor(initialColor);
        newPanel = new View(context);
        newPanel.setBackgroundColor(initialColor);
        // Equal weights split the row into two panels around a fixed gap as wide as the padding.
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, (int) (36 * density), 1.0f);
        plp.topMargin = pad;
        panels.addView(oldPanel, plp);
        View gap = new View(context);
        panels.addView(gap, new LinearLayout.LayoutParams(pad, 1));
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, (int) (36 * density), 1.0f);
        nlp.topMargin = pad;
        panels.addView(newPanel, nlp);
        root.addView(panels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Tapping the old colour takes it back.
        oldPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setColor also loads the old alpha, but getColor drops it again unless the alpha
                // bar is showing.
                picker.setColor(((android.graphics.drawable.ColorDrawable) oldPanel.getBackground()).getColor());
            }
        });

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(picker.getColor());
                }
                dismiss();
            }
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin = pad;
        root.addView(ok, blp);
        setContentView(root);
    }

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    /** Shows or hides the alpha bar; without it the chosen colour is opaque. */
    public void setAlphaSliderVisible(boolean visible) {
        picker.setAlphaVisible(visible);
    }

    /** The drawing and touch part of the dialog. */
    private class PickerView extends View {
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Areas in view pixels, set by layoutRects from the view size; they stay empty until the
         * first size change.
         */
        private final RectF svRect = new RectF();
        private final RectF hueRect = new RectF();
        private final RectF alphaRect = new RectF();
        /**
         * Off by default, so a new dialog gives opaque colours until setAlphaSliderVisible(true).
         */
        private boolean alphaVisible;
        /**
         * Ranges: hue 0 to 360 degrees, sat and val 0 to 1, alpha 0 to 255.
         */
        private float hue;
        private float sat;
        private float val;
        private int alpha = 0xff;
        /** Which part the finger is on: 0 square, 1 hue, 2 alpha, -1 none. */
        private int tracking = -1;
        /**
         * Built on first use and reused afterwards.
         */
        private Shader checker;

        PickerView(Context ctx, int color) {
            super(ctx);
            density = ctx.getResources().getDisplayMetrics().density;
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(2 * density);
            border.setColor(Color.WHITE);
            // Only the values are set: setColorValues does not call colorChanged, which matters
            // because newPanel is still null while the picker is being built.
            setColorValues(color);
        }

        void setAlphaVisible(boolean visible) {
            alphaVisible = visible;
            // Hiding the bar resets alpha to opaque, so showing it again starts at 255 rather than
            // the earlier alpha.
            if (!visible) {
                alpha = 0xff;
            }
            // The areas are recomputed at once because the square and the hue bar shrink to make
            // room for the alpha bar; before layout, with zero size, they stay empty until
            // onSizeChanged.
            layoutRects(getWidth(), getHeight());
            invalidate();
            colorChanged();
        }

        void setColor(int color) {
            setColorValues(color);
            invalidate();
            colorChanged();
        }

        private void setColorValues(int color) {
            float[] hsv = new float[3];
            // E.g. pure red 0xffff0000 loads as hue 0, sat 1, val 1 and alpha 255.
            Color.colorToHSV(color, hsv);
            hue = hsv[0];
            sat = hsv[1];
            val = hsv[2];
            alpha = Color.alpha(color);
        }

        int getColor() {
            // The alpha field counts only while the bar is visible; otherwise the result is
            // opaque.
            return Color.HSVToColor(alphaVisible ? alpha : 0xff, new float[] { hue, sat, val });
        }

        private void colorChanged() {
            newPanel.setBackgroundColor(getColor());
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            layoutRects(w, h);
        }

        private void layoutRects(int w, int h) {
            float barW = 28 * density;
            float gap = 10 * density;
            // With the alpha bar, the square and the hue bar end one bar width plus the gap above
            // the bottom, and the alpha bar takes the full width below them. E.g. at density 1 and
            // 300×260: hue bar x 272 to 300, square x 0 to 262, both y 0 to 222, alpha bar y 232
            // to 260.
            float bottom = alphaVisible ? h - barW - gap : h;
            hueRect.set(w - barW, 0, w, bottom);
            svRect.set(0, 0, w - barW - gap, bottom);
            alphaRect.set(0, h - barW, w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until layout gives the square a positive size.
            if (svRect.width() <= 0 || svRect.height() <= 0) {
                return;
            }
            // Saturation grows to the right, brightness upwards.
            int pure = Color.HSVToColor(new float[] { hue, 1f, 1f });
            // The vertical white-to-black gradient multiplied by the horizontal white-to-hue
            // gradient gives each point the colour of its sat and val: the top-right corner is the
            // pure hue and the bottom row is black.
            Shader valShader = new LinearGradient(svRect.left, svRect.top, svRect.left, svRect.bottom, Color.WHITE,
                    Color.BLACK, Shader.TileMode.CLAMP);
            Shader satShader = new LinearGradient(svRect.left, svRect.top, svRect.right, svRect.top, Color.WHITE,
                    pure, Shader.TileMode.CLAMP);
            paint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
            canvas.drawRect(svRect, paint);
            // The marker is placed from sat and val by the inverse of track case 0, so the drawn
            // circle matches the touched point.
            float sx = svRect.left + sat * svRect.width();
            float sy = svRect.top + (1 - val) * svRect.height();
            canvas.drawCircle(sx, sy, 6 * density, border);

            // Seven stops from 360 down to 0 degrees, so the top of the bar is hue 360 and the
            // bottom hue 0, matching the marker formula: hue 120 puts the marker two thirds of the
            // way down.
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[] { 360f - i * 60f, 1f, 1f });
            }
            paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom, hues, null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(hueRect, paint);
            float hy = hueRect.top + (1 - hue / 360f) * hueRect.height();
            canvas.drawRect(hueRect.left, hy - 2 * density, hueRect.right, hy + 2 * density, border);

            if (alphaVisible) {
                paint.setShader(checker());
                canvas.drawRect(alphaRect, paint);
                // The alpha gradient runs from the colour fully transparent to fully opaque and is
                // drawn over the checker so the transparency shows.
                int c = Color.HSVToColor(new float[] { hue, sat, val });
                paint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top,
                        c & 0x00ffffff, c | 0xff000000, Shader.TileMode.CLAMP));
                canvas.drawRect(alphaRect, paint);
                // The marker sits at alpha/255 of the width; alpha 128 falls just past the middle.
                float ax = alphaRect.left + alpha / 255f * alphaRect.width();
                canvas.drawRect(ax - 2 * density, alphaRect.top, ax + 2 * density, alphaRect.bottom, border);
            }
            // The shader is cleared so the paint carries none into the next frame.
            paint.setShader(null);
        }

        /** Grey and white squares behind the alpha bar. */
        private Shader checker() {
            if (checker == null) {
                // Cells are at least 1 px, so the bitmap is never zero-sized; the 2×2-cell bitmap
                // is grey in two opposite cells and tiles in both directions.
                int s = Math.max(1, (int) (5 * density));
                Bitmap bmp = Bitmap.createBitmap(s * 2, s * 2, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                Paint p = new Paint();
                c.drawColor(Color.WHITE);
                p.setColor(0xffcccccc);
                c.drawRect(0, 0, s, s, p);
                c.drawRect(s, s, 2 * s, 2 * s, p);
                checker = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            return checker;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            float x = ev.getX();
            float y = ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The part under the first touch decides what the whole gesture edits, even
                    // after the finger leaves it; a hidden alpha bar is ignored, and a touch
                    // outside every part returns false so the rest of the gesture goes elsewhere.
                    if (svRect.contains(x, y)) {
                        tracking = 0;
                    } else if (hueRect.contains(x, y)) {
                        tracking = 1;
                    } else if (alphaVisible && alphaRect.contains(x, y)) {
                        tracking = 2;
                    } else {
                        tracking = -1;
                        return false;
                    }
                    // Stops parents from intercepting the drag, so vertical moves on the hue bar
                    // are not taken over by them.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // fall through: the touched point is taken at once
                case MotionEvent.ACTION_MOVE:
                    track(x, y);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The last point is applied before tracking ends, so the value matches where
                    // the finger lifted or the gesture was cancelled.
                    track(x, y);
                    tracking = -1;
                    return true;
            }
            // Other actions, such as a second finger going down, get the default handling.
            return super.onTouchEvent(ev);
        }

        private void track(float x, float y) {
            switch (tracking) {
                case 0:
                    // Positions outside the part clamp to its edges; y grows downwards, so the top
                    // of the square is val 1 and the bottom val 0.
                    sat = clamp((x - svRect.left) / svRect.width());
                    val = 1 - clamp((y - svRect.top) / svRect.height());
                    break;
                case 1:
                    // The top of the bar gives 360 and the bottom 0, matching the drawn gradient.
                    hue = 360f * (1 - clamp((y - hueRect.top) / hueRect.height()));
                    break;
                case 2:
                    // E.g. halfway along the bar gives round(127.5) = 128.
                    alpha = Math.round(255 * clamp((x - alphaRect.left) / alphaRect.width()));
                    break;
                default:
                    // With nothing tracked, no value changes and nothing is repainted.
                    return;
            }
            invalidate();
            colorChanged();
        }

        private float clamp(float f) {
            return f < 0 ? 0 : f > 1 ? 1 : f;
        }
    }
}
