/*
 * The book comes in through the static setBookInfo before the activity starts and is copied into
 * the instance in initContentView. That method titles the page with the book's name and puts a
 * download text button on the right of the caption bar. A click on it works out where to continue
 * from the user's BookNetMark and asks ChargeCenter for the remaining chapters. Without a book the
 * page is a plain WAPActivity page.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.util.ChargeCenter;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

/**
 * Web search for a book without copyright (cprs 2), opened from the end page or the shelf with the
 * search url in IP_WAP_URL and the book given to setBookInfo first. Its "下载" button downloads
 * the chapters of the book after the ones already downloaded (ChargeCenter's download of books
 * without copyright).
 */
public class SearchWapActivity extends WAPActivity {

    /**
     * Shared hand-over slot that is never cleared, so a later start without setBookInfo reuses the
     * last book.
     */
    private static NBSBookInfo sBookInfo;

    private NBSBookInfo bookInfo;

    /**
     * the book the next search page is for.
     */
    public static void setBookInfo(NBSBookInfo info) {
        sBookInfo = info;
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        // Copied once, so a later setBookInfo for another page does not change the book of this
        // one.
        bookInfo = sBookInfo;
        if (bookInfo != null) {
            setTitle(bookInfo.name);
            TextView down = new TextView(this);
            down.setText("下载");
            down.setGravity(Gravity.CENTER);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            down.setPadding(pad, 0, pad, 0);
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadBook();
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER | Gravity.RIGHT;
            setCaptionPanelView(down, lp);
        }
    }

    /**
     * downloads the chapters after the ones already downloaded, as a book without copyright
     * downloads them (op downloadcprsVolume into the book's offline file).
     */
    private void downloadBook() {
        if (!AndroidHardware.networkIsAvailable(this)) {
            ApplicationInfo.youNeedToOpenNet(this);
            return;
        }
        // When the user is not logged in or there is no storage service, the click does nothing.
        if (!ApplicationInfo.logined(this) || StorageService.instance() == null) {
            return;
        }
        long bid;
        try {
            // A non-numeric book id also ends the download silently.
            bid = Long.parseLong(bookInfo.id);
        } catch (NumberFormatException e) {
            return;
        }
        BookNetMark mark = StorageService.instance().getBookNetMark(ApplicationInfo.nbsApi.getUserName(), bid);
        // Continues after the chapters already counted in downCount, or from 0 when there is no
        // mark.
        int start = mark != null ? mark.downCount : 0;
        if (bookInfo.volumeCount > 0 && start >= bookInfo.volumeCount) {
            ToastHelper.show(this, R.string.tips_end_of_chapter, 3000);
            return;
        }
        // With volumeCount 50 and downCount 20 this asks for 30 chapters starting at 20; an
        // unknown volume count (0 or less) asks for 1.
        int count = bookInfo.volumeCount > 0 ? bookInfo.volumeCount - start : 1;
        new ChargeCenter(this).batchWithoutCopyrightChapter(bookInfo, count, start, false, null);
    }
}
