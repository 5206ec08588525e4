package com.torsaza.framework.model.file.format.online;

/** The screen that shows the online book store pages, told when the book page stack changes. */
public interface IOnlineViewerCallback {
    /**
     * @param type   kind of the book page now shown (OnlineBookPageManager TYPE_VIEW_* value)
     * @param isRead true for the offline (cached book) kind
     */
    void updateView(int type, boolean isRead);
}
