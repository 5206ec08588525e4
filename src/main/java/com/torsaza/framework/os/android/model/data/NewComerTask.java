/*
 * Gson fills both fields by name. A missing state reads as 0, which matches neither listed state.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * The user's newcomer task (Gson, "getusertask"): its id and state (2 the 7-day membership offer
 * is open, 4 done).
 */
public class NewComerTask {

    private String taskid;
    private int state;

    public int getState() {
        return state;
    }
}
