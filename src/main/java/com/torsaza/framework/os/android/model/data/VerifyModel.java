/*
 * Gson fills the three strings from keys of the same name. The expiry time stays a string, so it
 * must be parsed before it can be compared with the clock.
 */
package com.torsaza.framework.os.android.model.data;

/**
 * Reply of the Wo reader's token check (Gson): the token state and its expiry time.
 */
public class VerifyModel {

    private String code;
    private String access_token_state;
    private String expire_time;

    public String getCode() {
        return code;
    }

    public String getAccess_token_state() {
        return access_token_state;
    }

    public String getExpire_time() {
        return expire_time;
    }
}
