/*
 * Holds the values drawn in the info strip and formats them for display. The setters clean their
 * input, and assign snapshots another strip. isChanged compares the formatted text, so a caller
 * can keep a copy made with assign and redraw only when what would be shown differs.
 */
package com.torsaza.framework.model.viewer.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The information strip shown under the text in full screen: book title, clock, read percent
 * and battery level.
 */
public final class InfoArea {
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so this one shared instance is
     * used only while holding a lock on it.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);

    public boolean showBatteryIcon;
    /** Text size of the strip in pixels. */
    public int infoFontSize;

    private byte batteryLifePercent = 100;
    private float readPercent;
    private String bookTitle = "";
    private String timeString = "";

    public InfoArea() {
        setDefault(1.0f);
    }

    public void setDefault(float density) {
        showBatteryIcon = true;
        // Rounds to the nearest pixel: at density 1.5, 15 × 1.5 + 0.5 = 23.
        infoFontSize = (int) (15 * density + 0.5f);
    }

    /** Height of the strip in pixels. */
    public int height() {
        // Adds a third of the font size as margin, using integer division: size 23 gives 23 + 7 =
        // 30.
        return infoFontSize + infoFontSize / 3;
    }

    public byte getBatteryLifePercent() {
        return batteryLifePercent;
    }

    public void setBatteryLifePercent(byte life) {
        batteryLifePercent = life;
    }

    public void setReadPercent(float per) {
        // NaN or infinite input becomes 0, so the percent string never shows NaN or Infinity.
        readPercent = (Float.isNaN(per) || Float.isInfinite(per)) ? 0 : per;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String title) {
        bookTitle = title != null ? title : "";
    }

    public String getTimeString() {
        return timeString;
    }

    /** Sets the clock to the current time. */
    public void updateTime() {
        synchronized (TIME_FORMAT) {
            timeString = TIME_FORMAT.format(new Date());
        }
    }

    /** Read percent with one decimal, e.g. "45.3%". */
    public String getPercentString() {
        return String.format(Locale.US, "%.1f%%", readPercent * 100);
    }

    /** Copies what the strip shows. */
    public void assign(InfoArea src) {
        showBatteryIcon = src.showBatteryIcon;
        infoFontSize = src.infoFontSize;
        batteryLifePercent = src.batteryLifePercent;
        readPercent = src.readPercent;
        bookTitle = src.bookTitle;
        timeString = src.timeString;
    }

    /** True when the strip would show something different from old. */
    public boolean isChanged(InfoArea old) {
        // Percent is compared as one-decimal text, so 0.4531 and 0.4534 (both 45.3%) count as
        // unchanged. infoFontSize is not compared.
        return old == null || batteryLifePercent != old.batteryLifePercent || showBatteryIcon != old.showBatteryIcon
                || !getPercentString().equals(old.getPercentString()) || !bookTitle.equals(old.bookTitle)
                || !timeString.equals(old.timeString);
    }

    public String toString() {
        return bookTitle + "  " + timeString + "  " + getPercentString();
    }
}
