/*
 * Opens a book by id in two network steps that share one WaitDialog. First getBookDetails loads
 * the book, then getBookVolumeList loads the page of 30 chapters that holds the wanted chapter.
 * The chosen chapter becomes the book's only volume, and the book goes to the ChargeCenter given
 * through setTool or to a new one. coid and rwy from setChannl are read when the details arrive
 * and, if not null, replace the book's own values. Every path, success or failure, hides the
 * dialog.
 */
package com.torsaza.framework.os.android.net.util;

import android.content.Context;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;

/**
 * Opens a book that was pushed or recommended by id (from a notification, an intent or the
 * store's "read now"): loads the book's details and the page of its chapter list holding the
 * wanted chapter, then reads it through ChargeCenter like a book opened in the store.
 */
public class FenTuiBookUtil {

    /** Chapters per page of the chapter list request. */
    private static final int PAGE_SIZE = 30;

    private final Context mContext;
    private ChargeCenter tool;
    private String cv;
    private String coid;
    private String rwy;

    public FenTuiBookUtil(Context context) {
        mContext = context;
    }

    /** The ChargeCenter that opens the book; one is made when none is set. */
    public void setTool(ChargeCenter tool) {
        this.tool = tool;
    }

    /** Channel values (cv, coid, rwy) the book was recommended through. */
    public void setChannl(String cv, String coid, String rwy) {
        this.cv = cv;
        this.coid = coid;
        this.rwy = rwy;
    }

    /** Opens book bid at its first chapter. */
    public void openFentuiBook(String bid) {
        // Passes the stored cv as the channel, so setChannl must be called first for it to count.
        // oid 0 is the first chapter.
        openBook(bid, cv, 0);
    }

    /** Opens book bid at 0-based chapter oid, recommended through channel cv. */
    public void openBook(final String bid, final String channel, final int oid) {
        // Without an id or an API instance nothing happens, and no dialog is created.
        if (bid == null || ApplicationInfo.nbsApi == null) {
            return;
        }
        // The back key may close this dialog. The same dialog is passed to both requests as their
        // feedback UI.
        final WaitDialog wait = new WaitDialog(mContext, true);
        wait.setMessage(R.string.please_wait);
        ApplicationInfo.nbsApi.getBookDetails(mContext, bid, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (!(result instanceof NBSBookInfo)) {
                    wait.hide();
                    return;
                }
                NBSBookInfo info = (NBSBookInfo) result;
                // A non-null channel value replaces the one in the book details; null keeps the
                // server's value.
                if (channel != null) {
                    info.cv = channel;
                }
                if (coid != null) {
                    info.coid = coid;
                }
                if (rwy != null) {
                    info.rwy = rwy;
                }
                // A negative chapter index is clamped to 0, the first chapter.
                loadChapterAndOpen(info, Math.max(oid, 0), wait);
            }

            @Override
            public void onFailed(NBSError err) {
                wait.hide();
                showErr(mContext, err);
            }
        }, wait);
    }

    private void loadChapterAndOpen(final NBSBookInfo info, final int oid, final WaitDialog wait) {
        // 1-based page that holds chapter oid, e.g. oid 65 gives 65 / 30 + 1 = page 3, which
        // covers chapters 60 to 89.
        String page = Integer.toString(oid / PAGE_SIZE + 1);
        ApplicationInfo.nbsApi.getBookVolumeList(mContext, info.id, null, page, Integer.toString(PAGE_SIZE), null,
                null, "true", new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        // The dialog is hidden first, so every outcome below, including the error
                        // toast, runs without it.
                        wait.hide();
                        NBSBookVolume chosen = null;
                        if (result instanceof NBSBookVolumeSet) {
                            NBSBookVolumeSet set = (NBSBookVolumeSet) result;
                            for (int i = 0; i < set.size(); i++) {
                                NBSBookVolume v = set.get(i);
                                // Matches on the volume's own index, not on its position in the
                                // page.
                                if (v != null && v.index == oid) {
                                    chosen = v;
                                    break;
                                }
                            }
                            // Falls back to the page's first entry when no index matches. An empty
                            // page leaves chosen null.
                            if (chosen == null && set.size() > 0) {
                                chosen = set.get(0);
                            }
                        }
                        // The book keeps only this single volume, which replaces any list the
                        // details carried.
                        if (chosen != null) {
                            NBSBookVolumeSet vols = new NBSBookVolumeSet();
                            vols.add(chosen);
                            info.vols = vols;
                        }
                        // If nothing was chosen, a volume list already in the details is used as
                        // it is. Only with no volumes at all does this stop with the JSON error
                        // toast.
                        if (info.vols == null || info.vols.size() == 0) {
                            Toast.makeText(mContext, R.string.json_error_txt, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A ChargeCenter set through setTool is reused; otherwise a new one is
                        // made for this call.
                        ChargeCenter center = tool != null ? tool : new ChargeCenter(mContext);
                        center.OnlineRead(info);
                    }

                    @Override
                    public void onFailed(NBSError err) {
                        wait.hide();
                        showErr(mContext, err);
                    }
                }, wait);
    }
}
