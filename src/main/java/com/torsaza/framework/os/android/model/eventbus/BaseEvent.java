/*
 * A mutable event whose text starts null and whose flag starts false. Each has a getter and a
 * setter with no validation.
 */
package com.torsaza.framework.os.android.model.eventbus;

/**
 * An event of the app's event bus carrying an optional text and flag.
 */
public class BaseEvent {

    private String tagString;
    private boolean tagBoolean;

    public String getTagString() {
        return tagString;
    }

    public void setTagString(String tagString) {
        this.tagString = tagString;
    }

    public boolean isTagBoolean() {
        return tagBoolean;
    }

    public void setTagBoolean(boolean tagBoolean) {
        this.tagBoolean = tagBoolean;
    }
}
