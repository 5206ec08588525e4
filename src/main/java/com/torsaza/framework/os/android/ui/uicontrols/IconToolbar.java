/*
 * Manages up to five tab items, each found through getItem or built by createItem, with its icons
 * and tip id kept in arrays indexed by item. initItem must run for an index before setPressed and
 * setItemTips fully affect it, since it stores the icons and tip id, wires the click listeners and
 * shows the item. setPressed swaps icons and label colours across all items, and setItemTips
 * toggles the dots of the items sharing a tip id. Labels come from the itemLabels attribute and
 * are used only by items built here.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

/**
 * Tab bar of icon items (ids toolbar_item1..5). Each item has a normal and a pressed icon, and the
 * word the layout gives it (attribute itemLabels) under the icon; the selected item shows its
 * pressed icon and word colour. An item may also show a red dot, bound to a tip id.
 */
public class IconToolbar extends AbsToolbar {

    /**
     * Size of every per-item array; initItem ignores indexes outside 0 to 4.
     */
    private static final int MAX_ITEMS = 5;
    /**
     * Tag that marks an item's label, so setPressed can find it with findViewWithTag.
     */
    private static final String LABEL = "label";
    private static final int NORMAL_TEXT = 0xff888888;
    private static final int PRESSED_TEXT = 0xffe53935;

    /**
     * Icon resources per index; 0 means unset, and setIcon leaves the image alone for 0.
     */
    private final int[] normalIcons = new int[MAX_ITEMS];
    private final int[] pressedIcons = new int[MAX_ITEMS];
    /**
     * Tip id per index; the constructor fills it with -1 before any item is set up.
     */
    private final int[] tipIds = new int[MAX_ITEMS];
    /**
     * Dot views are filled only for items built by createItem; an item that came from the layout
     * has none, so setItemTips skips it.
     */
    private final View[] tipViews = new View[MAX_ITEMS];
    /**
     * Empty unless the layout sets itemLabels; an index past its end gets an icon with no word.
     */
    private CharSequence[] labels = new CharSequence[0];

    public IconToolbar(Context context) {
        this(context, null);
    }

    public IconToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IconToolbar);
            CharSequence[] words = ta.getTextArray(R.styleable.IconToolbar_itemLabels);
            if (words != null) {
                labels = words;
            }
            // The TypedArray is recycled once the labels are read.
            ta.recycle();
        }
        for (int i = 0; i < MAX_ITEMS; i++) {
            tipIds[i] = -1;
        }
    }

    @Override
    public int getmaxItemCount() {
        return MAX_ITEMS;
    }

    /**
     * Sets up item index (0-based), creating it when the layout has none.
     *
     * @param tipId id under which setItemTips shows this item's red dot
     */
    public void initItem(int index, int iconRes, int pressedIconRes, int tipId) {
        if (index < 0 || index >= MAX_ITEMS) {
            return;
        }
        // An item already present is reused; otherwise createItem builds one and inserts it in
        // index order.
        View item = getItem(index);
        if (item == null) {
            item = createItem(index);
        }
        normalIcons[index] = iconRes;
        pressedIcons[index] = pressedIconRes;
        tipIds[index] = tipId;
        item.setOnClickListener(this);
        item.setOnLongClickListener(this);
        item.setVisibility(VISIBLE);
        // The icon follows the item's current selection, so setting up an item that is already
        // selected keeps its pressed icon.
        setIcon(item, item.isSelected() ? pressedIconRes : iconRes);
    }

    /** Shows or hides the red dot of the items bound to tipId. */
    public void setItemTips(int tipId, boolean show) {
        for (int i = 0; i < MAX_ITEMS; i++) {
            if (tipIds[i] == tipId && tipViews[i] != null) {
                tipViews[i].setVisibility(show ? VISIBLE : GONE);
            }
        }
    }

    /** Selects item index: it shows its pressed icon, the others their normal one. */
    public void setPressed(int index) {
        for (int i = 0; i < MAX_ITEMS; i++) {
            View item = getItem(i);
            if (item != null) {
                boolean sel = i == index;
                item.setSelected(sel);
                int res = sel ? pressedIcons[i] : normalIcons[i];
                // An index never set up keeps its current image instead of losing it.
                if (res != 0) {
                    setIcon(item, res);
                }
                // An item without a tagged label changes only its icon.
                TextView label = item.findViewWithTag(LABEL);
                if (label != null) {
                    label.setTextColor(sel ? PRESSED_TEXT : NORMAL_TEXT);
                }
            }
        }
    }

    private View createItem(int index) {
        Context ctx = getContext();
        FrameLayout item = new FrameLayout(ctx);
        item.setId(ItemIds[index]);
        float density = getResources().getDisplayMetrics().density;
        ImageView icon = new ImageView(ctx);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A labelled item gets a 26 dp icon, scaled to fit, above an 11 sp word; an unlabelled one
        // gets only an icon, centred and shrunk to fit when too large.
        if (index < labels.length) {
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Icon over its word, centred in the item.
            LinearLayout column = new LinearLayout(ctx);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            int side = (int) (26 * density);
            column.addView(icon, new LinearLayout.LayoutParams(side, side));
            TextView label = new TextView(ctx);
            label.setTag(LABEL);
            label.setText(labels[index]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            label.setTextColor(NORMAL_TEXT);
            column.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            item.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            item.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // The dot is 8 dp, hidden until setItemTips shows it, and sits 4 dp below the top and 16
        // dp from the right edge.
        int dot = (int) (8 * density);
        View tip = new View(ctx);
        GradientDrawable red = new GradientDrawable();
        red.setShape(GradientDrawable.OVAL);
        red.setColor(0xffe53935);
        tip.setBackground(red);
        tip.setVisibility(GONE);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(dot, dot, Gravity.TOP | Gravity.RIGHT);
        tlp.topMargin = (int) (4 * density);
        tlp.rightMargin = (int) (16 * density);
        item.addView(tip, tlp);
        tipViews[index] = tip;
        // Items keep their index order, so item n is added after the items before it.
        int at = 0;
        for (int i = 0; i < index; i++) {
            View prev = getItem(i);
            if (prev != null && prev.getParent() == this) {
                at = indexOfChild(prev) + 1;
            }
        }
        // Zero width with weight 1 shares the bar's width equally among the items.
        addView(item, at, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        return item;
    }

    private static void setIcon(View item, int res) {
        if (res == 0) {
            return;
        }
        ImageView iv = findImage(item);
        if (iv != null) {
            iv.setImageResource(res);
        } else {
            // An item with no ImageView anywhere inside shows the icon as its background instead.
            item.setBackgroundResource(res);
        }
    }

    /**
     * Depth-first search that returns the first ImageView found, the view itself included, or null
     * when there is none.
     */
    private static ImageView findImage(View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ImageView iv = findImage(vg.getChildAt(i));
                if (iv != null) {
                    return iv;
                }
            }
        }
        return null;
    }
}
