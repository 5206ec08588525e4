/*
 * Adds nothing to ArrayList except a named type and a fixed serialVersionUID for serialization.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * A list of banners or cloud messages.
 */
public class NBSAdInfoSet extends ArrayList<NBSAdInfo> {
    private static final long serialVersionUID = 1L;
}
