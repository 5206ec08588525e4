/*
 * Keeps a static, lock-guarded stack of up to 256 spare TextLine objects that all pages share.
 * alloc pops the last freed line, or makes a new one, and resets it. free pushes a line back onto
 * the stack.
 */
package com.torsaza.framework.model.viewer;

import java.util.ArrayList;

/**
 * Reuses text lines, so that paging does not allocate a new line for every row read.
 */
public final class TextLinePool {
    private static final int MAX_POOLED = 256;
    private static final ArrayList<TextLine> pool = new ArrayList<TextLine>();

    private TextLinePool() {
    }

    /** An empty line, from the pool when one is there. */
    public static TextLine alloc() {
        TextLine line = null;
        synchronized (pool) {
            if (!pool.isEmpty()) {
                line = pool.remove(pool.size() - 1);
            }
        }
        if (line == null) {
            line = new TextLine();
        }
        line.init();
        line.bookmark.txtPos = 0;
        return line;
    }

    /** Gives a line that is no longer on any page back to the pool. */
    public static void free(TextLine line) {
        if (line != null) {
            synchronized (pool) {
                // The contains check keeps one line from being pooled twice and then handed to two
                // pages at once. Lines beyond 256 are left to the garbage collector.
                if (pool.size() < MAX_POOLED && !pool.contains(line)) {
                    pool.add(line);
                }
            }
        }
    }

    /** Drops the pooled lines (when the viewer closes). */
    public static void recycle() {
        synchronized (pool) {
            pool.clear();
        }
    }
}
