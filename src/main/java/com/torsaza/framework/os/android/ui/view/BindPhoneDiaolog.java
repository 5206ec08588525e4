/*
 * Builds a two-button prompt from the shared DialogViews helpers, asking the user to bind a phone
 * number. The first button closes the dialog and starts UserInfoEditActivity. The second button
 * only closes it.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.torsaza.framework.os.android.ui.activity.UserInfoEditActivity;

/**
 * Asks the user to bind a phone number to the account; the bind button opens the account page.
 */
public class BindPhoneDiaolog extends Dialog {

    public BindPhoneDiaolog(final Context context) {
        super(context);
        LinearLayout panel = DialogViews.panel(this);
        DialogViews.title(panel, "绑定手机");
        DialogViews.text(panel, "为保障您的账户和余额安全，请绑定手机号码。", 15, Color.DKGRAY);
        DialogViews.buttons(panel, "去绑定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the activity starts, so the prompt is not still showing when
                // the user comes back from the account page.
                dismiss();
                context.startActivity(new Intent(context, UserInfoEditActivity.class));
            }
        }, "以后再说", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
