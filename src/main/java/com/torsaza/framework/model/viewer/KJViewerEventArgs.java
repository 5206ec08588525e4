/*
 * Base of the viewer event data classes; the no-argument constructor leaves sender null.
 */
package com.torsaza.framework.model.viewer;

/**
 * Arguments of a viewer event; sender is the object that raised it (may be null).
 */
public class KJViewerEventArgs {
    public Object sender;

    public KJViewerEventArgs() {
    }

    public KJViewerEventArgs(Object sender) {
        this.sender = sender;
    }
}
