/*
 * Stand-in for the Alibaba HTTPDNS SDK, which no registry serves: a small working replacement that
 * resolves with the platform resolver (InetAddress). This file: the service factory and the
 * service itself.
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Hands out the one HttpDnsService of the process. */
public final class HttpDns {

    private static HttpDnsService service;

    private HttpDns() {
    }

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        if (service == null) {
            // Context and accountId are ignored and one shared service is returned. The SDK
            // resolves through Alibaba's HTTPDNS servers for the account, while this stub asks the
            // platform resolver.
            service = new PlatformResolver();
        }
        return service;
    }

    /** Resolves through InetAddress and caches each address for a minute. */
    private static final class PlatformResolver implements HttpDnsService {

        /**
         * Uses a fixed one-minute TTL, where the SDK takes each record's TTL from the server's
         * answer.
         */
        private static final long TTL = 60 * 1000;

        private final ConcurrentHashMap<String, String> ips = new ConcurrentHashMap<String, String>();
        private final ConcurrentHashMap<String, Long> times = new ConcurrentHashMap<String, Long>();
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private volatile DegradationFilter filter;
        private volatile boolean expiredIpEnabled;

        @Override
        public void setDegradationFilter(DegradationFilter filter) {
            this.filter = filter;
        }

        @Override
        public void setPreResolveHosts(ArrayList<String> hosts) {
            if (hosts == null) {
                return;
            }
            for (String host : hosts) {
                resolveLater(host);
            }
        }

        @Override
        public void setExpiredIPEnabled(boolean enabled) {
            expiredIpEnabled = enabled;
        }

        @Override
        public String getIpByHostAsync(String host) {
            if (host == null || (filter != null && filter.shouldDegradeHttpDNS(host))) {
                return null;
            }
            String ip = ips.get(host);
            Long time = times.get(host);
            boolean expired = time == null || System.currentTimeMillis() - time > TTL;
            if (expired) {
                resolveLater(host);
                if (!expiredIpEnabled) {
                    return null;
                }
            }
            return ip;
        }

        private void resolveLater(final String host) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ips.put(host, InetAddress.getByName(host).getHostAddress());
                        times.put(host, System.currentTimeMillis());
                    } catch (Exception e) {
                        // unknown host: nothing cached, callers use plain DNS
                    }
                }
            });
        }
    }
}
