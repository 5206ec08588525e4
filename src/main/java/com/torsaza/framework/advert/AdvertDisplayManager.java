/*
 * Process-wide singleton that makes every tenth forward page of a text book an advert page. init
 * resets the count for a new book. requestDisplayRule fetches adverts, and setAdverts then runs on
 * the UI thread and moves displayType away from -1. From then on jumpPage counts page turns and
 * setIfAdPage flags the page being filled. The render calls isAdvertPage and drawAdvert, and the
 * card's touch filter takes taps on the area it last drew. All state lives in the one instance and
 * stays until releaseAllResource clears it.
 */
package com.torsaza.framework.advert;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.model.viewer.TextDocument;
import com.torsaza.framework.model.viewer.TextPage;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.domain.AdvertInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Adverts between the pages of a TXT book read in landscape. The adverts come from the book
 * service; once some are loaded, every PAGE_INTERVAL-th page turned becomes an advert page, on
 * which the text render draws the advert card instead of the lines. A tap on the card opens the
 * advert.
 */
public class AdvertDisplayManager {
    /** Advert type asked from the book service for the reader pages. */
    public static final int ADVERT_TYPE_READER_PAGE = 8;
    /** Pages turned between two advert pages. */
    public static final int PAGE_INTERVAL = 10;

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static AdvertDisplayManager mINSTANCE = null;

    /** Adverts loaded for the reader; 0 while none is there. */
    public int mAdNumber = 0;
    /** The advert card drawn on an advert page; null until adverts are loaded. */
    public AdvertView mBaseView = null;

    private ViewerSetting setting;
    private List<AdvertInfo> adverts = new ArrayList<AdvertInfo>();
    /**
     * -1 means adverts are off: jumpPage ignores turns and setIfAdPage marks nothing until
     * setAdverts stores a type of 0 or more.
     */
    private int displayType = -1;
    /**
     * Forward page turns since init, never below 0; a page filled at a positive multiple of
     * PAGE_INTERVAL becomes an advert page.
     */
    private int pageCount = 0;
    /**
     * Index into adverts of the advert currently on the card.
     */
    private int curAdvert = 0;
    /**
     * Viewer of the latest request; a result that arrives for any other viewer is dropped.
     */
    private KJViewer requestViewer;

    public static AdvertDisplayManager getInstance() {
        if (mINSTANCE == null) {
            synchronized (AdvertDisplayManager.class) {
                if (mINSTANCE == null) {
                    mINSTANCE = new AdvertDisplayManager();
                }
            }
        }
        return mINSTANCE;
    }

    /** Starts a new book: no advert page until the rule is loaded again. */
    public void init(ViewerSetting setting) {
        this.setting = setting;
        // Loaded adverts and the card are kept; only counting is switched off until setAdverts
        // runs again.
        pageCount = 0;
        displayType = -1;
    }

    /**
     * Asks the book service for the reader adverts. When some arrive, advert pages start and the
     * card is built on the activity's thread.
     */
    public void requestDisplayRule(final Activity act, final KJViewer viewer) {
        if (act == null || ApplicationInfo.nbsApi == null) {
            return;
        }
        // Stored before the call, so a later request or a release replaces it and the older
        // callback sees a mismatch.
        requestViewer = viewer;
        ApplicationInfo.nbsApi.getAdvertInfo(act, String.valueOf(ADVERT_TYPE_READER_PAGE), new NBSApiCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFinished(Object result) {
                super.onFinished(result);
                // Non-list, empty or stale results leave the current adverts and state unchanged.
                if (!(result instanceof List) || ((List<?>) result).isEmpty() || requestViewer != viewer) {
                    return;
                }
                // Copied, so later changes to the list the service returned do not reach the
                // adverts used here.
                final List<AdvertInfo> list = new ArrayList<AdvertInfo>((List<AdvertInfo>) result);
                // setAdverts creates a view, so it runs on the activity's UI thread.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAdverts(act, list);
                    }
                });
            }
        });
    }

    private void setAdverts(Context ctx, List<AdvertInfo> list) {
        adverts = list;
        mAdNumber = list.size();
        curAdvert = 0;
        // The first advert's detail type is used for all of them; a negative value is raised to 0
        // so page counting still starts.
        displayType = AdverInfoManager.getInstance().getAdvertDetailType(list.get(0));
        if (displayType < 0) {
            displayType = 0;
        }
        // The card is reused across loads; only its advert and colours are refreshed.
        if (mBaseView == null) {
            mBaseView = new AdvertView(ctx);
        }
        mBaseView.setAdvert(list.get(0));
        // Without a setting the card keeps its current colours (black from the constructor if no
        // theme was ever applied).
        if (setting != null) {
            mBaseView.applySetting(setting);
        }
    }

    /** -1 while no advert is shown in the reader, otherwise the advert's detail type. */
    public int getDisplayType() {
        return displayType;
    }

    /** Counts a page turn; a turn back takes one page off the count. */
    public void jumpPage(KJViewer viewer, boolean next) {
        if (displayType == -1) {
            return;
        }
        if (next) {
            pageCount++;
        } else if (pageCount > 0) {
            pageCount--;
        }
    }

    /**
     * Marks the page that is about to be filled as an advert page when the count reaches the
     * interval; each advert page shows the next loaded advert in turn.
     */
    public void setIfAdPage(KJViewer viewer, TextPage page) {
        if (page == null) {
            return;
        }
        // Counts 10, 20, 30 and so on mark the page; count 0 at the start of a book never does.
        boolean ad = displayType != -1 && mBaseView != null && pageCount > 0 && pageCount % PAGE_INTERVAL == 0;
        // A page that is already marked keeps its advert, so filling the same page again does not
        // move on to the next one.
        if (ad && !page.isAdvertPage && !adverts.isEmpty()) {
            // Example with 3 adverts: count 10 gives index 0, 20 gives 1, 30 gives 2, and 40 gives
            // 0 again.
            curAdvert = (pageCount / PAGE_INTERVAL - 1) % adverts.size();
            mBaseView.setAdvert(adverts.get(curAdvert));
        }
        // Also clears the flag on a page that is refilled at a count that is no longer a multiple.
        page.isAdvertPage = ad;
    }

    /** True when the viewer's current text page is an advert page. */
    public boolean isAdvertPage(KJViewer viewer) {
        if (viewer == null || !(viewer.doc instanceof TextDocument)) {
            return false;
        }
        // Only the document's current page is checked.
        TextPage page = ((TextDocument) viewer.doc).getPage();
        return page != null && page.isAdvertPage;
    }

    /** Restyles the advert card after a theme change. */
    public void resetViewSetting(ViewerSetting setting) {
        this.setting = setting;
        if (mBaseView != null) {
            mBaseView.applySetting(setting);
        }
    }

    /**
     * Draws the advert card centred in the given page area; returns false when there is no card.
     */
    public boolean drawAdvert(Canvas canvas, int left, int top, int right, int bottom) {
        if (mBaseView == null || canvas == null) {
            return false;
        }
        // Returns true even when drawIn draws nothing because the area is too small.
        mBaseView.drawIn(canvas, left, top, right, bottom);
        return true;
    }

    /** Drops the adverts and the card when the reader closes. */
    public void releaseAllResource() {
        adverts = new ArrayList<AdvertInfo>();
        mAdNumber = 0;
        mBaseView = null;
        setting = null;
        // With the viewer cleared, a pending callback for any non-null viewer finds a mismatch and
        // drops its result.
        requestViewer = null;
        displayType = -1;
        pageCount = 0;
        curAdvert = 0;
    }

    /**
     * The advert card: title and description on a rounded frame in the theme's font colour.
     */
    public static class AdvertView extends LinearLayout {
        private final TextView title;
        private final TextView desc;
        private AdvertInfo advert;
        /**
         * Screen rectangle of the last draw, used to hit-test touches; it stays empty until drawIn
         * has run.
         */
        private final android.graphics.Rect bounds = new android.graphics.Rect();
        /**
         * Whether the current gesture began on the card.
         */
        private boolean pressed = false;

        public AdvertView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            // 16 dp of padding, converted to pixels for this display.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            setPadding(pad, pad, pad, pad);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(false);
            desc = new TextView(context);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            desc.setGravity(Gravity.CENTER);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            desc.setMaxLines(6);
            addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(desc, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Default colours until a theme setting is applied.
            applyColor(Color.BLACK);
        }

        /**
         * A null advert clears both texts, but the card still draws its frame.
         */
        void setAdvert(AdvertInfo info) {
            advert = info;
            title.setText(info == null ? null : info.getVcFstTitle());
            desc.setText(info == null ? null : info.getVcSecTitle());
        }

        void applySetting(ViewerSetting setting) {
            if (setting != null && setting.txtTheme != null) {
                applyColor(setting.txtTheme.font.color);
            }
        }

        private void applyColor(int color) {
            title.setTextColor(color);
            desc.setTextColor(color);
            GradientDrawable frame = new GradientDrawable();
            // Keeps the colour's RGB and replaces its alpha byte, giving a faint fill and a
            // half-transparent stroke in the font colour.
            frame.setColor((color & 0x00FFFFFF) | 0x14000000);
            frame.setStroke(2, (color & 0x00FFFFFF) | 0x80000000);
            frame.setCornerRadius(12);
            setBackgroundDrawable(frame);
        }

        /** Lays the card out in the middle two thirds of the area and draws it there. */
        void drawIn(Canvas canvas, int left, int top, int right, int bottom) {
            // Example: the area 0,0 to 900,600 gives a 600x400 card placed at 150,100.
            int w = (right - left) * 2 / 3;
            int h = (bottom - top) * 2 / 3;
            if (w <= 0 || h <= 0) {
                return;
            }
            // The card is never attached to a window, so it is measured and laid out at the origin
            // before each draw and then moved by translating the canvas.
            measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            layout(0, 0, w, h);
            int l = left + (right - left - w) / 2;
            int t = top + (bottom - top - h) / 2;
            bounds.set(l, t, l + w, t + h);
            // save and restore keep the translation from affecting what the page draws afterwards.
            canvas.save();
            canvas.translate(l, t);
            draw(canvas);
            canvas.restore();
        }

        /**
         * Takes the touches that fall on the card: a tap on it opens the advert. Returns null for
         * a touch the card used, otherwise the event for the page.
         */
        public MotionEvent dispatchTouchEventForInst(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Before any draw, bounds is empty, so no touch counts as inside.
            boolean inside = !bounds.isEmpty() && bounds.contains(x, y);
            boolean used;
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture that starts on the card is claimed until UP or CANCEL; one that starts
                // elsewhere passes through completely, even if it moves onto the card.
                pressed = inside;
                used = inside;
                break;
            case MotionEvent.ACTION_UP:
                used = pressed;
                // The advert opens only if the finger also lifts inside; a drag off the card is
                // still swallowed, but nothing opens.
                if (pressed && inside && advert != null) {
                    AdverInfoManager.getInstance().openWAP(getContext(), advert);
                }
                pressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                used = pressed;
                pressed = false;
                break;
            default:
                used = pressed;
                break;
            }
            return used ? null : event;
        }
    }
}
