/*
 * Builds a toast around its own white, centred text view on a rounded, translucent dark background
 * and returns it without showing it; the caller calls show(). Any duration value is reduced to one
 * of the two lengths Toast accepts.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast with its own text view (id android.R.id.message), so callers can restyle the message
 * through getView(). The duration may be LENGTH_SHORT/LENGTH_LONG or milliseconds.
 */
public class Toast2 {

    public static Toast makeText(Context ctx, int resId, int duration) {
        // Resolves the string resource and delegates.
        return makeText(ctx, ctx.getString(resId), duration);
    }

    public static Toast makeText(Context ctx, CharSequence text, int duration) {
        Toast toast = new Toast(ctx);
        TextView tv = new TextView(ctx);
        tv.setId(android.R.id.message);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.CENTER);
        float density = ctx.getResources().getDisplayMetrics().density;
        // Padding is 16 dp by 10 dp, truncated to whole pixels.
        int padH = (int) (16 * density);
        int padV = (int) (10 * density);
        tv.setPadding(padH, padV, padH, padV);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xcc333333);
        bg.setCornerRadius(8 * density);
        tv.setBackground(bg);
        toast.setView(tv);
        // LENGTH_LONG, or any value of 2000 and above, gives a long toast; LENGTH_SHORT or 1500
        // gives a short one.
        toast.setDuration(duration == Toast.LENGTH_LONG || duration >= 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        return toast;
    }
}
