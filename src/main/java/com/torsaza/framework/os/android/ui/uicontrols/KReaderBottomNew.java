/*
 * Builds the reader's bottom bar as two rows: previous chapter, a seek bar over the whole book and
 * next chapter, then six equal-width menu items. Clicks on the items go through ReaderMenuBar to
 * the OnEventListener with their codes. Only the seek bar talks to the viewer itself, and it does
 * nothing with the book until setViewer has been called. Each time the bar opens, show reads the
 * reading position and the day/night mode from the viewer, then slides the bar in.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.AndroidKJViewer;

/**
 * Bottom menu of the reader: previous/next chapter around a progress bar that jumps within the
 * book, and the items that report their command code to the OnEventListener: 14 previous
 * chapter, 13 next chapter, 4 contents, 11 day/night, 15 font, 16 theme, 20 page turning,
 * 17 more settings.
 */
public class KReaderBottomNew extends ReaderMenuBar {

    /** Steps of the progress bar; the bar's value / STEPS is the reading position. */
    private static final int STEPS = 10000;

    private final LinearLayout chapterRow;
    private final SeekBar progress;
    private AndroidKJViewer viewer;

    public KReaderBottomNew(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(0, dp(6), 0, dp(6));

        chapterRow = new LinearLayout(context);
        chapterRow.setOrientation(HORIZONTAL);
        chapterRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(chapterRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        // Unweighted items take the width of their text; the seek bar between them takes the rest
        // of the row through its weight of 1.
        addItem(chapterRow, 14, "上一章", false);
        progress = new SeekBar(context);
        progress.setMax(STEPS);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release jumps, so dragging does not move through the book at every
                // step; releasing at 2500 jumps to 0.25 of the book. Nothing happens when no book
                // is open.
                if (viewer != null && viewer.isOpen()) {
                    viewer.jumpToPercentage(seekBar.getProgress() / (float) STEPS);
                }
            }
        });
        chapterRow.addView(progress, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        addItem(chapterRow, 13, "下一章", false);

        LinearLayout menuRow = new LinearLayout(context);
        menuRow.setOrientation(HORIZONTAL);
        addView(menuRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // Weighted items share the row equally; an item hidden with GONE gives its share to the
        // others.
        addItem(menuRow, 4, "目录", true);
        addItem(menuRow, 11, "夜间", true);
        addItem(menuRow, 15, "字体", true);
        addItem(menuRow, 16, "主题", true);
        addItem(menuRow, 20, "翻页", true);
        addItem(menuRow, 17, "设置", true);
    }

    public void setViewer(AndroidKJViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Adapts the items to the book: 1 and 5 online books, 2 local text, 3 CHM/EPUB/HTML,
     * 4 pictures (no chapters, fonts, themes or page-turn modes).
     */
    public void setShowBookType(int type) {
        // Example: type 3 keeps chapters, fonts and themes but hides page turning; type 4 hides
        // all of these; types 1, 2 and 5 show everything.
        boolean pictures = type == 4;
        setItemVisible(14, !pictures);
        setItemVisible(13, !pictures);
        setItemVisible(15, !pictures);
        setItemVisible(16, !pictures);
        setItemVisible(20, type == 1 || type == 2 || type == 5);
    }

    /** Labels the day/night item with the mode it switches to. */
    public void setnightModel(boolean isDaytime) {
        TextView v = items.get(11);
        if (v != null) {
            // isDaytime true makes the item offer night mode; false makes it offer day mode.
            v.setText(isDaytime ? "夜间" : "日间");
        }
    }

    public void show() {
        // Calling show while the bar is visible does nothing, so the progress is not reread and
        // the slide does not replay.
        if (getVisibility() != VISIBLE) {
            updateProgress();
            if (viewer != null) {
                setnightModel(viewer.readingIsDaytimeMode());
            }
            setVisibility(VISIBLE);
            // Slides up from one bar height below its place to its place.
            slide(1, 0);
        }
    }

    public void hide() {
        if (getVisibility() == VISIBLE) {
            // The slide down starts before the bar goes GONE; hide on a hidden bar does nothing.
            slide(0, 1);
            setVisibility(GONE);
        }
    }

    private void updateProgress() {
        if (viewer != null && viewer.isOpen() && viewer.doc != null) {
            float per = viewer.doc.getPercent();
            // The value is clamped to 0..STEPS, so a percent outside 0..1 still gives a valid
            // position: 0.4567 gives 4567 and 1.2 gives 10000.
            progress.setProgress(Math.max(0, Math.min(STEPS, Math.round(per * STEPS))));
            progress.setEnabled(true);
        } else {
            // With no open document the bar rests at 0 and cannot be dragged.
            progress.setProgress(0);
            progress.setEnabled(false);
        }
    }

    private void setItemVisible(int code, boolean visible) {
        setChildVisibility(code, visible ? VISIBLE : GONE);
    }

    private void addItem(LinearLayout row, int code, String text, boolean weighted) {
        // Text is 14 sp with 10 dp of padding on each side; makeItem also registers the item under
        // its code, which is how setItemVisible and setnightModel find it.
        TextView tv = makeItem(code, text, 14, 10);
        LinearLayout.LayoutParams lp = weighted
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        row.addView(tv, lp);
    }
}
