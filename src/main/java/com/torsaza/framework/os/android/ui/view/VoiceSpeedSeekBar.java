package com.torsaza.framework.os.android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar of the read-aloud speed; the listener hears the chosen speed when the user lets go.
 */
public class VoiceSpeedSeekBar extends SeekBar {

    /** Told the speed when the user has finished moving the bar. */
    public interface OnSeekBarChangeListener {
        void onStopTrackingTouch(int progress);
    }

    private OnSeekBarChangeListener changeListener;

    public VoiceSpeedSeekBar(Context context) {
        this(context, null);
    }

    public VoiceSpeedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(seekBar.getProgress());
                }
            }
        });
    }

    public void setChangeListener(OnSeekBarChangeListener listener) {
        changeListener = listener;
    }
}
