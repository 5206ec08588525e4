/*
 * An ArrayList of ListItem rows that adds no behaviour of its own.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import java.util.ArrayList;

/**
 * The rows of a list control.
 */
public class ListDataModel extends ArrayList<ListItem> {

    private static final long serialVersionUID = 1L;
}
