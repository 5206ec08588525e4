/*
 * Stand-in for the Alibaba HTTPDNS SDK, which no registry serves: a small working replacement that
 * resolves with the platform resolver. This file: the hook that turns HTTPDNS off for a host.
 */
package com.alibaba.sdk.android.httpdns;

/** Asked before each lookup; true means the caller should use plain DNS for that host. */
public interface DegradationFilter {

    boolean shouldDegradeHttpDNS(String hostName);
}
