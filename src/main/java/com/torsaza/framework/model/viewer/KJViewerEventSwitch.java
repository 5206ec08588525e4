/*
 * Sends each viewer event to the registered listeners. Every fire method walks the list in
 * insertion order and calls the matching callback with the same args object. Because the list is a
 * CopyOnWriteArrayList, each loop iterates the array as it was when the loop began, so adding or
 * removing listeners inside a callback neither throws nor changes who receives the current event.
 * A listener that throws stops the remaining listeners from receiving that event.
 */
package com.torsaza.framework.model.viewer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a viewer's event listeners and sends each event to all of them, in the order they were
 * added. Listeners may add or remove listeners while an event is being sent; the change applies
 * from the next event.
 */
public class KJViewerEventSwitch {
    /**
     * Every add or remove copies the backing array, while iteration takes no lock; this is what
     * lets a listener unregister itself from inside its own callback.
     */
    private final List<IKJViewerEventListener> listeners = new CopyOnWriteArrayList<IKJViewerEventListener>();

    public void addListener(IKJViewerEventListener listener) {
        // Null and duplicate listeners are ignored, so a listener registered twice still gets each
        // event once. contains compares with equals.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IKJViewerEventListener listener) {
        // Removing a listener that is not registered, or null, changes nothing.
        listeners.remove(listener);
    }

    /**
     * Clearing during a fire call still lets the running loop finish over its snapshot.
     */
    public void clearListener() {
        listeners.clear();
    }

    /**
     * The same args instance goes to every listener, so a field one listener changes is seen by
     * the listeners after it.
     */
    public void fireChangeFileEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeFile(args);
        }
    }

    public void fireChangeInnerFile(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeInnerFile(args);
        }
    }

    public void fireOpenFileFailedEvent(KJViewerOpenFileFailedEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onOpenFileFailed(args);
        }
    }

    public void fireChangeWorkAreaSizeEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeWorkAreaSize(args);
        }
    }

    public void fireChangeThemeEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeTheme(args);
        }
    }

    public void fireChangeScreenModeEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeScreenMode(args);
        }
    }

    public void fireChangeScrollModeEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeScrollMode(args);
        }
    }

    public void fireChangeInfoEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeInfo(args);
        }
    }

    public void fireChangeBatteryInfoEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onChangeBatteryInfo(args);
        }
    }

    public void fireEndOfFileEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onEndOfFile(args);
        }
    }

    public void fireBeginOfFileEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onBeginOfFile(args);
        }
    }

    public void fireNavigationFailedEvent(KJViewerEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onNavigationFailed(args);
        }
    }

    public void fireQuickAdjustmentEvent(KJViewerQuickAdjustmentEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onQuickAdjustment(args);
        }
    }

    public void fireAniRefreshEvent(KJViewerAniRefreshEventArgs args) {
        for (IKJViewerEventListener l : listeners) {
            l.onAniRefresh(args);
        }
    }
}
