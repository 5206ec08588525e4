/*
 * Two rows of minus, value and plus buttons change the current text font's size and line spacing
 * in steps of 2, and a bottom label hands over to the viewer's full font command. Each step clones
 * the font from the viewer's text theme, changes the copy, then passes it to apply. apply gives
 * the font to the viewer, saves the settings and redraws the values, in that order. With no
 * viewer, settings or text theme, the buttons do nothing and the values stay as they were.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.model.viewer.config.TextFont;
import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Reader panel for the text font: size and line spacing steps, and the full font settings.
 */
public class KReaderSetFont extends KReaderPanel {

    private static final int SIZE_STEP = 2;
    private static final int GAP_STEP = 2;
    /**
     * Upper bound of the line spacing; the lower bound is 0.
     */
    private static final int MAX_ROW_GAP = 40;

    private final AndroidKJViewer viewer;
    private final TextView sizeView;
    private final TextView gapView;

    public KReaderSetFont(Context context, AndroidKJViewer viewer) {
        super(context, VERTICAL, 8);
        this.viewer = viewer;

        LinearLayout sizeRow = row("字号");
        addButton(sizeRow, "A-", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSize(-SIZE_STEP);
            }
        });
        sizeView = value(sizeRow);
        addButton(sizeRow, "A+", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSize(SIZE_STEP);
            }
        });

        LinearLayout gapRow = row("行距");
        addButton(gapRow, "-", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRowGap(-GAP_STEP);
            }
        });
        gapView = value(gapRow);
        addButton(gapRow, "+", new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRowGap(GAP_STEP);
            }
        });

        TextView more = label("更多字体设置");
        more.setGravity(Gravity.CENTER);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel closes at once, without animation, before the font command opens; the
                // command runs only for an open book.
                hide(0);
                if (KReaderSetFont.this.viewer != null && KReaderSetFont.this.viewer.isOpen()) {
                    KReaderSetFont.this.viewer.onCmd_Font();
                }
            }
        });
        addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    }

    private void changeSize(int delta) {
        TextFont cur = curFont();
        if (cur == null) {
            return;
        }
        TextFont f = (TextFont) cur.clone();
        // The new size is set on the clone, not on cur, and reaches the viewer only through
        // changeFont; from a size of 18, A+ asks for 20.
        f.changeFontSize(cur.size + delta);
        apply(f);
    }

    private void changeRowGap(int delta) {
        TextFont cur = curFont();
        if (cur == null) {
            return;
        }
        TextFont f = (TextFont) cur.clone();
        // Clamped to 0..MAX_ROW_GAP: 39 + 2 gives 40, and 1 - 2 gives 0.
        f.rowGap = Math.max(0, Math.min(MAX_ROW_GAP, cur.rowGap + delta));
        apply(f);
    }

    private void apply(TextFont f) {
        // viewer is non-null here, because curFont returned a font only after checking it.
        viewer.changeFont(f);
        saveSetting(viewer);
        refresh();
    }

    private TextFont curFont() {
        if (viewer == null || viewer.setting == null || viewer.setting.txtTheme == null) {
            return null;
        }
        return viewer.setting.txtTheme.font;
    }

    @Override
    protected void refresh() {
        TextFont f = curFont();
        if (f != null) {
            sizeView.setText(Integer.toString(f.size));
            gapView.setText(Integer.toString(f.rowGap));
        }
    }

    /**
     * Each row starts with a 56 dp title and is added to the panel at once, 48 dp high; the caller
     * then appends its controls from left to right.
     */
    private LinearLayout row(String title) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = label(title);
        row.addView(t, new LinearLayout.LayoutParams(dp(56), ViewGroup.LayoutParams.MATCH_PARENT));
        addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        return row;
    }

    /**
     * The value cell and both buttons have width 0 and weight 1, so the three share equally the
     * width left after the title.
     */
    private TextView value(LinearLayout row) {
        TextView v = label("");
        v.setGravity(Gravity.CENTER);
        row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        return v;
    }

    private void addButton(LinearLayout row, String text, OnClickListener l) {
        TextView b = label(text);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(0xff3a3a3a);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(36), 1.0f);
        lp.leftMargin = lp.rightMargin = dp(6);
        row.addView(b, lp);
    }
}
