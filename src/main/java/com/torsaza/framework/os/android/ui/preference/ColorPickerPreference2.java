/*
 * Keeps a colour preference as a persisted int. The XML default is read as text starting with '#'
 * or as an int. The starting value comes from storage or that default. The row's widget frame gets
 * a small rounded swatch, which setColor repaints. A click opens ColorPickerDialog seeded with the
 * current colour, and its result passes through the change listener before it is shown, stored and
 * rebound.
 */
package com.torsaza.framework.os.android.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torsaza.framework.os.android.ui.uicontrols.ColorPickerDialog;

/**
 * Preference holding a colour (stored as an int). Its row shows a swatch of the colour; a click
 * opens the colour picker, and the chosen colour is stored if the change listener accepts it.
 */
@SuppressWarnings("deprecation")
public class ColorPickerPreference2 extends Preference {

    /**
     * Current colour, black until a default or stored value arrives; both the swatch and the
     * dialog read it.
     */
    private int color = Color.BLACK;
    /**
     * Swatch of the last bound row; null until onBindView runs, so setColor before binding only
     * records the colour.
     */
    private View swatch;

    public ColorPickerPreference2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPreference2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default starting with '#' is parsed as colour text, and a malformed one such as "#zz"
        // falls back to black; any other value is read as an int, black if absent.
        String s = a.getString(index);
        if (s != null && s.startsWith("#")) {
            try {
                return Color.parseColor(s);
            } catch (IllegalArgumentException e) {
                return Color.BLACK;
            }
        }
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // A default that is not an Integer, for example when none was given, falls back to the
        // current colour.
        int def = defaultValue instanceof Integer ? (Integer) defaultValue : color;
        setColor(restorePersistedValue ? getPersistedInt(def) : def);
        // A fresh default is written at once so the stored value matches what the swatch shows.
        if (!restorePersistedValue) {
            persistInt(color);
        }
    }

    /** Shows the given colour (the stored value is not changed). */
    public void setColor(int color) {
        this.color = color;
        updateSwatch();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Rows without a widget_frame get no swatch, and the colour then only shows in the dialog.
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            // Binding can run many times on recycled rows, so the old swatch is removed before a
            // new one is added.
            frame.removeAllViews();
            frame.setVisibility(View.VISIBLE);
            float density = getContext().getResources().getDisplayMetrics().density;
            // A 28dp square, for example 56 px at density 2.
            int size = (int) (28 * density);
            swatch = new View(getContext());
            frame.addView(swatch, new LinearLayout.LayoutParams(size, size));
            updateSwatch();
        }
    }

    private void updateSwatch() {
        if (swatch != null) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(color);
            d.setStroke(1, Color.GRAY);
            d.setCornerRadius(3 * getContext().getResources().getDisplayMetrics().density);
            swatch.setBackground(d);
            // A disabled preference shows its swatch at 40% opacity.
            swatch.setAlpha(isEnabled() ? 1f : 0.4f);
        }
    }

    @Override
    protected void onClick() {
        ColorPickerDialog picker = new ColorPickerDialog(getContext(), color);
        if (getTitle() != null) {
            picker.setTitle(getTitle());
        }
        picker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
                // A listener that returns false rejects the colour, and nothing is shown or
                // stored; notifyChanged makes the list rebind the row with the new swatch.
                if (callChangeListener(newColor)) {
                    setColor(newColor);
                    persistInt(newColor);
                    notifyChanged();
                }
            }
        });
        picker.show();
    }
}
