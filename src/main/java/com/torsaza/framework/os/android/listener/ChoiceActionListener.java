package com.torsaza.framework.os.android.listener;

/**
 * Choices of the bookshelf's "more" menu.
 */
public interface ChoiceActionListener {

    /** Import books in a batch. */
    void importBooks();

    /** Show the shelf as a list (true) or as a grid. */
    void setShelfStyle(boolean isList);

    /** Hide or show the back button. */
    void hideBack(boolean hide);

    /** Open the user centre. */
    void gotoUserCenter();
}
