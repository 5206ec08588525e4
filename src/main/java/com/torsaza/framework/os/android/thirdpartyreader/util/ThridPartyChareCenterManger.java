/*
 * Decides which third-party platform serves a licensed book and starts loading its chapter list
 * there. This covers books opened from the store, from the shelf, or just added to the shelf.
 * chooseChannel turns the book into a PhoneFlag: a null flag ends with a null result, a definite
 * flag is used at once, and CHOOSE opens the SelectReaderAccess dialog, whose answer feeds the
 * same load path. Each chosen reader is first recorded as the reader flag that
 * ThridBookInfoManager also reads, and saved for the user and book in StorageService; only then
 * does loading start.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

import android.content.Context;

import com.torsaza.framework.model.viewer.BookNetMark;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.view.SelectReaderAccess;

/**
 * Picks the third-party reader (1 Wo, 2 He) for a book whose text is licensed from one (cprs 3)
 * and loads the book's chapter list there: from the operator's SIM and the book's platform ids,
 * or by asking the user when both platforms have it and the operator is unknown. The choice is
 * kept as the reader flag and on the book's shelf record.
 */
public final class ThridPartyChareCenterManger {

    /** Chapters of the first chapter-list page loaded from He. */
    private static final String HE_PAGE_SIZE = "40";

    /**
     * Created lazily under the class lock. No per-call state is kept between requests.
     */
    private static ThridPartyChareCenterManger instance;

    private ThridPartyChareCenterManger() {
    }

    public static synchronized ThridPartyChareCenterManger getInstance() {
        if (instance == null) {
            instance = new ThridPartyChareCenterManger();
        }
        return instance;
    }

    /** Reader picked for the book, or 0 when the user must choose (or none fits). */
    private int readerOf(NBSBookInfo bookInfo, Context ctx) {
        // The SIM operator flag is loaded lazily: -1 means not read yet, and it is read once a
        // context is available, before chooseChannel runs.
        if (ThridPartyStaticManger.getSmsFlag() == -1 && ctx != null) {
            ThridPartyStaticManger.getSmsFlag(ctx.getApplicationContext());
        }
        // WOREADER maps to 1, HEREADER to 2, and CHOOSE or null to 0.
        PhoneFlag flag = ThridPartyStaticManger.chooseChannel(bookInfo);
        if (flag == PhoneFlag.WOREADER) {
            return 1;
        }
        if (flag == PhoneFlag.HEREADER) {
            return 2;
        }
        return 0;
    }

    /**
     * Picks the reader for a book opened from the store and loads its chapter list; callback gets
     * a non-null result when the book can be read, null when not.
     */
    public void selectThirdPartyReader(final NBSBookInfo bookInfo, final WaitDialog dialog, final Context ctx,
            final NBSApiCallback callback) {
        // A null flag ends the request with a null result before any dialog is shown. The reader
        // itself is decided afterwards by readerOf.
        PhoneFlag flag = ThridPartyStaticManger.chooseChannel(bookInfo);
        if (flag == null) {
            callback.onFinished(null);
            return;
        }
        int reader = readerOf(bookInfo, ctx);
        if (reader != 0) {
            loadForStore(bookInfo, reader, dialog, callback);
            return;
        }
        // When the user must choose, loading waits for the dialog's answer.
        ask(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                // The dialog's result is unboxed as the reader number passed to loadForStore.
                loadForStore(bookInfo, (Integer) result, dialog, callback);
            }
        });
    }

    private void loadForStore(NBSBookInfo bookInfo, int reader, WaitDialog dialog, NBSApiCallback callback) {
        // The choice is recorded before the wait dialog is shown, so the reader flag is already
        // set when any request is sent.
        remember(bookInfo, reader);
        if (dialog != null) {
            dialog.show();
        }
        // Reader 1 loads Wo's book detail. Any other value loads the first He page of HE_PAGE_SIZE
        // chapters in ascending order.
        if (reader == 1) {
            ChareCenterWoReaderManger.getInstance().getWoBookDetail(bookInfo, false, callback);
        } else {
            ChareCenterHeReaderManger.getInstance().getHeReaderBookList(bookInfo, "asc", "1", HE_PAGE_SIZE, true,
                    false, callback, null);
        }
    }

    /**
     * Picks the reader for a book opened from the shelf and loads its chapter list; callback gets
     * the shelf record (with the chapter count) or null.
     */
    public void selectThirdPartyReaderShelf(final WaitDialog dialog, final Context ctx, final NBSBookInfo bookInfo,
            final BookNetMark mark, final NBSApiCallback callback) {
        PhoneFlag flag = ThridPartyStaticManger.chooseChannel(bookInfo);
        if (flag == null) {
            callback.onFinished(null);
            return;
        }
        int reader = readerOf(bookInfo, ctx);
        if (reader != 0) {
            loadForShelf(bookInfo, mark, reader, dialog, callback);
            return;
        }
        ask(ctx, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                loadForShelf(bookInfo, mark, (Integer) result, dialog, callback);
            }
        });
    }

    private void loadForShelf(NBSBookInfo bookInfo, BookNetMark mark, int reader, WaitDialog dialog,
            NBSApiCallback callback) {
        remember(bookInfo, reader);
        // The shelf record keeps the reader too, so it travels with the mark handed to the
        // platform manager.
        if (mark != null) {
            mark.readeraccess = reader;
        }
        if (dialog != null) {
            dialog.show();
        }
        // Shelf books pass the mark, not the book info, to the platform manager that loads the
        // chapter list.
        if (reader == 1) {
            ChareCenterWoReaderManger.getInstance().shelfReaderBookList(mark, callback);
        } else {
            ChareCenterHeReaderManger.getInstance().clickShelftOpenReader(mark, callback);
        }
    }

    /**
     * For a book just put on the shelf: loads its chapter list and stores its first chapter, from
     * the reader that fits without asking (nothing when the user would have to choose).
     */
    public void cacheThirdPartyFristCharge(NBSBookInfo bookInfo) {
        // Books with no channel are ignored, and nothing is reported since this path has no
        // callback.
        if (bookInfo == null || ThridPartyStaticManger.chooseChannel(bookInfo) == null) {
            return;
        }
        // Reader 0, where a user would have to choose, starts nothing, and no dialog is shown.
        // Unlike the other paths, the choice is not recorded as the reader flag here.
        int reader = readerOf(bookInfo, ApplicationInfo.appContext);
        if (reader == 1) {
            ChareCenterWoReaderManger.getInstance().getWoBookDetail(bookInfo, true, null);
        } else if (reader == 2) {
            ChareCenterHeReaderManger.getInstance().getHeReaderBookList(bookInfo, "asc", "1", HE_PAGE_SIZE, true,
                    true, null, null);
        }
    }

    private void ask(Context ctx, NBSApiCallback chosen) {
        // The chosen callback receives the user's pick from the dialog.
        SelectReaderAccess dlg = new SelectReaderAccess(ctx);
        dlg.setCallBack(chosen);
        dlg.show();
    }

    private void remember(NBSBookInfo bookInfo, int reader) {
        // The flag is set even when storage is unavailable; only the per-book record is skipped
        // then.
        ThridPartyStaticManger.setReaderFlag(reader);
        if (ApplicationInfo.nbsApi == null || StorageService.instance() == null) {
            return;
        }
        try {
            // bookInfo.id must be numeric. A non-numeric id prints the exception and leaves the
            // stored record unchanged.
            StorageService.instance().setReaderAccess(ApplicationInfo.nbsApi.getUserName(),
                    Long.parseLong(bookInfo.id), reader);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
