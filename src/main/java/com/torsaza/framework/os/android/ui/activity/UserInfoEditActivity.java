/*
 * Builds the screen in code in initContentView; showAccount fills the account line and the logout
 * button from nbsApi, and runs again on every onResume. login and logout go through nbsApi with a
 * WaitDialog. On success they clear the cloud history, ask SyncUtil to refresh, flag the user info
 * for reload and set resultCode to RESULT_USER_CHANGED, which setResult returns. A forgotten
 * password is reset in two steps: forgetPassword with the name field, then a dialog that asks for
 * the SMS code and opens UserResetPwdActivity.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.AppManager;
import com.torsaza.framework.os.android.util.StringUtil;

/**
 * Login screen of the user centre (request 21147): shows the account in use and logs in with
 * another account name or phone number and its password; links to registering by phone and to
 * changing the password, and logs the account out. A login or logout answers 1000, so the caller
 * reloads the user's pages.
 */
public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * result code of a login with a (new) account.
     */
    public static final int RESULT_USER_CHANGED = 1000;

    private EditText nameText;
    private EditText pswdText;
    private Button loginBtn;
    private Button logoutBtn;
    private TextView current;
    private TextView registerBtn;
    private TextView modifyBtn;
    private TextView forgetBtn;
    /**
     * Stays 0 unless a login or logout succeeded.
     */
    private int resultCode = 0;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        setTitle("账号登录");
        // 16 dp in pixels, used for the page padding, the login button's top margin and the links'
        // vertical padding.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(pad, pad, pad, pad);

        current = new TextView(this);
        page.addView(current);

        nameText = new EditText(this);
        nameText.setHint("账号/手机号");
        nameText.setSingleLine(true);
        page.addView(nameText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        pswdText = new EditText(this);
        pswdText.setHint("密码");
        pswdText.setSingleLine(true);
        // The password variation hides the typed characters.
        pswdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.addView(pswdText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        loginBtn = new Button(this);
        loginBtn.setText("登录");
        loginBtn.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        page.addView(loginBtn, lp);

        LinearLayout links = new LinearLayout(this);
        links.setOrientation(LinearLayout.HORIZONTAL);
        // The three links share the row in equal thirds; see addLink.
        registerBtn = addLink(links, "手机注册", pad);
        modifyBtn = addLink(links, "修改密码", pad);
        forgetBtn = addLink(links, "忘记密码", pad);
        page.addView(links, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        logoutBtn = new Button(this);
        logoutBtn.setText("退出登录");
        logoutBtn.setOnClickListener(this);
        page.addView(logoutBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(page);
        // Fills in the account before the page is first shown; onResume repeats this.
        showAccount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // back from registering or changing the password
        showAccount();
    }

    /** The account in use, and the logout button while one is logged in. */
    private void showAccount() {
        String userName = ApplicationInfo.nbsApi != null ? ApplicationInfo.nbsApi.getUserName() : null;
        // A user name alone is not enough: the account line needs isAccountLogin and a non-empty
        // name, while logout is shown on isAccountLogin alone.
        boolean account = ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.isAccountLogin();
        if (account && !StringUtil.isEmpty(userName)) {
            current.setText("当前账号：" + userName);
        } else {
            current.setText("当前为游客账号，登录后可在多台设备同步书架");
        }
        logoutBtn.setVisibility(account ? View.VISIBLE : View.GONE);
    }

    /** Leaves the account; the app goes on with the device login the service hands back. */
    private void logout() {
        WaitDialog wait = new WaitDialog(this, true);
        // The logout button is only visible when nbsApi was set, and this call relies on that.
        ApplicationInfo.nbsApi.userLogout(this, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (ApplicationInfo.cloudHistory != null) {
                    ApplicationInfo.cloudHistory.clear();
                }
                SyncUtil.getInstance().setIsNeedRefresh(true);
                AppManager.getInstance().isNeedReloadUserInfo = true;
                resultCode = RESULT_USER_CHANGED;
                ToastHelper.show(UserInfoEditActivity.this, "已退出登录");
                // Unlike login, a logout keeps the screen open and redraws it from nbsApi's new
                // state.
                showAccount();
            }

            @Override
            public void onFailed(NBSError err) {
                showErr(UserInfoEditActivity.this, err);
            }
        }, wait);
    }

    private TextView addLink(LinearLayout parent, String text, int pad) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, pad, 0, pad);
        tv.setOnClickListener(this);
        // Width 0 with weight 1 splits the row evenly between the links.
        parent.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return tv;
    }

    @Override
    public void onClick(View v) {
        // All five clickable views share this listener and are told apart by comparing with the
        // stored fields.
        if (v == loginBtn) {
            login();
        } else if (v == logoutBtn) {
            logout();
        } else if (v == registerBtn) {
            startActivity(new Intent(this, UserRegisterActivity.class));
        } else if (v == modifyBtn) {
            // Changing the password needs an account login; otherwise only a toast appears.
            if (ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.isAccountLogin()) {
                startActivity(new Intent(this, UserModifyPasswordActivity.class));
            } else {
                ToastHelper.show(this, "请先登录账号");
            }
        } else if (v == forgetBtn) {
            // The name field doubles as the phone number for the reset and must not be empty.
            String name = nameText.getText().toString().trim();
            if (StringUtil.isEmpty(name)) {
                ToastHelper.show(this, "请输入账号");
                return;
            }
            WaitDialog wait = new WaitDialog(this, true);
            ApplicationInfo.nbsApi.forgetPassword(this, name, new NBSApiCallback() {
                @Override
                public void onFinished(Object result) {
                    // name is effectively final, so the callback can use it; the code is asked for
                    // only after the request succeeded.
                    askSmsCode(name);
                }

                @Override
                public void onFailed(NBSError err) {
                    showErr(UserInfoEditActivity.this, err);
                }
            }, wait);
        }
    }

    /** The reset code went to the phone: asks for it and opens the new password screen with both. */
    private void askSmsCode(final String mobile) {
        final EditText codeText = new EditText(this);
        codeText.setHint("短信验证码");
        codeText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The builder shows the dialog at once; the code is read only when the positive button is
        // pressed.
        new AlertDialog.Builder(this).setTitle("验证码已发送").setView(codeText)
                .setPositiveButton("下一步", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = codeText.getText().toString().trim();
                        // AlertDialog buttons dismiss the dialog by default, so after this toast
                        // the user starts again from the forget link.
                        if (StringUtil.isEmpty(code)) {
                            ToastHelper.show(UserInfoEditActivity.this, "请输入验证码");
                            return;
                        }
                        // The reset screen gets the number as "mob" and the code as "code".
                        startActivity(new Intent(UserInfoEditActivity.this, UserResetPwdActivity.class)
                                .putExtra("mob", mobile).putExtra("code", code));
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void login() {
        String name = nameText.getText().toString().trim();
        // The password is kept as typed, unlike the trimmed name, so spaces in it count.
        String pwd = pswdText.getText().toString();
        // An empty name or password stops with a toast before any request is sent.
        if (StringUtil.isEmpty(name)) {
            ToastHelper.show(this, "请输入账号");
            return;
        }
        if (StringUtil.isEmpty(pwd)) {
            ToastHelper.show(this, "请输入密码");
            return;
        }
        WaitDialog wait = new WaitDialog(this, true);
        wait.setMessage("正在登录...");
        ApplicationInfo.nbsApi.userLogin(this, name, pwd, new NBSApiCallback() {
            @Override
            public void onFinished(Object result) {
                if (ApplicationInfo.cloudHistory != null) {
                    ApplicationInfo.cloudHistory.clear();
                }
                SyncUtil.getInstance().setIsNeedRefresh(true);
                // Both sync flags are set here, whereas logout only asks for a refresh.
                SyncUtil.getInstance().setSyncReady();
                ApplicationInfo.setFlash(true, true, UserInfoEditActivity.this);
                AppManager.getInstance().isNeedReloadUserInfo = true;
                // The profile is updated only when one is loaded.
                if (UserProfileManageService.currentUserProfile() != null) {
                    UserProfileManageService.updateProfile(UserInfoEditActivity.this, true);
                }
                ToastHelper.show(UserInfoEditActivity.this, "登录成功");
                resultCode = RESULT_USER_CHANGED;
                // Closes right away, so the caller gets RESULT_USER_CHANGED.
                finish();
            }

            @Override
            public void onFailed(NBSError err) {
                showErr(UserInfoEditActivity.this, err);
            }
        }, wait);
    }

    @Override
    protected int setResult(Bundle backBundle) {
        // Read back as the result code; 0 means no account change.
        return resultCode;
    }
}
