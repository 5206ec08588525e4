/*
 * A plain holder that pairs a header with its chapter items; list starts as an empty ArrayList and
 * head starts as null.
 */
package com.torsaza.framework.model.file.format.online;

import java.util.ArrayList;
import java.util.List;

/** Content of a KOC chapter cache file: its header and the chapters stored in it. */
public class KOCResource {
    public KOCHeader head;
    public List<OnlineResourceItem> list = new ArrayList<OnlineResourceItem>();
}
