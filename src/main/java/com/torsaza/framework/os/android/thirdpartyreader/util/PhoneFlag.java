/*
 * Three-way choice of third-party reader: undecided (the user picks), Wo, or He.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

/** Which third-party reader serves a book: the user chooses, Wo (China Unicom) or He (China Mobile). */
public enum PhoneFlag {
    CHOOSE, WOREADER, HEREADER
}
