/*
 * Holds paired forward and backward effects for each kind of transition. The set...Ani methods
 * take one type and derive the backward one through AnimationFX.reverseType. setDuration gives all
 * nine effects the same length.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Page-turn sound and the transition effects of page turns, navigation, file changes and
 * entering or leaving full screen.
 */
public final class MultimediaSetting {
    /**
     * Equals the 400 ms used by AnimationFX's no-argument constructor, so setDefault leaves the
     * built durations as they are.
     */
    public static final int DEF_DURATION = 400;

    public boolean enableSoundFX;
    public AnimationFX aniFXTxtNextPage = new AnimationFX();
    public AnimationFX aniFXTxtPrevPage = new AnimationFX();
    public AnimationFX aniFXPicNextPage = new AnimationFX();
    public AnimationFX aniFXPicPrevPage = new AnimationFX();
    public AnimationFX aniFXNavigateFront = new AnimationFX();
    public AnimationFX aniFXNavigateBack = new AnimationFX();
    public AnimationFX aniFXFileChanged = new AnimationFX();
    public AnimationFX aniFXFullScreen = new AnimationFX();
    public AnimationFX aniFXNoneFullScreen = new AnimationFX();

    public MultimediaSetting() {
        setDefault();
    }

    public void setDefault() {
        enableSoundFX = false;
        // Text pages cover left going forward and cover right going back (14 and 15). Pictures
        // slide with 1 and 2. Navigation fades with 9, which reverses to itself.
        setTxtTurnPageAni(14);
        setPicTurnPageAni(1);
        setNavigationAni(9);
        aniFXFileChanged.fxType = 9;
        // The full-screen switches get a duration below but keep type 0, so isEnableFX stays false
        // for them until a type is set.
        aniFXFullScreen.fxType = AnimationFX.FX_NONE;
        aniFXNoneFullScreen.fxType = AnimationFX.FX_NONE;
        setDuration(DEF_DURATION);
    }

    /** Sets the text page-turn effect; the previous page plays it backward. */
    public void setTxtTurnPageAni(int type) {
        aniFXTxtNextPage.fxType = type;
        aniFXTxtPrevPage.fxType = AnimationFX.reverseType(type);
    }

    public void setPicTurnPageAni(int type) {
        aniFXPicNextPage.fxType = type;
        aniFXPicPrevPage.fxType = AnimationFX.reverseType(type);
    }

    public void setNavigationAni(int type) {
        aniFXNavigateFront.fxType = type;
        aniFXNavigateBack.fxType = AnimationFX.reverseType(type);
    }

    /** One duration for every effect. */
    public void setDuration(int duration) {
        // Only durations change here; every type stays as it was.
        aniFXTxtNextPage.fxDuration = duration;
        aniFXTxtPrevPage.fxDuration = duration;
        aniFXPicNextPage.fxDuration = duration;
        aniFXPicPrevPage.fxDuration = duration;
        aniFXNavigateFront.fxDuration = duration;
        aniFXNavigateBack.fxDuration = duration;
        aniFXFileChanged.fxDuration = duration;
        aniFXFullScreen.fxDuration = duration;
        aniFXNoneFullScreen.fxDuration = duration;
    }
}
