/*
 * Gives stacked pages a vertical LinearLayout base, a back link set through the second
 * constructor, and hooks the host forwards to: onResume, onActivityResult and the title from
 * getPageTitle.
 */
package com.torsaza.framework.os.android.ui.page;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the pages that ManangerPage stacks inside one activity. Each page remembers the page it
 * was opened from, so back returns to it. Subclasses build their views in InitalPage(), which they
 * call from their own constructors.
 */
public abstract class XBasePage extends LinearLayout {

    /**
     * the page to return to on back; null when this is the first page.
     */
    protected XBasePage blackPage;

    /**
     * Layout-inflation constructor; it leaves blackPage null, so such a page has nothing to go
     * back to.
     */
    public XBasePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Does not call InitalPage; subclasses call it themselves after setting their own fields, as
     * UserLoginPage does with mContext.
     */
    public XBasePage(Context context, XBasePage back) {
        super(context);
        setOrientation(VERTICAL);
        this.blackPage = back;
    }

    /**
     * builds the page's views.
     */
    public abstract void InitalPage();

    public abstract void onResume();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * @return the title shown in the host's title bar; null keeps the host's title.
     */
    public String getPageTitle() {
        return null;
    }
}
