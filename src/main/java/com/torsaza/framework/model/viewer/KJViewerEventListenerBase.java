/*
 * Gives empty defaults for every IKJViewerEventListener callback, so a subclass overrides only the
 * events it needs, as PicDocument does with onChangeWorkAreaSize.
 */
package com.torsaza.framework.model.viewer;

/**
 * A viewer event listener that ignores every event; subclasses override what they need.
 */
public class KJViewerEventListenerBase implements IKJViewerEventListener {
    public void onChangeFile(KJViewerEventArgs args) {
    }

    public void onChangeInnerFile(KJViewerEventArgs args) {
    }

    /**
     * Failure events come with their own args type, which carries the path that failed.
     */
    public void onOpenFileFailed(KJViewerOpenFileFailedEventArgs args) {
    }

    public void onChangeWorkAreaSize(KJViewerEventArgs args) {
    }

    public void onChangeTheme(KJViewerEventArgs args) {
    }

    public void onChangeRotateMode(KJViewerEventArgs args) {
    }

    public void onChangeScreenMode(KJViewerEventArgs args) {
    }

    public void onChangeScrollMode(KJViewerEventArgs args) {
    }

    public void onChangeInfo(KJViewerEventArgs args) {
    }

    public void onChangeBatteryInfo(KJViewerEventArgs args) {
    }

    public void onEndOfFile(KJViewerEventArgs args) {
    }

    public void onBeginOfFile(KJViewerEventArgs args) {
    }

    public void onNavigationFailed(KJViewerEventArgs args) {
    }

    /**
     * Can arrive many times in one gesture; isAdjustFinished on the args marks the last one.
     */
    public void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs args) {
    }

    /**
     * Called once when an animation starts and once when it ends; isPlay tells which.
     */
    public void onAniRefresh(KJViewerAniRefreshEventArgs args) {
    }
}
