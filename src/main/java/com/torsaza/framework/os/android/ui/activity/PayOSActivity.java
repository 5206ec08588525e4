/*
 * Builds one PayConfirmPage from the intent extras and pushes it onto the shared ManangerPage
 * stack, which is bound to this activity while it is open. Back and close pop that stack and
 * finish once nothing is left. Finishing clears the stack, and activity results are passed on to
 * its current page.
 */
package com.torsaza.framework.os.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.page.paypage.PayConfirmPage;

/**
 * Host of the pay pages (PayConfirmPage) in a ManangerPage. The order comes in the extras
 * "channel" (PayConfirmPage channel), "tid", "bookmoney" (fen), "name" and "desc"; the pages set
 * the result code through setPageCode.
 */
public class PayOSActivity extends BaseActivity {

    /**
     * Zero until a page calls setPageCode; setResult hands it back as the result code.
     */
    private int resultCode = 0;

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        super.initContentView(savedInstanceState);
        // Binds the shared manager to this activity before any page is added to it.
        ManangerPage.getInstance().setActivity(this);
        Intent intent = getIntent();
        Bundle b = intent != null ? intent.getExtras() : null;
        // Without a "tid" extra no page is added and the screen stays empty.
        if (b != null && b.containsKey("tid")) {
            PayConfirmPage page = new PayConfirmPage(this, (XBasePage) null);
            page.initalParams(b.getInt("channel", PayConfirmPage.CARD_YD_CHANNEL), b.getString("tid"),
                    b.getLong("bookmoney", 0), b.getString("name"), b.getString("desc"));
            ManangerPage.getInstance().addPage(page);
        }
    }

    /**
     * the result code given back when the activity closes.
     */
    public void setPageCode(int code) {
        this.resultCode = code;
    }

    @Override
    protected int setResult(Bundle backBundle) {
        return resultCode;
    }

    @Override
    protected void close() {
        // A false result from returnBlackPage is taken to mean there is no page left to go back
        // to, so the activity closes.
        if (!ManangerPage.getInstance().returnBlackPage()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Empties the shared manager so pages of this activity do not stay on it after it closes.
        ManangerPage.getInstance().ClearMananger();
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!ManangerPage.getInstance().returnBlackPage()) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ManangerPage.getInstance().currentPage != null) {
            ManangerPage.getInstance().currentPage.onActivityResult(requestCode, resultCode, data);
        }
    }
}
