/*
 * Stand-in for the FBReader EPUB engine (org.geometerplus), which renders EPUB books for the
 * reader's document type 4: the members the reader calls, keeping positions, options and the
 * table of contents, without laying out or drawing any text.
 */
package org.geometerplus.zlibrary.core.options;

/** A setting that takes one value of an enum. */
public class ZLEnumOption<T extends Enum<T>> {
    private T value;

    public ZLEnumOption(T defaultValue) {
        value = defaultValue;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T v) {
        if (v != null) {
            value = v;
        }
    }
}
