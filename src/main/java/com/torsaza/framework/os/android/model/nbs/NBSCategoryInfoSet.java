/*
 * A list of store categories or rank lists with no behaviour beyond ArrayList.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * The store's categories or rank lists.
 */
public class NBSCategoryInfoSet extends ArrayList<NBSCategoryInfo> {
    private static final long serialVersionUID = 1L;
}
