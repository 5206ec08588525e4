/*
 * A plain comment holder whose only constructor takes all five values in field order. The fields
 * are public and can be changed afterwards.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * A reader's comment on a book ("getbookcomment": uid, un, dtm, cmc, sc).
 */
public class NBSBookComment {

    public String userId;
    public String userName;
    /** Time of the comment. */
    public String date;
    public String content;
    /** The reader's score. */
    public float score;

    public NBSBookComment(String userId, String userName, String date, String content, float score) {
        this.userId = userId;
        this.userName = userName;
        this.date = date;
        this.content = content;
        this.score = score;
    }
}
