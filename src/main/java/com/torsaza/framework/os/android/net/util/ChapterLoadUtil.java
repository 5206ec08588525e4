package com.torsaza.framework.os.android.net.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsaza.framework.model.file.format.online.OnlineResourceItem;
import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one chapter of a book without a copyright licence (cprs 2) that is counted as
 * downloaded but missing from the offline file, adds it to the book's KOC file through
 * ChapterDownloadUtil (op downloadcprsVolume) and then turns the reader to it.
 */
public class ChapterLoadUtil {

    private final OnlineResourceItem chapter;
    private final BookNetMark mark;
    private final TextDocument txtDoc;
    private final Context mContext;

    public ChapterLoadUtil(OnlineResourceItem chapter, BookNetMark mark, TextDocument txtDoc, Context context) {
        this.chapter = chapter;
        this.mark = mark;
        this.txtDoc = txtDoc;
        this.mContext = context;
    }

    /** Starts the download; the reader opens the next chapter when it is stored. */
    public void startLoad() {
        // If any required piece is missing, this returns silently: nothing is downloaded and no
        // error is shown.
        if (chapter == null || mark == null || txtDoc == null) {
            return;
        }
        // Bound to the main looper, so onFinished may arrive on any thread and the document is
        // still driven from the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        ChapterDownloadUtil util = new ChapterDownloadUtil(mContext);
        util.setCopyRight(true);
        util.setFromReadDownload(true);
        util.setFlowTip(false);
        util.setTipsId(0);
        List<OnlineResourceItem> items = new ArrayList<OnlineResourceItem>();
        items.add(chapter);
        // nbsApi must be set before startLoad; if it is null, this line throws a
        // NullPointerException.
        String userName = ApplicationInfo.nbsApi.getUserName();
        // The book id is the mark's book_identity as decimal text, e.g. 1024 becomes "1024".
        util.setInital(userName, Long.toString(mark.book_identity), mark.book_name, items);
        util.setCompleteListener(new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Moves the reader to its next inner file once the download has finished.
                        txtDoc.openNextInnerFile();
                    }
                });
            }

            @Override
            public void onFailed(NBSError err) {
                // There is no retry here; only the error is shown.
                showErr(mContext, err);
            }
        });
        util.start();
    }
}
