/*
 * Keeps three counters and rebuilds the whole text from them whenever a setter changes one, so the
 * strip always shows the latest values together. It is styled in code as a translucent dark bar
 * with centred white text and 8dp padding.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Strip at the bottom of the reader telling the offline state of an online book: the current
 * chapter, how many chapters the offline file holds and how many follow the current one.
 */
public class BottomTipBar extends TextView {

    /**
     * All counters start at 0 and the text stays empty until the first setter runs.
     */
    private int curChapter;
    private int offlineCount;
    private int aheadCount;

    public BottomTipBar(Context context) {
        super(context);
        setBackgroundColor(0xcc1e1e1e);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    /** @param index 0-based index of the chapter being read */
    public void setCurChapter(int index) {
        curChapter = index;
        update();
    }

    /**
     * @param offline chapters held by the offline file
     * @param ahead chapters right after the current one that can be read offline
     */
    public void setPgChapter(int offline, int ahead) {
        offlineCount = offline;
        aheadCount = ahead;
        update();
    }

    private void update() {
        // The chapter index is shown 1-based: setCurChapter(0) with setPgChapter(5, 3) shows
        // chapter 1, 5 chapters offline and 3 following.
        setText("第" + (curChapter + 1) + "章  已离线" + offlineCount + "章  其后" + aheadCount + "章可离线阅读");
    }
}
