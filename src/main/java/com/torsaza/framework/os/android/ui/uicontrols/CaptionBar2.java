/*
 * Builds the reader's top bar from inherited items, each looked up by its command code. A progress
 * text and a stretching spacer sit between the back item and the right-hand items. setDropList
 * picks the fixed "more" entries and whether item 2 shows, and addCmdGroup and clearCmdGroups
 * manage the viewer command groups. showMoreMenu builds a fresh PopupWindow from both every time
 * it opens. Every item and entry reports its code through the inherited listener, and hide, an
 * entry click and menuhide all close the popup.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Top menu bar of the reader. It holds the back item (id R.id.back) and the items that report
 * their command code to the OnEventListener: 1 back, 2 download (zoom for pictures), 4 contents,
 * 10 bookmark, 31 auto scroll and 5 "more", whose drop list offers 6 search, 7 book details,
 * 8 comments and 9 shortcut as the book type allows (see setDropList), then the groups of viewer
 * commands that the reader hands over (see addCmdGroup).
 */
public class CaptionBar2 extends ReaderMenuBar {

    /**
     * Progress text beside the back item; GONE until setPrcent gets a non-empty value.
     */
    private final TextView percentView;
    /**
     * Fixed "more" entries (codes 6 to 9) for the current book type, in display order; refilled by
     * each setDropList.
     */
    private final List<Integer> dropItems = new ArrayList<Integer>();
    /**
     * Viewer commands left out of the command groups: those whose entries stand on the bars already
     * (caption items, the entries above and KReaderBottomNew's contents, night, font and theme) and
     * 112 and 118, which the viewer takes without an action.
     */
    private static final List<Integer> BAR_CMDS =
            Arrays.asList(101, 104, 108, 111, 112, 118, 141, 143, 144, 152, 153, 154);
    /** The command groups of the "more" list, each entry a viewer command and its title string. */
    private final List<List<int[]>> cmdGroups = new ArrayList<List<int[]>>();
    /**
     * The popup last opened, or null; dismissMoreMenu and a failed showMoreMenu clear it.
     */
    private PopupWindow moreMenu;

    public CaptionBar2(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 48dp high, pinned to the top of a FrameLayout parent.
        int h = dp(48);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.TOP));

        TextView back = addItem(1, "返回");
        // Back gets a fixed view id so it can be found by id as well as by its code.
        back.setId(R.id.back);

        percentView = new TextView(context);
        percentView.setTextColor(Color.LTGRAY);
        percentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        percentView.setGravity(Gravity.CENTER_VERTICAL);
        percentView.setVisibility(GONE);
        addView(percentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View space = new View(context);
        // Zero width with weight 1 takes all the spare width, pushing the following items to the
        // right edge.
        addView(space, new LinearLayout.LayoutParams(0, 1, 1.0f));

        addItem(2, "下载");
        addItem(4, "目录");
        addItem(10, "书签");
        addItem(31, "滚屏");
        addItem(5, "更多");
        // Starts as type 2: search and shortcut in the list, item 2 hidden.
        setDropList(2);
    }

    /** Reading progress text beside the back item; null hides it. */
    public void setPrcent(String percent) {
        // An empty text is treated like null.
        if (percent == null || percent.length() == 0) {
            percentView.setVisibility(GONE);
        } else {
            percentView.setText(percent);
            percentView.setVisibility(VISIBLE);
        }
    }

    /**
     * Chooses the entries of the "more" list by book type: 1 online book, 2 local text or an
     * online book not bought, 3 CHM/EPUB/HTML, 4 pictures.
     */
    public void setDropList(int type) {
        // Changes take effect the next time showMoreMenu builds the list; an open list keeps its
        // old entries.
        dropItems.clear();
        // Types 3 and 4 and any unknown value fall to default and keep only the shortcut entry.
        switch (type) {
            case 1:
                dropItems.add(6);
                dropItems.add(7);
                dropItems.add(8);
                dropItems.add(9);
                break;
            case 2:
                dropItems.add(6);
                dropItems.add(9);
                break;
            default:
                dropItems.add(9);
                break;
        }
        // Item 2 is download for online books and zoom for pictures, and hidden for other types;
        // e.g. setDropList(4) leaves only 9 in the list and shows the zoom label.
        TextView download = items.get(2);
        if (type == 1) {
            download.setText("下载");
            download.setVisibility(VISIBLE);
        } else if (type == 4) {
            download.setText("缩放");
            download.setVisibility(VISIBLE);
        } else {
            download.setVisibility(GONE);
        }
    }

    /** Drops the command groups from the "more" list. */
    public void clearCmdGroups() {
        // Like setDropList, this only affects the list built by the next showMoreMenu.
        cmdGroups.clear();
    }

    /**
     * Adds a group of viewer commands, with the string resource of each title, to the "more" list;
     * a click on one reports the command itself (100 and above) to the OnEventListener.
     */
    public void addCmdGroup(List<Integer> cmdIds, List<Integer> titleIds) {
        // cmdIds and titleIds are parallel, so titleIds needs at least as many entries as cmdIds.
        // Commands in BAR_CMDS are dropped, and a group left empty is not added, so it gets no
        // separator line. E.g. ids [101, 120] give a group holding just 120.
        List<int[]> group = new ArrayList<int[]>();
        for (int i = 0; i < cmdIds.size(); i++) {
            if (!BAR_CMDS.contains(cmdIds.get(i))) {
                group.add(new int[] {cmdIds.get(i), titleIds.get(i)});
            }
        }
        if (!group.isEmpty()) {
            cmdGroups.add(group);
        }
    }

    /** Whether the auto-scroll item, which the reading tip points at, is showing. */
    public boolean getListenIsVisible() {
        TextView v = items.get(31);
        // True only when both the bar and item 31 are visible; a missing item counts as hidden.
        return getVisibility() == VISIBLE && v != null && v.getVisibility() == VISIBLE;
    }

    public void show() {
        // The slide plays only on a real change, so a repeated show does not replay it.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            slide(-1, 0);
        }
    }

    public void hide() {
        // The popup is closed even when the bar is already hidden, so the list cannot stay open
        // without its bar.
        dismissMoreMenu();
        if (getVisibility() == VISIBLE) {
            slide(0, -1);
            setVisibility(GONE);
        }
    }

    /** Closes the "more" list, playing the given animation on it first. */
    public void menuhide(int aniRes) {
        // Held in a final local for the animation listener, because the field may be replaced or
        // cleared before the animation ends.
        final PopupWindow menu = moreMenu;
        if (menu == null || !menu.isShowing()) {
            return;
        }
        Animation ani = null;
        // An unknown animation resource ends in a plain dismiss rather than an exception.
        try {
            ani = AnimationUtils.loadAnimation(getContext(), aniRes);
        } catch (Exception e) {
            ani = null;
        }
        View content = menu.getContentView();
        if (ani == null || content == null) {
            menu.dismiss();
            return;
        }
        // The popup is dismissed only when the animation ends, so the list stays visible while it
        // plays. moreMenu stays set; a later dismissMoreMenu finds the window not showing and just
        // clears the field.
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menu.dismiss();
            }
        });
        content.startAnimation(ani);
    }

    /** Opens the "more" list under the "more" item. */
    public void showMoreMenu() {
        // Any open list is closed first, so at most one popup is held; the list is rebuilt from
        // dropItems and cmdGroups on every call.
        dismissMoreMenu();
        Context ctx = getContext();
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(VERTICAL);
        list.setBackgroundColor(BAR_COLOR);
        for (Integer entry : dropItems) {
            addEntry(list, entry, dropLabel(entry));
        }
        // Each command group starts with a 1px grey line, the first one included, which divides it
        // from the fixed entries.
        for (List<int[]> group : cmdGroups) {
            View line = new View(ctx);
            line.setBackgroundColor(Color.GRAY);
            list.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            for (int[] entry : group) {
                // entry[0] is the viewer command reported on click, entry[1] the string resource
                // of its title.
                addEntry(list, entry[0], ctx.getString(entry[1]));
            }
        }
        // The ScrollView lets a long list scroll instead of running off the screen.
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(list);
        // A focusable popup with a background and outside touches enabled closes when the user
        // touches outside it, and it receives the back key.
        PopupWindow menu = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        menu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menu.setOutsideTouchable(true);
        moreMenu = menu;
        View anchor = items.get(5);
        try {
            // Falls back to the bar itself when the "more" item is missing or hidden.
            menu.showAsDropDown(anchor != null && anchor.getVisibility() == VISIBLE ? anchor : this);
        } catch (Exception e) {
            // The bar is not attached to a window yet; there is nothing to drop the list from.
            moreMenu = null;
        }
    }

    private void addEntry(LinearLayout list, final int code, String label) {
        TextView tv = makeText(label, 15);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(dp(16), 0, dp(24), 0);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list closes before the listener runs, so whatever the command opens is not
                // covered by the popup.
                dismissMoreMenu();
                if (listener != null) {
                    listener.onClickItem(v, code);
                }
            }
        });
        list.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    }

    /**
     * Does nothing when no popup is held; otherwise it dismisses a showing one and then clears the
     * field.
     */
    private void dismissMoreMenu() {
        if (moreMenu != null) {
            if (moreMenu.isShowing()) {
                moreMenu.dismiss();
            }
            moreMenu = null;
        }
    }

    private static String dropLabel(int code) {
        switch (code) {
            case 6:
                return "搜索";
            case 7:
                return "书籍详情";
            case 8:
                return "书评";
            case 9:
                return "发送到桌面";
            default:
                // Codes outside 6 to 9 get an empty label.
                return "";
        }
    }

    private TextView addItem(int code, String text) {
        // The view from makeItem is added at full bar height and returned, so the caller can
        // adjust it, as the constructor does with back's id.
        TextView tv = makeItem(code, text, 15, 12);
        addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return tv;
    }
}
