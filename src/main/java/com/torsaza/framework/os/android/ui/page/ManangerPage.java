package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;

import com.torsaza.framework.os.android.ui.activity.BaseActivity;

/**
 * Shows a stack of XBasePage pages inside one host activity (UserOSActivity, PayOSActivity).
 * Adding a page shows it in place of the current one; back returns to the page it was opened from.
 */
public class ManangerPage {

    private static ManangerPage instance;

    private Activity activity;

    /**
     * the page on screen, or null.
     */
    public XBasePage currentPage;

    private ManangerPage() {
    }

    public static synchronized ManangerPage getInstance() {
        if (instance == null) {
            instance = new ManangerPage();
        }
        return instance;
    }

    public void setActivity(Activity act) {
        this.activity = act;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * shows the page in the host and makes it the current one.
     */
    public void addPage(XBasePage page) {
        if (page == null) {
            return;
        }
        showPage(page);
    }

    private void showPage(XBasePage page) {
        currentPage = page;
        if (activity == null) {
            return;
        }
        if (page.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) page.getParent()).removeView(page);
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removePanelView();
        }
        activity.setContentView(page);
        String title = page.getPageTitle();
        if (title != null) {
            activity.setTitle(title);
        }
        page.onResume();
    }

    /**
     * goes back to the page the current one was opened from.
     *
     * @return false when there is no such page (the host should close)
     */
    public boolean returnBlackPage() {
        if (currentPage == null || currentPage.blackPage == null) {
            return false;
        }
        showPage(currentPage.blackPage);
        return true;
    }

    /**
     * closes the host activity.
     */
    public void finish() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * forgets the pages and the host.
     */
    public void ClearMananger() {
        currentPage = null;
        activity = null;
    }
}
