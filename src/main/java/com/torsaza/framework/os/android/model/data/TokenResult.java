/*
 * Gson fills code and access_token from keys of the same name, underscore included; both stay null
 * when absent.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * Reply of the Wo reader's token request (Gson).
 */
public class TokenResult {

    private String code;
    private String access_token;

    public String getCode() {
        return code;
    }

    public String getAccess_token() {
        return access_token;
    }
}
