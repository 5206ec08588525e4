/*
 * Starts TorsaZaApp for a result with a VIEW intent that carries the book path. Before that, it
 * stores the book id in a static field of ApplicationInfo.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Intent;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.ui.main.TorsaZaApp;

/**
 * Opens the reader (TorsaZaApp) on a book.
 */
public class TorsaZaLauncher {

    /**
     * @param act         the caller, which gets the reader's result
     * @param path        the book path or url, handed to the reader in the extra named Intent.ACTION_VIEW
     * @param bookId      the online book id, or -1 for a local book
     * @param requestCode request code of the result
     */
    public static void launch(Activity act, String path, long bookId, int requestCode) {
        // The id travels through shared static state rather than the intent, so it must be set
        // before startActivityForResult.
        ApplicationInfo.readBookId = bookId;
        Intent intent = new Intent(act, TorsaZaApp.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.ACTION_VIEW, path);
        act.startActivityForResult(intent, requestCode);
    }
}
