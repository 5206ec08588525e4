/*
 * A plain holder for a user's profile, balances and membership, filled field by field. The
 * three-argument constructor sets only what registration needs and leaves the rest null or 0.
 */
package com.torsaza.framework.os.android.model.nbs;

/**
 * A user's profile and account on the book service, as "getuserinfo" and "getuseraccountinfo"
 * return it; also what registration sends (name, password, email).
 */
public class NBSUserInfo {

    public String name;
    public String password;
    public String email;
    /** Avatar image URL ("ic"). */
    public String avatar;
    public String nickName;
    public String sex;
    /** Membership level ("ulv"). */
    public String vip;
    /** 1 when signed in today ("issn"). */
    public int isSign;
    /** Profile modification time ("ufut"). */
    public String userInfoModifiedTime;
    /**
     * Mobile number; bindmod tells whether it is bound.
     */
    public String mobile;
    /** 1 when a mobile number is bound ("bindmob"). */
    public int bindmod;
    /** Account value ("uva"), a number as text. */
    public String unValue;
    /** Membership days left ("ulvr"). */
    public int vipday;
    /** Membership end "yyyy-MM-dd HH:mm:ss" ("ulve"). */
    public String memberUnuselessTime;
    /** Registration time ("ctm"). */
    public String userRegesterTime;
    /** The profile reply as JSON text, kept with the stored profile. */
    public String jsonData;
    /** Book coins bought ("ramt"). */
    public int cashBalance;
    /** Reward coins ("rpot"). */
    public int couponBalance;

    /**
     * Leaves every field at its default, ready to be filled from a reply.
     */
    public NBSUserInfo() {
    }

    public NBSUserInfo(String name, String password, String email) {
        this.name = name;
        this.password = password;
        this.email = email;
    }
}
