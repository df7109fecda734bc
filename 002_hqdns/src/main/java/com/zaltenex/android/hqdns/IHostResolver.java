package com.zaltenex.android.hqdns;

import java.util.List;

/**
 * Asks the HTTP-DNS service for a host's IPs. The async call stores what it gets in the cache.
 */
public interface IHostResolver {
    List<String> resolveHost(String host);

    void resolveHostAsync(String host);
}
