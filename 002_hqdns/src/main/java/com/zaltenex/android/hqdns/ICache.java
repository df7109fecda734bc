/*
 * Contract for a per-host store of resolved IP lists, implemented by CacheImpl.
 */
package com.zaltenex.android.hqdns;

import java.util.List;

public interface ICache {
    void saveIP(String host, List<String> iplist);

    List<String> getIPs(String host);

    void removeIP(String host);

    boolean contain(String host);
}
