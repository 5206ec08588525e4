/*
 * Keeps one render object per document type in a static map shared by the whole process. Views put
 * theirs in with registerRender, and documents fetch it through createRender, which hands back
 * that same shared object rather than a new one. All access locks on the class.
 */
package com.torsaza.framework.model.viewer;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders for each document type (1 text, 2 HTML, 3 picture, 4 EPUB), registered by the views
 * that draw them and handed to new documents.
 */
public final class DocumentRenderFactory {
    private static final Map<Integer, IDocumentRender> renders = new HashMap<Integer, IDocumentRender>();

    private DocumentRenderFactory() {
    }

    /**
     * A null render clears the type, the same as unregisterRender.
     */
    public static synchronized void registerRender(int docType, IDocumentRender render) {
        if (render == null) {
            renders.remove(docType);
        } else {
            renders.put(docType, render);
        }
    }

    /** Removes the render of docType. */
    public static synchronized void unregisterRender(int docType) {
        renders.remove(docType);
    }

    /** The render registered for docType, or null when no view has registered one. */
    public static synchronized IDocumentRender createRender(int docType) {
        return renders.get(docType);
    }
}
