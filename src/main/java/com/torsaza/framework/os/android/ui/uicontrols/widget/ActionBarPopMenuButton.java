/*
 * Button whose taps open a PopMenu built with this button. Every setter only forwards its value to
 * that menu, which holds the items and the listener.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Button that opens a drop-down menu (the "more" button of SimpleActionBar); the listener gets
 * the menu as the dialog and the chosen position as which.
 */
public class ActionBarPopMenuButton extends Button {

    private final PopMenu menu = new PopMenu(this);

    public ActionBarPopMenuButton(Context context) {
        super(context);
        // A later setOnClickListener call would replace this handler, and taps would no longer
        // open the menu.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });
    }

    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        menu.setItems(items, listener);
    }

    /** 4 opens the menu above the button; any other value below it. */
    public void setDropdownListVGravity(int vGravity) {
        // The value is passed through unchanged.
        menu.setVGravity(vGravity);
    }

    /** Vertical distance between button and menu, in dp. */
    public void setDropdownListVOffset(int offset) {
        // Forwarded as given; the menu applies it.
        menu.setVOffset(offset);
    }

    public void setDropdownListScaleWidth(float scale) {
        menu.setScaleWidth(scale);
    }
}
