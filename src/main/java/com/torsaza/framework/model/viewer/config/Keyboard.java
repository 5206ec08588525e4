/*
 * Maps each key to a viewer command code. setDefault supplies the defaults and clone makes an
 * independent copy.
 */
package com.torsaza.framework.model.viewer.config;

/**
 * Viewer command bound to each key (0 = none): the number keys 0-9, the direction keys,
 * enter, the volume keys and space.
 */
public final class Keyboard implements Cloneable {
    public int[] keyNum = new int[10];
    public int keyUp;
    public int keyDown;
    public int keyLeft;
    public int keyRight;
    public int keyEnter;
    public int keyVolUp;
    public int keyVolDown;
    public int keySpace;

    public Keyboard() {
        setDefault();
    }

    /** Up, left and volume-up turn back (117); down, right, volume-down and space turn on (116). */
    public void setDefault() {
        for (int i = 0; i < keyNum.length; i++) {
            keyNum[i] = 0;
        }
        keyUp = 117;
        keyDown = 116;
        keyLeft = 117;
        keyRight = 116;
        keyEnter = 120;
        keyVolUp = 117;
        keyVolDown = 116;
        keySpace = 116;
    }

    public Object clone() {
        // Builds a fresh instance instead of using Object.clone, so keyNum gets its own array. A
        // shared array would let a change to one keyboard's number keys show in the copy. The
        // defaults set by the constructor are all overwritten below.
        Keyboard k = new Keyboard();
        System.arraycopy(keyNum, 0, k.keyNum, 0, keyNum.length);
        k.keyUp = keyUp;
        k.keyDown = keyDown;
        k.keyLeft = keyLeft;
        k.keyRight = keyRight;
        k.keyEnter = keyEnter;
        k.keyVolUp = keyVolUp;
        k.keyVolDown = keyVolDown;
        k.keySpace = keySpace;
        return k;
    }
}
