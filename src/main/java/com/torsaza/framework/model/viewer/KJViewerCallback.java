/*
 * Handles the online chapter loader's callbacks on the reader's UI thread. waitting shows at most
 * one wait dialog. Each outcome (updateView, needPay, dataLoadFailed) first hides that dialog,
 * then opens the loaded file in the frame, shows the chapter purchase dialog, or fires the
 * viewer's open-failed event. Every step looks the reader activity up again and does nothing once
 * it is gone or finishing. The only state is the wait dialog, which is read and written only
 * inside the posted Runnables; needPay and dataLoadFailed read the chapter from the shared
 * BookInfoManager.filePath.
 */
package com.torsaza.framework.model.viewer;

import android.app.Activity;

import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.file.format.online.BookInfoManager;
import com.torsaza.framework.model.file.format.online.IViewerCallback;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSChapterBatchPayInfo;
import com.torsaza.framework.os.android.net.charge.SubscribeChapterInfo;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.AndroidKJFileViewFrame;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;
import com.torsaza.framework.os.android.util.DialogUtils;

/**
 * The reader's side of loading an online (KOT) chapter: registered with the book data manager
 * when the chapter is not there yet, it shows a wait sign while loading, opens the chapter in the
 * reader once it has arrived, offers the purchase dialog when the chapter must be paid for, and
 * reports a failed load as a failed open.
 */
public class KJViewerCallback implements IViewerCallback {
    private WaitDialog waitDialog;

    /**
     * Returns null unless the current activity is the TorsaZaApp and is not finishing, so
     * callbacks that arrive after the reader has closed do nothing.
     */
    private static TorsaZaApp getReader() {
        Activity act = ApplicationInfo.torsazaApp;
        return act instanceof TorsaZaApp && !act.isFinishing() ? (TorsaZaApp) act : null;
    }

    /**
     * All UI work goes through here, because WaitDialog and the frame are UI objects. With no live
     * reader, the Runnable is dropped rather than queued.
     */
    private void runOnReader(final Runnable r) {
        TorsaZaApp app = getReader();
        if (app != null) {
            app.runOnUiThread(r);
        }
    }

    /** The wait sign shown while the chapter loads, or null. */
    public WaitDialog getWaitDialog() {
        return waitDialog;
    }

    /**
     * Every outcome calls this first, so the sign from waitting is gone before the chapter, the
     * pay dialog or the failure appears. Clearing the field lets a later waitting show a new one.
     */
    private void hideWait() {
        if (waitDialog != null) {
            waitDialog.hide();
            waitDialog = null;
        }
    }

    public void waitting() {
        runOnReader(new Runnable() {
            public void run() {
                TorsaZaApp app = getReader();
                // The null check stops repeated waitting calls from stacking dialogs. getReader is
                // asked again because the activity may have finished between posting and running.
                if (app != null && waitDialog == null) {
                    waitDialog = new WaitDialog(app, true);
                    waitDialog.show();
                }
            }
        });
    }

    public void updateView(final String filePath) {
        runOnReader(new Runnable() {
            public void run() {
                hideWait();
                TorsaZaApp app = getReader();
                AndroidKJFileViewFrame frame = app != null ? app.getFrame() : null;
                if (frame != null && filePath != null) {
                    frame.updateView(filePath);
                }
            }
        });
    }

    public void needPay(final NBSBookInfo bookInfo, final NBSChapterBatchPayInfo payInfo) {
        runOnReader(new Runnable() {
            public void run() {
                hideWait();
                TorsaZaApp app = getReader();
                if (app == null || bookInfo == null || payInfo == null) {
                    return;
                }
                // The chapter index comes from the book path, and vol is looked up only when that
                // index lies inside bookInfo.vols. Otherwise the volume id and name are passed as
                // null.
                int index = chapterIndex();
                NBSBookVolume vol = bookInfo.vols != null && index >= 0 && index < bookInfo.vols.size()
                        ? bookInfo.vols.get(index) : null;
                SubscribeChapterInfo info = new SubscribeChapterInfo(index, bookInfo.id, bookInfo.name,
                        vol != null ? vol.id : null, vol != null ? vol.name : null);
                // The maximum is the size of the loaded volume list, or bookInfo.volumeCount when
                // no list is present.
                info.setMaxCount(bookInfo.vols != null ? bookInfo.vols.size() : bookInfo.volumeCount);
                DialogUtils.showChapterDownDialog(app, payInfo, info, null);
            }
        });
    }

    public void dataLoadFailed(NBSBookInfo bookInfo, int state) {
        runOnReader(new Runnable() {
            public void run() {
                hideWait();
                TorsaZaApp app = getReader();
                AndroidKJFileViewFrame frame = app != null ? app.getFrame() : null;
                KJViewer viewer = frame != null ? frame.getKJViewer() : null;
                if (viewer != null) {
                    // The failed path reported is the one BookInfoManager.filePath holds now.
                    viewer.fireOpenFileFailedEvent(new KJViewerOpenFileFailedEventArgs(BookInfoManager.filePath, viewer));
                }
            }
        });
    }

    /** Order of the chapter being loaded (the inner part of the book path), 0 when unknown. */
    private static int chapterIndex() {
        KJFileUrl url = KJFileUrl.parse(BookInfoManager.filePath);
        if (url != null && url.isCompositeFile()) {
            try {
                // An inner part of " 12 " gives 12. A non-numeric inner part, or a path that is
                // not composite, gives 0, the same as the first chapter.
                return Integer.parseInt(url.innerFilePath.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
