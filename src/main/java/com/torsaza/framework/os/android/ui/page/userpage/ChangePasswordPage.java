/*
 * A page that changes the current account's password; its layout is inflated and added into this
 * XBasePage. A show-password checkbox, checked at start, switches between plain single-line entry
 * with the confirmation field hidden and masked entry with the confirmation visible. The change
 * button validates the fields, then calls nbsApi.changePassword, first loading user info when no
 * user name is known. The forgot-password link requests a reset for the current user name. Results
 * are shown as toasts, and a successful change finishes the ManangerPage.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

public class ChangePasswordPage extends XBasePage implements View.OnClickListener{
    /**
     * Used for inflation, toasts, wait dialogs and API calls. doChange casts it to Activity for
     * one toast.
     */
    private Context mContext;

    public ChangePasswordPage(Context context, XBasePage parent) {
        super(context, parent);
        this.mContext = context;
        // Both constructors build the whole page immediately through InitalPage.
        InitalPage();
    }

    public ChangePasswordPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        InitalPage();
    }

    @Override
    public void InitalPage() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without a root, so the layout's own root params are not applied; explicit
        // MATCH_PARENT params are set before addView below.
        View view = inflater.inflate(R.layout.page_change_password,null);
        TextView changeTips = (TextView) view.findViewById(R.id.change_tips);
        String strs = ApplicationInfo.nbsApi.getUserName()+",您好！";
        // The greeting passes through Html.fromHtml, so it is rendered as HTML rather than literal
        // text.
        changeTips.setText(Html.fromHtml(strs));
        TextView topMsg = (TextView) view.findViewById(R.id.top_msg);
        String msg = "新密码由<U>不小于6位的数字或字母</U>组成，如果您使用的是开卷默认分配的账号，账号原始密码为<U>账号名称的最后6位" +
                "数字</U>。";
        // The <U> tags in the tip are rendered as underlined runs by Html.fromHtml.
        topMsg.setText(Html.fromHtml(msg));
        CheckBox check = (CheckBox) view.findViewById(R.id.show_pswd);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These lookups go through this page's own hierarchy, so they only find the fields
                // once the inflated view has been added at the end of InitalPage.
                EditText older = (EditText) findViewById(R.id.user_pswd_older);
                EditText paswd1 = (EditText) findViewById(R.id.change_pswd1);
                EditText paswd2 = (EditText) findViewById(R.id.change_pswd2);
                View paswd2Tips = findViewById(R.id.pswd2_tips);
                // Checked shows plain text and hides the confirmation field with its tip;
                // unchecked masks all three fields and shows the confirmation again.
                if (isChecked) {
                    older.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    paswd1.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    paswd2.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                    paswd2Tips.setVisibility(View.GONE);
                    paswd2.setVisibility(View.GONE);
                    older.setInputType(InputType.TYPE_CLASS_TEXT);
                    paswd1.setInputType(InputType.TYPE_CLASS_TEXT);
                    paswd2.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    older.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    paswd1.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    paswd2.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    paswd2Tips.setVisibility(View.VISIBLE);
                    paswd2.setVisibility(View.VISIBLE);
                    older.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    paswd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    paswd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // The page starts in the shown-password state. The following lines apply that state to the
        // new-password and confirmation views directly on the inflated view.
        check.setChecked(true);
        EditText paswd1 = (EditText) view.findViewById(R.id.change_pswd1);
        paswd1.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        paswd1.setInputType(InputType.TYPE_CLASS_TEXT);
        EditText paswd2 = (EditText) view.findViewById(R.id.change_pswd2);
        view.findViewById(R.id.pswd2_tips).setVisibility(View.GONE);
        paswd2.setVisibility(View.GONE);
        TextView changeButn = (TextView) view.findViewById(R.id.change_ok);
        changeButn.setOnClickListener(this);
        TextView getpaswd = (TextView) view.findViewById(R.id.get_pswd);
        getpaswd.setText(Html.fromHtml("<u>忘记密码？</u>"));
        getpaswd.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params1);
        addView(view);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Validation order: old password at least 6 characters, new password at least 6. Then,
        // only when the confirmation is visible (box unchecked), the confirmation must match and
        // the new password must differ from the old. When the box is checked, neither of those
        // last two checks runs.
        if(id == R.id.change_ok){
            String pswd1, pswd2, pwdOlder;
            EditText older =(EditText)findViewById(R.id.user_pswd_older);
            pwdOlder = older.getText().toString();
            // Empty input is rejected by the length check, since getText().toString() yields an
            // empty string.
            if (pwdOlder == null || pwdOlder.length() < 6) {
                ToastHelper.show(mContext, R.string.user_center_txt10);
                return;
            }
            EditText paswd1Text = (EditText) findViewById(R.id.change_pswd1);
            pswd1 = paswd1Text.getText().toString();
            if (pswd1 == null || pswd1.length() < 6) {
                ToastHelper.show(mContext, R.string.user_center_txt11);
                return;
            }
            CheckBox check = (CheckBox) findViewById(R.id.show_pswd);
            if (!check.isChecked()) {
                EditText paswd2Text = (EditText) findViewById(R.id.change_pswd2);
                pswd2 = paswd2Text.getText().toString();
                if (!pswd1.equals(pswd2)) {
                    ToastHelper.show(mContext, R.string.user_center_txt12);
                    return;
                }
                if (pswd1.equals(pwdOlder)) {
                    ToastHelper.show(mContext, R.string.user_center_txt15);
                    return;
                }
            }
            // With a known user name the change is sent directly; otherwise user info is fetched
            // first and the change follows from its callback.
            if (!StringUtil.isEmpty(ApplicationInfo.nbsApi.getUserName())) {
                doChange(pwdOlder, pswd1);
            } else {
                getUserInfo(pwdOlder, pswd1);
            }
        }else if(id == R.id.get_pswd){
            // A reset request needs a user name. With none, only a toast is shown and no request
            // is made.
            String strlgn = ApplicationInfo.nbsApi.getUserName();
            if(StringUtil.isEmpty(strlgn)){
                ToastHelper.show(mContext,R.string.user_center_txt18);
            }else{
                WaitDialog wait = new WaitDialog(mContext,true);
                wait.setMessage(R.string.user_center_txt16);
                NBSApiCallback fcallback = new NBSApiCallback() {
                    @Override
                    public void onFinished(Object result) {
                        ToastHelper.show(mContext,R.string.user_center_txt17);
                    }
                    @Override
                    public void onFailed(NBSError err) {
                        showErr(mContext,err);
                    }
                };
                // The wait dialog and callback are handed to the API. A success shows a
                // confirmation toast; a failure goes through showErr.
                ApplicationInfo.nbsApi.forgetPassword(mContext, strlgn,fcallback,wait);
            }
        }
    }

    private void doChange(String pwdOlder, String pwd1) {
        NBSApiCallback callback = new NBSApiCallback() {

            @Override
            public void onFinished(Object result) {
                // The string "1" is the success marker. Any other result is cast to String and
                // shown as the server's message, and the page stays open.
                if(result.equals("1")){
                    ToastHelper.show(mContext,R.string.user_center_txt13);
                    // A successful change closes the whole manager page, not just this view.
                    ManangerPage.getInstance().finish();
                }else{
                    ToastHelper.show((Activity)mContext, (String) result);
                }
            }

            @Override
            public void onFailed(NBSError err) {
                showErr(mContext,err);
            }
        };
        // A fresh wait dialog is created for every change request.
        WaitDialog waitFeedback = new WaitDialog(mContext, true);
                ApplicationInfo.nbsApi.changePassword(mContext, pwdOlder, pwd1, callback, waitFeedback);
    }

    // Loads the user info first so the account name is known before changing the password
    private void getUserInfo(final String pwdOlder, final  String pwd1) {
        // Parameters are final so the anonymous callback can capture them for the later doChange
        // call.
        NBSApiCallback callback = new NBSApiCallback() {

            @Override
            public void onFinished(Object result) {
                // The fetched user info itself is not read here; success alone triggers the change
                // with the same passwords.
                doChange(pwdOlder,pwd1);
            }

            @Override
            public void onFailed(NBSError err) {
                showErr(mContext,err);
            }
        };
        WaitDialog waitFeedback = new WaitDialog(mContext, true);
                ApplicationInfo.nbsApi.getUserInfo(mContext, callback,waitFeedback);

    }
}
