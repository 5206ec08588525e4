/*
 * Adds nothing to ArrayList except a named type and a fixed serialVersionUID.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * One page of comments on a book.
 */
public class NBSBookCommentSet extends ArrayList<NBSBookComment> {
    private static final long serialVersionUID = 1L;
}
