/*
 * Owns the tool array of one document and sends every pointer event to the active tool, returning
 * false when there is none. init binds the tools to the document. Switching tools calls onDeactive
 * on the old one before onActive on the new one. clear and a fresh init always deactivate first,
 * so a dropped tool is never left active.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.IDocument;

/**
 * The tools of one document; exactly one of them, the active tool, gets the pointer events.
 */
public class KJViewerToolPool {
    private final IDocument doc;
    /**
     * Never null: it starts empty, and init replaces a null argument with an empty array, so size
     * and the loops need no null check.
     */
    private IKJViewerTool[] tools = new IKJViewerTool[0];
    private IKJViewerTool activeTool;

    public KJViewerToolPool(IDocument doc) {
        this.doc = doc;
    }

    /** Takes the tools (bound to this pool's document) and activates the one at activeIndex. */
    public void init(IKJViewerTool[] newTools, int activeIndex) {
        // Runs before the new tools are taken so that the previous active tool gets onDeactive.
        clear();
        tools = newTools != null ? newTools : new IKJViewerTool[0];
        for (IKJViewerTool tool : tools) {
            // Null entries are allowed. They are skipped here and by findByName, and get returns
            // them as null.
            if (tool != null) {
                tool.setDocument(doc);
            }
        }
        // An out-of-range index yields null and leaves no tool active.
        setActiveTool(get(activeIndex));
    }

    public int size() {
        return tools.length;
    }

    public IKJViewerTool get(int index) {
        // Out-of-range indexes, negative ones included, give null rather than throwing.
        return index >= 0 && index < tools.length ? tools[index] : null;
    }

    /** The tool called name (case ignored), or null. */
    public IKJViewerTool findByName(String name) {
        if (name != null) {
            for (IKJViewerTool tool : tools) {
                if (tool != null && tool.getName() != null && name.equalsIgnoreCase(tool.getName().toString())) {
                    return tool;
                }
            }
        }
        return null;
    }

    public IKJViewerTool getActiveTool() {
        return activeTool;
    }

    /** Deactivates the active tool and activates tool (null leaves no tool active). */
    public void setActiveTool(IKJViewerTool tool) {
        // Activating the current tool again does nothing, so it does not get onDeactive and
        // onActive a second time.
        if (tool == activeTool) {
            return;
        }
        IKJViewerTool old = activeTool;
        // Assigned before the callbacks, so during onDeactive the pool already reports the new
        // tool.
        activeTool = tool;
        if (old != null) {
            old.onDeactive();
        }
        if (tool != null) {
            tool.onActive();
        }
    }

    /** Deactivates the active tool and drops all tools. */
    public void clear() {
        setActiveTool(null);
        tools = new IKJViewerTool[0];
    }

    public boolean onPointDown(int keys, int x, int y) {
        return activeTool != null && activeTool.onPointDown(keys, x, y);
    }

    public boolean onPointMove(int keys, int x, int y) {
        return activeTool != null && activeTool.onPointMove(keys, x, y);
    }

    public boolean onPointUp(int keys, int x, int y) {
        return activeTool != null && activeTool.onPointUp(keys, x, y);
    }

    public boolean onPoint2Down(int keys, int x, int y, int x2, int y2) {
        return activeTool != null && activeTool.onPoint2Down(keys, x, y, x2, y2);
    }

    public boolean onPoint2Move(int keys, int x, int y, int x2, int y2) {
        return activeTool != null && activeTool.onPoint2Move(keys, x, y, x2, y2);
    }

    public boolean onPoint2Up(int keys, int x, int y, int x2, int y2) {
        return activeTool != null && activeTool.onPoint2Up(keys, x, y, x2, y2);
    }
}
