/*
 * A list of store recommendations with no behaviour beyond ArrayList.
 */
package com.torsaza.framework.os.android.model.nbs;

import java.util.ArrayList;

/**
 * The store's recommendations.
 */
public class NBSRecommendInfoSet extends ArrayList<NBSRecommendInfo> {
    private static final long serialVersionUID = 1L;
}
