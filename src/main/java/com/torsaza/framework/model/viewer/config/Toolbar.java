/*
 * Keeps three five-slot command arrays, filled from the DEF_ tables. Subtracting the current bar
 * from a candidate list gives the commands left over for the user to swap in.
 */
package com.torsaza.framework.model.viewer.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands on the reader's toolbar (five slots each for text, picture and HTML documents),
 * the commands that may be put there, and the command sets offered at the end or the beginning
 * of a file.
 */
public final class Toolbar {
    /**
     * The setDef methods copy exactly this many entries, so each DEF_ table must hold at least
     * five or System.arraycopy throws IndexOutOfBoundsException.
     */
    public static final int TOOLBAR_SIZE = 5;

    /** 111 chapters, 104 bookmark, 134 reading settings, 144 day/night, 107 menu. */
    public static final int[] DEF_TXT_CMDS = {111, 104, 134, 144, 107};
    /** 105/106 previous/next picture, 174 zoom mode, 119 rotate, 107 menu. */
    public static final int[] DEF_PIC_CMDS = {105, 106, 174, 119, 107};
    /** 111 chapters, 104 bookmark, 124 back, 123 forward, 107 menu. */
    public static final int[] DEF_HTML_CMDS = {111, 104, 124, 123, 107};

    /** Every command a text toolbar slot may hold. */
    public static final int[] TXT_CANDIDATE_CMDS = {100, 101, 104, 107, 108, 109, 111, 119, 120, 126, 130, 131, 133, 134,
            136, 137, 142, 143, 144, 145, 121, 122, 105, 106, 102};
    public static final int[] PIC_CANDIDATE_CMDS = {104, 105, 106, 107, 109, 111, 119, 120, 130, 133, 174, 102};
    public static final int[] HTML_CANDIDATE_CMDS = {101, 104, 107, 109, 111, 119, 120, 121, 122, 123, 124, 130, 133,
            170, 171, 102};

    /** Offered at the end of a plain file: next file, open a file, chapters, quit. */
    public static final int[] CATEGORY_CONTEXT_END_OF_FILE_CMDS = {106, 109, 111, 102};
    /** Offered at the end of a container book: next chapter, inner files, next file, quit. */
    public static final int[] CATEGORY_CONTEXT_END_OF_COMPOSITE_FILE_CMDS = {121, 130, 106, 102};
    /** Offered at the beginning of a plain file: previous file, open a file, chapters, quit. */
    public static final int[] CATEGORY_CONTEXT_BEGIN_OF_FILE_CMDS = {105, 109, 111, 102};
    /** Offered at the beginning of a container book: previous chapter, inner files, previous file, quit. */
    public static final int[] CATEGORY_CONTEXT_BEGIN_OF_COMPOSITE_FILE_CMDS = {122, 130, 105, 102};

    /**
     * Each bar has its own array, so editing a slot never changes the shared DEF_ tables.
     */
    public int[] txtCmds = new int[TOOLBAR_SIZE];
    public int[] picCmds = new int[TOOLBAR_SIZE];
    public int[] htmlCmds = new int[TOOLBAR_SIZE];

    public Toolbar() {
        setDefTxtCmds();
        setDefPicCmds();
        setDefHtmlCmds();
    }

    public void setDefTxtCmds() {
        System.arraycopy(DEF_TXT_CMDS, 0, txtCmds, 0, TOOLBAR_SIZE);
    }

    public void setDefPicCmds() {
        System.arraycopy(DEF_PIC_CMDS, 0, picCmds, 0, TOOLBAR_SIZE);
    }

    public void setDefHtmlCmds() {
        System.arraycopy(DEF_HTML_CMDS, 0, htmlCmds, 0, TOOLBAR_SIZE);
    }

    /** The text commands not on the toolbar, which may be swapped in. */
    public int[] getTxtExcludeCmds() {
        return exclude(TXT_CANDIDATE_CMDS, txtCmds);
    }

    public int[] getPicExcludeCmds() {
        return exclude(PIC_CANDIDATE_CMDS, picCmds);
    }

    public int[] getHtmlExcludeCmds() {
        return exclude(HTML_CANDIDATE_CMDS, htmlCmds);
    }

    /**
     * Keeps the order of all and drops each entry found anywhere in used, with one linear scan per
     * entry. Example: the default text bar removes 111, 104, 134, 144 and 107 from the 25 text
     * candidates, leaving 20 that start 100, 101, 108, 109. Entries in used that are not
     * candidates have no effect, and an empty used returns every entry of all.
     */
    private static int[] exclude(int[] all, int[] used) {
        List<Integer> rest = new ArrayList<Integer>();
        for (int cmd : all) {
            boolean onBar = false;
            for (int u : used) {
                if (u == cmd) {
                    onBar = true;
                    break;
                }
            }
            if (!onBar) {
                rest.add(cmd);
            }
        }
        // The boxed list is copied into an int array of exactly its size, so the result length
        // equals the number of commands left.
        int[] result = new int[rest.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rest.get(i);
        }
        return result;
    }
}
