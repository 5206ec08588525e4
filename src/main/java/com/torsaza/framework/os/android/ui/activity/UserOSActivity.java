/*
 * Hosts one of the user pages (login, register or change password) inside a single activity, with
 * the ManangerPage singleton acting as a page stack. initContentView registers this activity with
 * the singleton, reads the page number from the launch extras and adds the matching page. The back
 * key and close() return to the previous page and finish only when there is none. finish() clears
 * the singleton before the activity ends. getPageIntent builds launch intents for page numbers 0
 * to 2.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.page.userpage.ChangePasswordPage;
import com.torsaza.framework.os.android.ui.page.userpage.RegesterPage;
import com.torsaza.framework.os.android.ui.page.userpage.UserLoginPage;

/**
 * 用户操作Activity
 */
public class UserOSActivity extends BaseActivity {
    /**
     * Extra key shared by getPageIntent and ParseInParams.
     */
    private static final String pageIdKey = "pageid";
    public static final int USER_LOGIN_PAGE = 0;//用户登录页
    public static final int USER_REGESTER_PAGE = 1;//用户注册页
    public static final int USER_CHANGE_PASSWORD_PAGE = 2;//修改密码页
    /**
     * Lies outside the 0..2 range that getPageIntent accepts, and has no case in initContentView's
     * switch.
     */
    public static final int USER_CENTER = 21147;//用户中心

    /**
     * Returned by setResult; pages change it through setPageCode, and it starts at 0.
     */
    private int resultCode = 0;


    @Override
    public void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        hideAppButton();
        hideMenuButton();
        // Done before any page is added, so the singleton refers to this activity when the pages
        // are created.
        ManangerPage.getInstance().setActivity(this);

        int pageid = ParseInParams();
        switch (pageid) {
            case USER_LOGIN_PAGE://用户登录页
                XBasePage userPage = new UserLoginPage(this, null);
                ManangerPage.getInstance().addPage(userPage);
                break;
            case USER_REGESTER_PAGE:
                userPage = new RegesterPage(this, (XBasePage) null);
                ManangerPage.getInstance().addPage(userPage);
                break;
            case USER_CHANGE_PASSWORD_PAGE:
                userPage = new ChangePasswordPage(this, (XBasePage) null);
                ManangerPage.getInstance().addPage(userPage);
                break;
            // Any other number adds no page, which leaves the activity without content.
            default:
                break;
        }
    }

    /**
     * Defaults to 0, the login page, when there are no extras or no pageid key. For example,
     * open() passes no extras, so it shows the login page.
     */
    private int ParseInParams() {
        int id = 0;
        Intent intent = this.getIntent();
        Bundle b = intent.getExtras();
        if(b!=null){
            if (b.containsKey(pageIdKey)) {
                id = b.getInt(pageIdKey);
            }
        }
        return id;
    }

    @Override
    protected void close() {
        // returnBlackPage gives false when there is no earlier page to go back to; only then does
        // the activity finish.
        boolean ret = ManangerPage.getInstance().returnBlackPage();
        if(!ret){
            finish();
        }
    }

    @Override
    public void finish(){
        // Clears the shared page stack so the singleton keeps no pages from this finished
        // activity.
        ManangerPage.getInstance().ClearMananger();
        super.finish();
    }

    @Override
    protected int setResult(Bundle backBundle) {
        return resultCode;
    }

    public void setPageCode(int code){
        this.resultCode = code;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean m_ret = false;
        // The page stack handles back, and the returned value tells the system whether the key was
        // consumed.
        if(KeyEvent.KEYCODE_BACK == keyCode){
            m_ret = ManangerPage.getInstance().returnBlackPage();
            if(!m_ret){
                finish();
            }
        }else{
            m_ret = super.onKeyDown(keyCode, event);
        }

        return m_ret;
    }

    @Override
    protected void showMenu(Object obj) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the page on top, since the pages are not activities
        // themselves.
        if(ManangerPage.getInstance().currentPage!=null){
            ManangerPage.getInstance().currentPage.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 获得打开指定页面的intent，页面编号无效或ctx为空时返回null
     */
    public final static Intent getPageIntent(Context ctx, int pageID) {
        Intent intent = null;
        // For example, pageID 21147 (USER_CENTER) or -1 returns null, while 2 returns an intent
        // carrying pageid=2.
        if (pageID < USER_LOGIN_PAGE || pageID > USER_CHANGE_PASSWORD_PAGE || ctx == null) {
            return intent;
        }
        intent = new Intent(ctx, UserOSActivity.class);
        Bundle b = new Bundle();
        b.putInt(pageIdKey, pageID);
        intent.putExtras(b);
        return intent;
    }

    /**
     * 打开UserOSActivity
     */
    public static void open(Context ctx) {
        // The cast requires ctx to be an Activity. No extras are added, so this opens the login
        // page.
        Intent intent = new Intent(ctx, UserOSActivity.class);
        ((Activity) ctx).startActivity(intent);
    }
}
