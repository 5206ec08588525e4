/*
 * Searches a text's links in list order. intersect finds the link under a position and findByName
 * the anchor a link points to; both return the first match.
 */
package com.torsaza.framework.model.viewer;

import java.util.ArrayList;

/**
 * The links (and anchors) of a text, in text order.
 */
public class HyperLinks extends ArrayList<HyperLink> {
    private static final long serialVersionUID = 1L;

    /** The link that covers text position pos and has a target, or null. */
    public HyperLink intersect(long pos) {
        for (HyperLink link : this) {
            // Null entries and entries without a url are passed over, so an anchor never counts as
            // a hit.
            if (link != null && !link.urlIsEmpty() && link.range.in(pos)) {
                return link;
            }
        }
        return null;
    }

    /** The anchor named name (case ignored), or null. */
    public HyperLink findByName(String name) {
        if (name != null) {
            for (HyperLink link : this) {
                if (link != null && link.name != null && link.name.equalsIgnoreCase(name)) {
                    return link;
                }
            }
        }
        return null;
    }
}
