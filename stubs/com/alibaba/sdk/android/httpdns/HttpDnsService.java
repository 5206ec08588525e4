/*
 * Stand-in for the Alibaba HTTPDNS SDK, which no registry serves: a small working replacement that
 * resolves with the platform resolver. This file: the resolving service.
 */
package com.alibaba.sdk.android.httpdns;

import java.util.ArrayList;

/** Host-name resolution with a cache and pre-resolving. */
public interface HttpDnsService {

    void setDegradationFilter(DegradationFilter filter);

    /** Resolves these hosts in the background so later lookups hit the cache. */
    void setPreResolveHosts(ArrayList<String> hosts);

    /** When true, an expired cached address is returned while a fresh lookup runs. */
    void setExpiredIPEnabled(boolean enabled);

    /**
     * The cached IP of host, or null (then a lookup starts in the background); null as well when
     * the degradation filter asks for plain DNS.
     */
    String getIpByHostAsync(String host);
}
