/*
 * Single-method callback that receives a Wo request's result object, or null on failure.
 */
package com.torsaza.framework.os.android.thirdpartyreader.util;

/** Result of a Wo reader request (RuqestUtlisWoReader); null when it failed. */
public interface IRequestCallBack {

    void getResult(Object result);
}
