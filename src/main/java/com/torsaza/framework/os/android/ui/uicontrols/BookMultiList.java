/*
 * Wraps one BookList that fills the frame. The list starts hidden and appears only through
 * showBookList, so callers fill it with initDataModel and then show it. Click and context-menu
 * listeners are passed on to the list's inner views. setResult and onDestroy are hooks whose base
 * versions report a cancelled result and do nothing.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * Page that shows a BookList filled from a ListDataModel. Pages built on it (chapter lists, file
 * lists) override setResult to hand their choice back and onDestroy to release what they hold.
 */
public class BookMultiList extends FrameLayout {

    private BookList bookList;

    public BookMultiList(Context context) {
        this(context, null);
    }

    public BookMultiList(Context context, AttributeSet attrs) {
        super(context, attrs);
        bookList = new BookList(context);
        // Hidden at first, so the page shows nothing until the caller asks for the list.
        bookList.setVisibility(View.GONE);
        addView(bookList, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BookList getBookList() {
        return bookList;
    }

    /** Makes the list visible. */
    public void showBookList() {
        bookList.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the model in the given BookList row style.
     *
     * @param columns number of list columns; the list has one, so only 1 is meaningful
     */
    public void initDataModel(ListDataModel model, int style, int columns) {
        // The model has to be set before fill builds the rows in the given style.
        bookList.initDataModel(model);
        bookList.fill(style);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        bookList.getListView().setOnItemClickListener(listener);
    }

    /** The context menu is built for the rows of the list. */
    @Override
    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener l) {
        // The rows live in the refreshable view inside the list view, so the listener goes there;
        // this frame itself gets no menu listener.
        bookList.getListView().getRefreshableView().setOnCreateContextMenuListener(l);
    }

    public void setSelectionItem(int pos) {
        bookList.setSelectionItem(pos);
    }

    /**
     * Puts the page's result into the bundle.
     *
     * @return the activity result code; RESULT_CANCELED when nothing was chosen
     */
    public int setResult(Bundle backBundle) {
        // The base page chooses nothing: it leaves the bundle untouched and reports a cancel.
        return Activity.RESULT_CANCELED;
    }

    /** Called when the page is closed. */
    public void onDestroy() {
    }
}
