package com.torsaza.framework.os.android.vicereading;

/**
 * One paragraph of the book as read aloud; the reader frame keeps the paragraph picked with the
 * speak line while a touch is in progress.
 */
public class ReadingParagraph {
}
