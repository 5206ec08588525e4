/*
 * Plain dialog for an advert; it adds nothing to the platform Dialog beyond taking a context.
 */
package com.torsaza.framework.os.android.ui.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog for an advert on the book shelf (the shelf keeps a field of this type).
 */
public class AdvertDialog extends Dialog {

    public AdvertDialog(Context context) {
        super(context);
    }
}
