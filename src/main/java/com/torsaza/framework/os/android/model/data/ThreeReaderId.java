/*
 * Both fields are public and can also be read through getters; either one stays null when the
 * configuration omits it.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * The app's ids on the third-party readers, from the service's reader configuration: the He
 * reader code ("heid") and the Wo reader channel ("woid").
 */
public class ThreeReaderId {

    public String heid;
    public String woid;

    public String getHeid() {
        return heid;
    }

    public String getWoid() {
        return woid;
    }
}
