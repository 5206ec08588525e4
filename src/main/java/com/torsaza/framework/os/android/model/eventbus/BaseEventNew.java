/*
 * The fields are public, so subscribers read them directly. The Builder sets only the number, so
 * the text stays null unless it is assigned on the built event.
 */
package com.torsaza.framework.os.android.model.eventbus;

/**
 * An event of the app's event bus carrying a number and a text, built with its Builder.
 */
public class BaseEventNew {

    public int tagInt;
    public String tagString;

    /** Builds a BaseEventNew. */
    public static class Builder {

        /**
         * One event per Builder: build returns this same object every time, so a later withInt
         * call also changes events already built.
         */
        private final BaseEventNew event = new BaseEventNew();

        public Builder withInt(int value) {
            event.tagInt = value;
            return this;
        }

        public BaseEventNew build() {
            return event;
        }
    }
}
