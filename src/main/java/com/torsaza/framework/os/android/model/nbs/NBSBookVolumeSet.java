/*
 * An ordered list of a book's volumes that adds no behaviour to ArrayList.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * The volumes (chapters) of a book, in order.
 */
public class NBSBookVolumeSet extends ArrayList<NBSBookVolume> {
    private static final long serialVersionUID = 1L;
}
