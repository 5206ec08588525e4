/*
 * Carries one numeric stop code as a mutable value object.
 */
package com.torsaza.framework.os.android.vicereading;

/**
 * Why reading aloud stopped at a chapter boundary, handed back as a chapter-load result:
 * 1 the next chapter must be bought, 2 the book is only offered by the other reader, 3 the
 * network has to be turned on.
 */
public class ReadingStopReason {
    /**
     * The constructor and setter accept any int without checking it against the codes.
     */
    private int id;

    public ReadingStopReason(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
