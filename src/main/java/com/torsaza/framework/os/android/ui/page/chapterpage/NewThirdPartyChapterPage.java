/*
 * Replaces the NewChapterPage content with a ThridReaderChapterPage that fills the whole page; it
 * is created in the initUI override that the parent constructor runs. Calls from the host are
 * forwarded to that inner page. setInputParam also keeps the book id, name, selected index and
 * count in the parent's fields, and setOnChapeterListener registers the listener on both pages.
 * The inner page exists before any forwarding call can happen, because it is made during
 * construction.
 */
package com.torsaza.framework.os.android.ui.page.chapterpage;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Chapter list of a book read through a third-party platform (cprs 3, Wo or He reader), in the
 * place of a NewChapterPage. The list, its paging and the platforms' purchase and login flows are
 * those of ThridReaderChapterPage, which this page shows and hands every call to.
 */
public class NewThirdPartyChapterPage extends NewChapterPage {

    /**
     * This field must keep no initializer: field initializers run after the super constructor, so
     * one here would overwrite the page that initUI made during that constructor.
     */
    private ThridReaderChapterPage thirdPage;

    public NewThirdPartyChapterPage(Context context) {
        super(context);
    }

    public NewThirdPartyChapterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * called from the NewChapterPage constructor: shows the third-party list instead of the
     * licensed chapter list.
     */
    @Override
    protected void initUI() {
        setOrientation(LinearLayout.VERTICAL);
        thirdPage = new ThridReaderChapterPage(getContext());
        addView(thirdPage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * the platform ids of the book; must come before setInputParam, which loads the list.
     */
    public void setInputWOParam(int cprs, String woid, String cwoid, String cwochid, String heid) {
        thirdPage.setInputWOParam(cprs, woid, cwoid, cwochid, heid);
    }

    @Override
    public void setInputParam(String bid, int oid, int count, String bookName) {
        bookId = bid;
        this.bookName = bookName;
        curSelIndex = oid;
        mCount = count;
        // The inner page takes a fifth argument, and this page always passes null for it.
        thirdPage.setInputParam(bid, oid, count, null, bookName);
    }

    @Override
    public void setOnChapeterListener(OnChapterListener listener) {
        super.setOnChapeterListener(listener);
        thirdPage.setOnChapeterListener(listener);
    }

    @Override
    public int setResult(Bundle backBundle) {
        return thirdPage.setResult(backBundle);
    }

    /**
     * returns the chapter waiting for a finished purchase or login and closes the page.
     */
    public void OnFinshAll() {
        thirdPage.OnFinshAll();
    }

    public void HideDialog() {
        thirdPage.HideDialog();
    }

    public void onDestroy() {
        thirdPage.onDestroy();
    }
}
