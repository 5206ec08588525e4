/*
 * A settings panel for the text viewer's auto-scroll, inflated into this ScrollView. It reads the
 * scroll mode, wait time and scroll step from viewer.setting.txtSetting.settingScrollMode and
 * writes the user's changes straight back into that shared object. The mode row opens a
 * single-choice dialog built from two parallel string arrays: numeric values and display titles,
 * matched by index. Two SeekBar2 controls map 0-based progress to 1-based settings. The time label
 * is recomputed from both the wait time and the mode.
 */
package com.torsaza.framework.os.android.ui.page.seting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.viewer.KJViewer;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;
import com.torsaza.framework.os.android.ui.uicontrols.SeekBar2;

public class ReadingScrollPage extends ScrollView implements View.OnClickListener {

    private View scrollType;
    private KJViewer viewer;
    private SeekBar2 sbScrollTime;
    private SeekBar2 sbScrollDis;
    /**
     * Same context as the constructor argument; used only for resource lookups.
     */
    private Context ctx;

    public ReadingScrollPage(Context context, KJViewer viewer){
        super(context);
        this.viewer = viewer;
        this.ctx = context;
        // viewer must be assigned before this call because initUI reads its settings. The listener
        // fields are already initialized here, since field initializers run before the constructor
        // body.
        initUI(context);
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener1 = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags write the setting, so the programmatic setProgress in initUI
            // (fromUser false) never overwrites the saved value.
            if (fromUser) {
                // Progress 0..50 maps to waitTime 1..51. For example, progress 9 gives waitTime
                // 10, which setScrollTime shows as 70 ms in the ordinary modes.
                viewer.setting.txtSetting.settingScrollMode.waitTime = progress + 1;
                setScrollTime();
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener seekBarListener2 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Progress 0..7 maps to scrollPixels 1..8, and the label is updated with the same
                // 1-based value plus a unit suffix.
                viewer.setting.txtSetting.settingScrollMode.scrollPixels = progress + 1;
                ((TextView) findViewById(R.id.ajdust_margin_txt)).setText(progress + 1 + "像素");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    protected void initUI(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.page_read_scroll_seting, this, true);
        scrollType = findViewById(R.id.reading_scroll_type);
        scrollType.setOnClickListener(this);
        int scl = viewer.setting.txtSetting.settingScrollMode.scrollMode;
        String[] modes = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_value);
        // getCurrent returns the index of the value string equal to the current mode, or -1. That
        // index selects the matching title; when it is -1 or out of range, the label keeps its
        // layout text.
        int curret = getCurrent(scl, modes);
        String[] summary = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_title);
        if (curret > -1 && summary != null && curret < summary.length) {
            ((TextView) scrollType.findViewById(R.id.reading_scroll_txt)).setText(summary[curret]);
        }
        sbScrollTime = (SeekBar2) findViewById(R.id.ajdust_scroll_time);
        sbScrollTime.setOnSeekBarChangeListener(seekBarListener1);
        sbScrollTime.setKeyProgressIncrement(1);
        sbScrollTime.setDispBaseValue(1);
        // With max 50 and a base value of 1, the bar covers wait times 1 to 51.
        sbScrollTime.setMax(50);
        // Inverse of the listener's progress + 1 mapping, so the bar reopens at the stored wait
        // time.
        sbScrollTime.setProgress(viewer.setting.txtSetting.settingScrollMode.waitTime - 1);
        // Called explicitly because the setProgress above reports fromUser false, so the listener
        // does not refresh the label.
        setScrollTime();
        findViewById(R.id.adjust_scroll_time_view).setOnClickListener(this);
        sbScrollDis = (SeekBar2) findViewById(R.id.ajdust_margin);
        sbScrollDis.setOnSeekBarChangeListener(seekBarListener2);
        sbScrollDis.setKeyProgressIncrement(1);
        sbScrollDis.setDispBaseValue(1);
        sbScrollDis.setMax(7);
        sbScrollDis.setProgress(viewer.setting.txtSetting.settingScrollMode.scrollPixels - 1);
        ((TextView)findViewById(R.id.ajdust_margin_txt)).setText(viewer.setting.txtSetting.settingScrollMode.scrollPixels+"像素");
        findViewById(R.id.ajdust_margin_view).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The mode row is matched by reference. The two slider rows are told apart by view id.
        if (v.equals(scrollType)) {
            int scl = viewer.setting.txtSetting.settingScrollMode.scrollMode;
            String[] modes = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_value);
            int curret = getCurrent(scl, modes);
            // The current mode's index is preselected in the dialog, or -1 when the stored mode is
            // not in the values array.
            show(R.string.txt_set_scroll_mode, R.array.txt_set_scroll_mode_title, curret, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String[] arryValue = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_value);
                    String[] summary = ctx.getResources().getStringArray(R.array.txt_set_scroll_mode_title);
                    // which is checked against the values array only, so the titles array must be
                    // at least as long for summary[which] to stay in range.
                    if (which > -1 && which < arryValue.length) {
                        // The value strings are parsed as integers; a non-numeric entry would
                        // throw NumberFormatException here.
                        viewer.setting.txtSetting.settingScrollMode.scrollMode = Integer.parseInt(arryValue[which]);
                        ((TextView) scrollType.findViewById(R.id.reading_scroll_txt)).setText(summary[which]);
                    }
                }
            });
        } else {
            int id = v.getId();
            if (id == R.id.adjust_scroll_time_view) {
                if (sbScrollTime != null) {
                    sbScrollTime.showNext();
                }
            } else if (id == R.id.ajdust_margin_view) {
                if (sbScrollDis != null) {
                    sbScrollDis.showNext();
                }
            }
        }
    }

    private void show(int titleId, int choiceArryId, int current, DialogInterface.OnClickListener listener) {
        // The view's context must be an Activity, or this cast throws ClassCastException.
        Activity act = (Activity) getContext();
        AlertDialog dlg = new AlertDialog(act);
        dlg.setTitle(titleId);
        dlg.setSingleChoiceItems(choiceArryId, current, listener);
        // The only button has no listener of its own; the choice is applied in the item listener
        // as soon as it is tapped.
        dlg.setNegativeButton(R.string.ok, null);
        dlg.clearBlurBehind();
        dlg.show();
    }

    /**
     * Linear search comparing each entry with the decimal text of value, ignoring case. It returns
     * the first match, or -1 for a null array or no match. For example, value 2 in {"0","1","2"}
     * gives 2.
     */
    private int getCurrent(int value, String[] arry) {
        int i;
        if (arry != null) {
            int i1 = -1;
            for (i = 0; i < arry.length; ++i) {
                if (arry[i].equalsIgnoreCase("" + value)) {
                    i1 = i;
                    break;
                }
            }
            return i1;
        }
        return -1;
    }

    // Modes 2 and 3 use a coarser time step than the other scroll modes
    private void setScrollTime() {
        // Ordinary modes span 25 ms (waitTime 1) to 275 ms (waitTime 51), while modes 2 and 3 span
        // 50 ms to 2550 ms.
        int ms = viewer.setting.txtSetting.settingScrollMode.waitTime * 5 + 20;
        switch (viewer.setting.txtSetting.settingScrollMode.scrollMode) {
            case 2:
            case 3:
                ms = viewer.setting.txtSetting.settingScrollMode.waitTime * 50;
                break;
        }
        ((TextView) findViewById(R.id.adjust_scroll_time_txt)).setText(ms + "毫秒");
    }

}
