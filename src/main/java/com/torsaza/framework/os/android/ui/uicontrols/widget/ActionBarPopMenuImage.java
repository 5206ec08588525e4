/*
 * Clickable image that opens a PopMenu on a tap or on click(). The items are string resource ids,
 * and the other methods forward layout settings and reset to the menu.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Icon of an activity's title bar that opens a drop-down menu; the listener gets the menu as
 * the dialog and the chosen position as which.
 */
public class ActionBarPopMenuImage extends ImageView {

    private final PopMenu menu = new PopMenu(this);

    public ActionBarPopMenuImage(Context context) {
        this(context, null);
    }

    public ActionBarPopMenuImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // A view holds one click listener, so a caller's setOnClickListener would replace this
        // menu opening; click() would still open it.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
    }

    /** @param items string resource ids of the entries */
    public void setItems(int[] items, DialogInterface.OnClickListener listener) {
        menu.setItems(items, listener);
    }

    public void setDropdownListScaleWidth(float scale) {
        menu.setScaleWidth(scale);
    }

    /** Horizontal alignment of the menu to the icon (Gravity.LEFT, RIGHT or CENTER_HORIZONTAL). */
    public void setDropdownListGravity(int gravity) {
        menu.setGravity(gravity);
    }

    /** Removes the entries and closes the menu. */
    public void reset() {
        menu.reset();
    }

    /** Opens the menu as a tap would. */
    public void click() {
        // Same call as the tap handler, for opening the menu from code.
        menu.show();
    }
}
