package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;

/**
 * Title bar of the book shelf: the user/sign-in button (R.id.ibtn_shelf_user), the title, the
 * search button (R.id.ibtn_search) and the "more" button (R.id.ibtn_more). A layout may supply
 * these views; otherwise the bar makes them.
 */
public class Titlebar extends LinearLayout {

    private OnClickListener menuListener;

    public Titlebar(Context context) {
        this(context, null);
    }

    public Titlebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (attrs == null) {
            ensureButtons();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ensureButtons();
    }

    /** Listener of the bar's buttons; it tells them apart by id. */
    public void setMenuActionClick(OnClickListener l) {
        ensureButtons();
        menuListener = l;
        int[] ids = { R.id.ibtn_shelf_user, R.id.ibtn_search, R.id.ibtn_more };
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(l);
            }
        }
    }

    public ImageButton getMoreBtn() {
        ensureButtons();
        return (ImageButton) findViewById(R.id.ibtn_more);
    }

    private void ensureButtons() {
        if (findViewById(R.id.ibtn_more) != null) {
            return;
        }
        Context ctx = getContext();
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        addView(button(R.id.ibtn_shelf_user, android.R.drawable.ic_menu_myplaces),
                new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(ctx);
        title.setText("书架");
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        addView(button(R.id.ibtn_search, android.R.drawable.ic_menu_search), new LinearLayout.LayoutParams(size, size));
        addView(button(R.id.ibtn_more, R.drawable.liebiao_selector), new LinearLayout.LayoutParams(size, size));
        if (menuListener != null) {
            setMenuActionClick(menuListener);
        }
    }

    private ImageButton button(int id, int icon) {
        ImageButton b = new ImageButton(getContext());
        b.setId(id);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
        try {
            b.setImageResource(icon);
        } catch (Exception e) {
            // Without its icon the button stays usable as an empty touch area.
        }
        return b;
    }
}
