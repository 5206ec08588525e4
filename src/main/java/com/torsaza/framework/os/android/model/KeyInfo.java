/*
 * Holds a plain record of per-book key fields: a free chapter count, VIP and voucher payment
 * flags, and a check flag, each with a getter and setter and no other logic.
 */
package com.torsaza.framework.os.android.model;

public class KeyInfo {
    private String ifld;
    //免费阅读章节数量
    private int ifl;
    //如果为1，支付会员模式
    private int ivippay;
    //如果为1，支付卷模式
    private int iamtpay;
    //是否通过检验，如果为1是通过
    private String vok;

    public String getIfld() {
        return ifld;
    }

    public void setIfld(String ifld) {
        this.ifld = ifld;
    }

    public int getIfl() {
        return ifl;
    }

    public void setIfl(int ifl) {
        this.ifl = ifl;
    }

    public int getIvippay() {
        return ivippay;
    }

    public void setIvippay(int ivippay) {
        this.ivippay = ivippay;
    }

    public int getIamtpay() {
        return iamtpay;
    }

    public void setIamtpay(int iamtpay) {
        this.iamtpay = iamtpay;
    }

    public String getVok() {
        return vok;
    }

    public void setVok(String vok) {
        this.vok = vok;
    }
}
