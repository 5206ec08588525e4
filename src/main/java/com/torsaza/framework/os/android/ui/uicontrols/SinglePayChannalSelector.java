/*
 * Vertical radio list of the two fixed channel labels whose result is a position, not a view id.
 * Each button gets a generated id, and getSelect maps the group's checked id back to its position
 * in buttons. User taps reach the listener through the group's change callback. setSelect raises
 * the settingSelect flag around its own check so that this callback stays silent.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Choice of one pay channel: index 0 WeChat pay, index 1 Alipay. The activity maps an index to
 * the service's channel id.
 */
public class SinglePayChannalSelector extends LinearLayout {

    /** Told the index of the channel the user chose. */
    public interface OnChannalListener {
        void onChannal(int channalIndex);
    }

    /**
     * The order here fixes the index reported to the listener and accepted by setSelect.
     */
    private static final String[] CHANNELS = { "微信支付", "支付宝" };

    private final RadioGroup group;
    private final RadioButton[] buttons = new RadioButton[CHANNELS.length];
    private OnChannalListener listener;
    /**
     * True only while setSelect checks a button; the change callback runs inside setChecked and
     * skips the listener then.
     */
    private boolean settingSelect;

    public SinglePayChannalSelector(Context context) {
        this(context, null);
    }

    public SinglePayChannalSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        group = new RadioGroup(context);
        group.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < CHANNELS.length; i++) {
            RadioButton rb = new RadioButton(context);
            // RadioGroup tracks the checked button by id, so each button needs a distinct one.
            rb.setId(generateViewId());
            rb.setText(CHANNELS[i]);
            buttons[i] = rb;
            group.addView(rb, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Done before the group listener is set, so the default choice of index 0 is never
        // reported.
        buttons[0].setChecked(true);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                if (!settingSelect && listener != null) {
                    int index = getSelect();
                    // A checked id that matches no button yields -1, which is not reported.
                    if (index >= 0) {
                        listener.onChannal(index);
                    }
                }
            }
        });
        addView(group, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnChannalListener(OnChannalListener l) {
        listener = l;
    }

    /** @return index of the chosen channel, or -1 */
    public int getSelect() {
        // The group returns -1 when nothing is checked; that matches no button and falls through
        // to -1.
        int id = group.getCheckedRadioButtonId();
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /** Chooses a channel without telling the listener. */
    public void setSelect(int index) {
        // Indexes outside 0..1 are ignored and leave the current choice.
        if (index >= 0 && index < buttons.length) {
            settingSelect = true;
            buttons[index].setChecked(true);
            settingSelect = false;
        }
    }
}
