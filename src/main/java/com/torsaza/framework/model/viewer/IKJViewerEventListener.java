/*
 * Gives one callback per viewer event. Most take plain KJViewerEventArgs, while failed opens,
 * quick adjustments and animated refreshes carry their own argument types with extra data.
 */
package com.torsaza.framework.model.viewer;

/**
 * Receives the events a viewer raises (see KJViewerEventSwitch).
 */
public interface IKJViewerEventListener {
    void onChangeFile(KJViewerEventArgs args);

    void onChangeInnerFile(KJViewerEventArgs args);

    void onOpenFileFailed(KJViewerOpenFileFailedEventArgs args);

    void onChangeWorkAreaSize(KJViewerEventArgs args);

    void onChangeTheme(KJViewerEventArgs args);

    void onChangeRotateMode(KJViewerEventArgs args);

    void onChangeScreenMode(KJViewerEventArgs args);

    void onChangeScrollMode(KJViewerEventArgs args);

    void onChangeInfo(KJViewerEventArgs args);

    void onChangeBatteryInfo(KJViewerEventArgs args);

    void onEndOfFile(KJViewerEventArgs args);

    void onBeginOfFile(KJViewerEventArgs args);

    void onNavigationFailed(KJViewerEventArgs args);

    void onQuickAdjustment(KJViewerQuickAdjustmentEventArgs args);

    void onAniRefresh(KJViewerAniRefreshEventArgs args);
}
