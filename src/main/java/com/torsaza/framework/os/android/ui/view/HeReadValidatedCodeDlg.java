/*
 * Builds a dialog with the book name, the price, a code entry field and the code picture. show
 * fills them from a HeWholeBuyContent and loads the picture, and a tap on the picture loads it
 * again. Confirming checks that a code was typed, closes the dialog, adds the code to the
 * content's submit address, and hands it with the callback to HeRequest.order.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaza.framework.os.android.model.data.HeWholeBuyContent;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.uicontrols.WebImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Whole-book offer of the He reading platform, confirmed with the verification code in the
 * picture. The code is sent as the "code" parameter of the submit address; then the callback is
 * told (with null) so the caller fetches the chapter again.
 */
public class HeReadValidatedCodeDlg extends Dialog {

    private final TextView bookView;
    private final TextView priceView;
    private final WebImageView codeImage;
    private final EditText codeEdit;
    /**
     * Set by show, and read by both the picture loader and submit.
     */
    private HeWholeBuyContent content;
    private NBSApiCallback callback;

    public HeReadValidatedCodeDlg(final Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        DialogViews.title(panel, "全本订购");
        bookView = DialogViews.text(panel, "", 15, Color.DKGRAY);
        priceView = DialogViews.text(panel, "", 15, DialogViews.ACCENT);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        codeEdit = new EditText(context);
        codeEdit.setHint("请输入验证码");
        codeEdit.setSingleLine(true);
        codeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        row.addView(codeEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        codeImage = new WebImageView(context);
        codeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the picture from the same address the content gives.
                loadCodeImage();
            }
        });
        row.addView(codeImage, new LinearLayout.LayoutParams(DialogViews.dp(context, 100), DialogViews.dp(context, 40)));
        panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        DialogViews.buttons(panel, "确认订购", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(context);
            }
        }, "取消", DialogViews.dismisser(this));
    }

    public void show(HeWholeBuyContent content, NBSApiCallback callback) {
        this.content = content;
        this.callback = callback;
        bookView.setText(content != null && content.getBookName() != null ? "《" + content.getBookName() + "》" : "");
        priceView.setText(content != null && content.getPrice() != null ? "价格：" + content.getPrice() : "");
        // Loaded on every show, so the picture belongs to the content passed this time.
        loadCodeImage();
        show();
    }

    private void loadCodeImage() {
        // With no address nothing is loaded.
        if (content != null && content.getVerifyCodeUrl() != null && content.getVerifyCodeUrl().length() > 0) {
            codeImage.setHeVerifyCodeImageUrl(content.getVerifyCodeUrl(), 0);
        }
    }

    private void submit(Context context) {
        String code = codeEdit.getText().toString().trim();
        // After trim, spaces alone count as empty. The dialog then stays open and shows a hint.
        if (code.length() == 0) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Closed only once a code is present. It does not reopen if the order fails.
        dismiss();
        String url = content != null ? content.getSubmitUrl() : null;
        if (url != null && url.length() > 0) {
            try {
                url += (url.indexOf('?') >= 0 ? "&" : "?") + "code=" + URLEncoder.encode(code, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this branch is not reached in practice.
                // It appends the code unencoded.
                url += (url.indexOf('?') >= 0 ? "&" : "?") + "code=" + code;
            }
        }
        // A missing submit address reaches order as null and is reported to the user as a failed
        // order.
        HeRequest.order(context, url, callback);
    }
}
