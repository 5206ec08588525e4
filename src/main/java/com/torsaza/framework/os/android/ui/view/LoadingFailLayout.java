/*
 * Builds a centred vertical column with a grey failure message and a reload button 16 dp below it;
 * the caller hooks its retry code in through setOnReloadClickListener.
 */
package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Page shown when content failed to load, with a button to load it again.
 */
public class LoadingFailLayout extends LinearLayout {

    private final Button reloadButton;

    public LoadingFailLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Makes the layout take touches itself, so taps on empty parts of it do not fall through
        // to views behind it.
        setClickable(true);
        TextView tip = new TextView(context);
        tip.setText("内容加载失败，请检查网络后重试");
        tip.setTextColor(Color.GRAY);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tip.setGravity(Gravity.CENTER);
        addView(tip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        reloadButton = new Button(context);
        reloadButton.setText("重新加载");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (16 * getResources().getDisplayMetrics().density);
        addView(reloadButton, lp);
    }

    /**
     * Only the button gets the listener; taps elsewhere on the layout do nothing.
     */
    public void setOnReloadClickListener(View.OnClickListener l) {
        reloadButton.setOnClickListener(l);
    }
}
