/*
 * Drives the membership and recharge flows end to end against a StubServer: the native membership
 * list, the store page's script bridge, and the recharge amount dialog. Each test calls install
 * first, launches the home screen and clicks through to the flow. It lets queued work run with
 * AppTestSupport.settle, then compares the screen with the stub's config.json and the trades the
 * stub recorded. The private find and indexOf helpers locate views by type and text and list rows
 * by name prefix. install is public and static, so other tests can share the same setup.
 */
package com.torsaza.framework.os.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torsaza.framework.AppTestSupport;
import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.net.util.JSCatch;

import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Membership and recharge, against the replacement server whose pay answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {

    @Test
    public void theMembershipScreenListsTheServersTiersAndASubmittedTierStaysUnpaid() throws Exception {
        // install must come before launch, since it resets the static login and the service
        // addresses that the launched screens read.
        StubServer server = install();
        Activity home = AppTestSupport.launch().get();
        home.findViewById(R.id.ibtn_shelf_user).performClick();
        AppTestSupport.settle(2000);
        // nothing in the program starts ApplyMemberActivity: it is started here as the system would
        Activity member = Robolectric.buildActivity(ApplyMemberActivity.class,
                new Intent(home, ApplyMemberActivity.class)).setup().get();
        AppTestSupport.settle(1500);

        // Each row is built from the adapter with no recycled view, so this check does not depend
        // on how many rows the list has laid out.
        ListView list = (ListView) member.findViewById(R.id.lv_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        JsonObject config = JsonParser.parseReader(new FileReader("stubs/stubserver/data/config.json")).getAsJsonObject();
        // tier ends as the row index of the first configured tier, because it is assigned only
        // while it is still -1. For example, if the first tier's name begins row 2 and the second
        // tier's begins row 0, tier is 2. Every tier must also appear, or the assertion fails and
        // shows the name and all rows.
        int tier = -1;
        for (JsonElement e : config.getAsJsonArray("memberTiers")) {
            String name = e.getAsJsonObject().get("ncItemName").getAsString();
            int at = indexOf(rows, name);
            assertTrue(name + " in " + rows, at >= 0);
            tier = tier < 0 ? at : tier;
        }
        String status = ((TextView) member.findViewById(R.id.member_status)).getText().toString();
        assertEquals(member.getString(R.string.member_status_not), status);

        // Counting trades before the click keeps the check valid however many trades earlier steps
        // left on the server.
        int before = server.trades().size();
        // The row's position is passed as both the position and the id.
        list.performItemClick(list.getChildAt(tier), tier, tier);
        member.findViewById(R.id.recharge_btn).performClick();
        AppTestSupport.settle(1500);

        List<Map<String, String>> trades = server.trades();
        assertEquals(before + 1, trades.size());
        Map<String, String> trade = trades.get(trades.size() - 1);
        // The recorded pmid must be the first config tier's pmid, which matches the row chosen
        // through tier.
        assertEquals(config.getAsJsonArray("memberTiers").get(0).getAsJsonObject().get("pmid").getAsString(), trade.get("pmid"));
        assertEquals("unpaid", trade.get("st"));
        // Because the stub's pay answer is unpaid, the toast must carry the unpaid wording and the
        // status line must stay as it was.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("未支付"));
        assertEquals(status, ((TextView) member.findViewById(R.id.member_status)).getText().toString());

        // a membership screen gives no result back (BaseActivity.finish reads fromApplyMember)
        member.finish();
        assertNull(shadowOf(member).getResultIntent());
    }

    @Test
    public void theStorePagesApplyMemberListsTheTiersAndABoughtTierStaysUnpaid() throws Exception {
        StubServer server = install();
        Activity home = AppTestSupport.launch().get();
        home.findViewById(R.id.toolbar_item3).performClick();
        AppTestSupport.settle(1500);
        // The store page is the first WebView found in the home window.
        WebView page = (WebView) find(home.getWindow().getDecorView(), WebView.class, null);
        // the page's script asks for membership as it does with tkr.applyMember()
        ((JSCatch) shadowOf(page).getJavascriptInterface("tkr")).applyMember();
        AppTestSupport.settle(200);
        Activity wap = AppTestSupport.startedBy(home);
        WebView web = (WebView) find(wap.getWindow().getDecorView(), WebView.class, null);
        String html;
        // The page is fetched again from the stub server at the URL the WebView last loaded, so
        // that its markup can be searched as text.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JsonObject config = JsonParser.parseReader(new FileReader("stubs/stubserver/data/config.json")).getAsJsonObject();
        for (JsonElement e : config.getAsJsonArray("memberTiers")) {
            assertTrue(html, html.contains(e.getAsJsonObject().get("ncItemName").getAsString()));
        }
        // the first tier's button runs tkr.SubmitVip(atid, pmid, name); the price is confirmed
        Matcher m = Pattern.compile("javascript:tkr\\.SubmitVip\\((\\d+),(\\d+),'([^']*)'\\)").matcher(html);
        assertTrue(html, m.find());
        ((JSCatch) shadowOf(web).getJavascriptInterface("tkr")).SubmitVip(Integer.parseInt(m.group(1)),
                Integer.parseInt(m.group(2)), m.group(3));
        AppTestSupport.settle(1500);
        // Clicking the OK text in the latest dialog confirms the price.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, wap.getString(R.string.ok)).performClick();
        AppTestSupport.settle(1500);

        List<Map<String, String>> trades = server.trades();
        assertEquals("pmid/" + m.group(2), trades.get(trades.size() - 1).get("target"));
        assertEquals("unpaid", trades.get(trades.size() - 1).get("st"));
        // still unpaid: the recharge page opens
        assertEquals(OnlineBookStoreActivity.class.getName(), shadowOf(wap).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRechargeDialogOfTheStorePageRefusesAnEmptyAmount() {
        install();
        Activity home = AppTestSupport.launch().get();
        home.findViewById(R.id.ibtn_shelf_user).performClick();
        AppTestSupport.settle(1500);
        home.findViewById(R.id.toolbar_item3).performClick();
        AppTestSupport.settle(1500);
        WebView page = (WebView) find(home.getWindow().getDecorView(), WebView.class, null);
        // the page's script asks for an amount as it does with tkr.inputMoney()
        ((JSCatch) shadowOf(page).getJavascriptInterface("tkr")).inputMoney();
        AppTestSupport.settle(200);
        Dialog dlg = ShadowDialog.getLatestDialog();
        View ok = find(dlg.getWindow().getDecorView(), TextView.class, home.getString(R.string.ok));

        // The first press comes with the input still empty: the dialog must stay showing and no
        // Direct call may reach the page. String.valueOf keeps a null last URL from breaking the
        // check itself.
        ok.performClick();
        AppTestSupport.settle(200);
        assertTrue(dlg.isShowing());
        assertFalse(String.valueOf(shadowOf(page).getLastLoadedUrl()), String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:Direct"));

        ((EditText) dlg.findViewById(R.id.input)).setText("12");
        ok.performClick();
        AppTestSupport.settle(200);
        assertFalse(dlg.isShowing());
        // The amount 12 comes back to the page formatted with two decimals, as Direct(12.00).
        assertEquals("javascript:Direct(12.00)", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Searches depth-first from v, testing the view itself first, and returns the first match or
     * null. A null text matches any view of the type. A non-null text casts the view to TextView,
     * so type must then be a TextView kind.
     */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * AppTestSupport.install, the service addresses set again (NBSConstant reads them from the
     * system properties only when it loads, which in the first test is before install sets them),
     * and the app logged out as a new process starts (an earlier test's login stays in the static
     * ApplicationInfo.nbsApi).
     */
    public static StubServer install() {
        StubServer server = AppTestSupport.install();
        // A new NBSApi drops any login that an earlier test left in the static field.
        ApplicationInfo.nbsApi = new NBSApi();
        // The plain and HTTPS fields both get the same stub address. baseUrl must end with a
        // slash, because the path parts are appended to it directly.
        NBSConstant.URL_WEBSITE = NBSConstant.URL_WEBSITE_HTTPS = server.baseUrl() + "api/";
        NBSConstant.URL_WEBSITE_V3 = NBSConstant.URL_WEBSITE_V3_HTTPS = server.baseUrl() + "v3/";
        NBSConstant.URL_BOOK_STORE = NBSConstant.URL_BOOK_STORE_HTTPS = server.baseUrl() + "store/";
        return server;
    }

    /**
     * Rows are matched by prefix because a row's text may carry more after the tier name. The
     * first matching row wins, and -1 means no row matched.
     */
    private static int indexOf(List<String> rows, String name) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(name)) {
                return i;
            }
        }
        return -1;
    }
}
