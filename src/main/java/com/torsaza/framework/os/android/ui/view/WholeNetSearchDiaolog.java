package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.ui.activity.SearchWapActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Offers to search the whole web for a book the store cannot supply; the search page opens with
 * the book, so it can be downloaded from there.
 */
public class WholeNetSearchDiaolog extends Dialog {

    private static final String SEARCH_URL = "http://m.baidu.com/s?word=";

    private final TextView messageView;
    private NBSBookInfo book;

    public WholeNetSearchDiaolog(final Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        DialogViews.title(panel, "全网搜索");
        messageView = DialogViews.text(panel, "", 15, Color.DKGRAY);
        DialogViews.buttons(panel, "搜索", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                search(context);
            }
        }, "取消", DialogViews.dismisser(this));
    }

    public void setBookInfo(NBSBookInfo book) {
        this.book = book;
        messageView.setText(book != null ? "在全网搜索《" + book.name + "》？" : "");
    }

    private void search(Context context) {
        if (book == null || book.name == null) {
            return;
        }
        String word;
        try {
            word = URLEncoder.encode(book.name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            word = book.name;
        }
        String url = SEARCH_URL + word + "&bid=" + book.id;
        SearchWapActivity.setBookInfo(book);
        Intent intent = new Intent(context, SearchWapActivity.class);
        intent.putExtra("IP_WAP_URL", url);
        context.startActivity(intent);
    }
}
