/*
 * Holds one link or anchor of a text as a text range plus url and name. An entry with only a name
 * is an anchor that other links reach through HyperLinks.findByName.
 */
package com.torsaza.framework.model.viewer;

import java.io.Serializable;

/**
 * A link in a text document: the text range it covers, its target url ("page.htm#anchor",
 * "#anchor" or a network address) and, for an anchor, the name other links jump to.
 */
public class HyperLink implements Serializable {
    private static final long serialVersionUID = 1L;

    public TextRange range = new TextRange();
    public String url;
    public String name;

    public HyperLink() {
    }

    public HyperLink(long begin, long end, String url, String name) {
        range.begin = begin;
        range.end = end;
        this.url = url;
        this.name = name;
    }

    public boolean urlIsEmpty() {
        // A url of only spaces counts as empty, so HyperLinks.intersect passes over it.
        return url == null || url.trim().length() == 0;
    }

    /** True for a target on the network (http, https, ftp, mailto and the like). */
    public boolean isNetworkLink() {
        if (urlIsEmpty()) {
            return false;
        }
        String u = url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("ftp://")
                || u.startsWith("mailto:") || u.startsWith("www.");
    }
}
