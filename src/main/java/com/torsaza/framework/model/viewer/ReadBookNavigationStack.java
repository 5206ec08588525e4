/*
 * Keeps up to MAX_SIZE places, with cur pointing at the current one. push truncates forward
 * entries, appends the new place, trims the oldest and moves cur to the new place; goBack and
 * goFront only move cur.
 */
package com.torsaza.framework.model.viewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Back/forward history of reading places (as in a browser): push records the place being left;
 * going back and forward moves a cursor through the records.
 */
public class ReadBookNavigationStack {
    public static final int MAX_SIZE = 50;

    public List<BookUrl> stack = new ArrayList<BookUrl>();
    /** Index of the current place in stack, -1 when empty. */
    private int cur = -1;

    /**
     * Records a place as the current one; places ahead of the cursor are dropped. Unless
     * skipSameFileCheck is set, a place in the same file as the current one replaces it.
     */
    public void push(BookUrl url, boolean skipSameFileCheck) {
        if (url == null) {
            return;
        }
        // With 5 entries and cur at 2 after two goBack calls, a push drops entries 3 and 4 before
        // adding, so the forward history is lost.
        while (stack.size() > cur + 1) {
            stack.remove(stack.size() - 1);
        }
        // Replacing in place keeps one entry for consecutive places that isSameUrl counts as the
        // same; cur does not move.
        if (!skipSameFileCheck && cur >= 0 && url.isSameUrl(stack.get(cur))) {
            stack.set(cur, url);
            return;
        }
        stack.add(url);
        // Removing from the front shifts every index, so cur is set only afterwards and still
        // lands on the new entry.
        while (stack.size() > MAX_SIZE) {
            stack.remove(0);
        }
        cur = stack.size() - 1;
    }

    public boolean canBack() {
        return cur > 0;
    }

    public boolean canFront() {
        // Both are false on an empty stack, where cur is -1.
        return cur >= 0 && cur < stack.size() - 1;
    }

    /** The place before the current one, or null. */
    public BookUrl getBack() {
        return canBack() ? stack.get(cur - 1) : null;
    }

    /** The place after the current one, or null. */
    public BookUrl getFront() {
        return canFront() ? stack.get(cur + 1) : null;
    }

    public void goBack() {
        if (canBack()) {
            cur--;
        }
    }

    public void goFront() {
        if (canFront()) {
            cur++;
        }
    }
}
