/*
 * Holds one transition effect as a type code and a duration. reverseType maps each directional
 * type to its mirror, so a setting can derive the backward effect from the forward one. fxType and
 * fxDuration are public and may be set directly instead of through set.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * One transition effect: its type (0 none, 1/2 slide left/right, 3/4 slide up/down, 5/6 cover
 * up/down, 7/8 page curl forward/backward, 9 fade, 10 zoom fade, 11 shrink, 12/13 zoom, 14/15
 * cover left/right) and its duration in milliseconds.
 */
public final class AnimationFX implements Cloneable {
    public static final int FX_NONE = 0;

    public int fxType;
    public int fxDuration;

    public AnimationFX() {
        this(FX_NONE, 400);
    }

    public AnimationFX(int type, int duration) {
        set(type, duration);
    }

    public void set(int type, int duration) {
        fxType = type;
        fxDuration = duration;
    }

    public void init(AnimationFX src) {
        set(src.fxType, src.fxDuration);
    }

    /**
     * Both conditions must hold: type 0 with any duration, or any type with a duration of 0 or
     * less, plays nothing.
     */
    public boolean isEnableFX() {
        return fxType != FX_NONE && fxDuration > 0;
    }

    /** The effect that plays type in the opposite direction (next page versus previous page). */
    public static int reverseType(int type) {
        // Types without a mirror (0 and 9 to 13) and unknown values come back unchanged, so
        // reversing twice always returns the input.
        switch (type) {
            case 1: return 2;
            case 2: return 1;
            case 3: return 4;
            case 4: return 3;
            case 5: return 6;
            case 6: return 5;
            case 7: return 8;
            case 8: return 7;
            case 14: return 15;
            case 15: return 14;
            default: return type;
        }
    }

    public Object clone() {
        return new AnimationFX(fxType, fxDuration);
    }
}
