/*
 * Has one method that takes no arguments, so the chosen entry is not passed through it.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

/**
 * Told by a chapter or bookmark page that the user has chosen an entry, so the host can return it.
 */
public interface OnChapterListener {

    void onFinish();
}
