/*
 * Maps host names to IP addresses using an in-memory table of IPs in use, a persistent IP cache
 * and a host resolver. Each host in use has one ResolveHost holding a single chosen IP and an
 * expiry time. When that entry is missing or expired, the first IP is taken from the cached list,
 * the rest is saved back to the cache, and the taken IP becomes the host's new in-use entry. The
 * synchronous lookups fall back to resolveHost, the Async ones call resolveHostAsync and return
 * null, and changeResolveIp drops the in-use entry so the next cached IP is chosen.
 */
package com.zaltenex.android.hqdns.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zaltenex.android.hqdns.CacheImpl;
import com.zaltenex.android.hqdns.ICache;
import com.zaltenex.android.hqdns.IHostResolver;
import com.zaltenex.android.hqdns.IHttpDns;
import com.zaltenex.android.hqdns.internal.HostResolverImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

public class HttpDnsImpl implements IHttpDns {
    private static final String TAG = "HttpDns";
    private IHostResolver mResolver;
    /**
     * Host to the IP currently handed out; an entry lasts until it expires, removeResolveHost
     * drops it, or a later lookup replaces it.
     */
    private Map<String, ResolveHost> mUseHostMap = new HashMap<>(0);
    private ICache mCache;
    /**
     * Lifetime in milliseconds of an in-use IP; it stays 0 until setIpUseExpiredTime is called, so
     * such an entry counts as expired once the clock passes its creation time.
     */
    private long mIpUseExpiredTime;

    public static class ResolveHost {

        String host;
        String ip;
        long expiredTime;

        public ResolveHost() {
        }

        public ResolveHost(String host, String ip, long expiredTime) {
            this.host = host;
            this.ip = ip;
            this.expiredTime = expiredTime;
        }

        public static ResolveHost create(String host, String ip, long expiredTime) {
            return new ResolveHost(host, ip, expiredTime);
        }

        /**
         * Uses strictly greater, so an entry is still valid in the millisecond it expires: with
         * expiredTime 1000 it is valid at 1000 and expired at 1001.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expiredTime;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ResolveHost{");
            sb.append("host='").append(host).append('\'');
            sb.append(", ip='").append(ip).append('\'');
            sb.append(", expiredTime=").append(expiredTime);
            sb.append('}');
            return sb.toString();
        }
    }

    public HttpDnsImpl(Context context, OkHttpClient client, String versionName, String appId) {
        mCache = new CacheImpl(context);
        // The resolver is handed the same cache instance that this class reads from and writes to.
        mResolver = new HostResolverImpl(context, client, versionName, appId, 3, mCache);
    }

    @Override
    public String getIpByHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        ResolveHost resolveHost = mUseHostMap.get(host);
        if (resolveHost != null) {
            // An expired entry is dropped, and the lookup runs again without it to pick a fresh IP.
            if (resolveHost.isExpired()) {
                mUseHostMap.remove(host);
                // The recursion goes only one level deep, because the entry was just removed and
                // the second call takes the cache branch.
                return getIpByHost(host);
            } else {
                return resolveHost.ip;
            }
        } else {
            List<String> ipList = mCache.getIPs(host);
            if (ipList == null || ipList.isEmpty()) {
                // The resolver is asked only when the cache yields nothing, and its answer goes
                // through the same take-first step below.
                ipList = mResolver.resolveHost(host);
            }

            if (ipList != null && ipList.size() > 0) {
                // take the first ip into use and keep the rest cached
                String useIp = ipList.remove(0);
                // For example, with the list [a, b, c], a is returned and [b, c] is saved back, so
                // the next switch for this host picks b.
                mCache.saveIP(host, ipList);
                mUseHostMap.put(host, ResolveHost.create(host, useIp, getUseIpExpireTime()));
                return useIp;
            }
        }
        return null;
    }

    private long getUseIpExpireTime() {
        return System.currentTimeMillis() + mIpUseExpiredTime;
    }

    @Override
    public List<String> getIpsByHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        // Returns the whole cached list without taking an IP out of it and without touching the
        // in-use table.
        List<String> ips = mCache.getIPs(host);
        if (ips != null && ips.size() > 0) {
            return ips;
        }

        return mResolver.resolveHost(host);
    }

    @Override
    public void addResolveHost(String host) {
        // A host missing from the cache only triggers resolveHostAsync; no in-use entry is created
        // until a later lookup finds cached IPs.
        if (!mCache.contain(host)) {
            mResolver.resolveHostAsync(host);
        } else {
            List<String> ipList = mCache.getIPs(host);
            if (ipList != null && ipList.size() > 0) {
                String useIp = ipList.remove(0);
                mCache.saveIP(host, ipList);
                mUseHostMap.put(host, ResolveHost.create(host, useIp, getUseIpExpireTime()));
            }
        }
    }

    @Override
    public void removeResolveHost(String host) {
        mUseHostMap.remove(host);
    }

    @Override
    public void setIpUseExpiredTime(long expiredTime) {
        mIpUseExpiredTime = expiredTime;
    }

    @Override
    public String changeResolveIp(String host) {
        // Dropping the entry first forces getIpByHost past the in-use table, so it takes the next
        // cached IP, or calls the resolver when the cached list is empty.
        removeResolveHost(host);
        return getIpByHost(host);
    }

    @Override
    public @Nullable
    String getIpByHostAsync(@NonNull String host) {
        ResolveHost resolveHost = mUseHostMap.get(host);
        if (resolveHost != null) {
            if (resolveHost.isExpired()) {
                mUseHostMap.remove(host);
            } else {
                return resolveHost.ip;
            }
        }

        // An expired entry falls straight through to the cache within the same call.
        List<String> ipList = mCache.getIPs(host);
        if (ipList != null && ipList.size() > 0) {
            String useIp = ipList.remove(0);
            mCache.saveIP(host, ipList);
            mUseHostMap.put(host, ResolveHost.create(host, useIp, getUseIpExpireTime()));
            return useIp;
        }

        // With nothing in use and nothing cached, resolveHostAsync is called and null tells the
        // caller that no IP is available on this call.
        mResolver.resolveHostAsync(host);
        return null;
    }

    @Override
    public @Nullable
    List<String> getIpsByHostAsync(@NonNull String host) {
        List<String> ips = mCache.getIPs(host);
        if (ips != null && ips.size() > 0) {
            return ips;
        }
        mResolver.resolveHostAsync(host);
        return null;
    }

    @Override
    public void setPreResolveHosts(List<String> hosts) {
        if (hosts != null) {
            for (String host : hosts) {
                addResolveHost(host);
            }
        }
    }

    @Override
    public String getUseIpByHost(String host) {
        // Never calls the resolver: with neither a valid in-use entry nor cached IPs it returns
        // null, and an expired entry is overwritten by the put below rather than removed first.
        ResolveHost resolveHost = mUseHostMap.get(host);
        if (resolveHost != null && !resolveHost.isExpired()) {
            return resolveHost.ip;
        }

        List<String> ipList = mCache.getIPs(host);
        if (ipList != null && ipList.size() > 0) {
            String useIp = ipList.remove(0);
            mCache.saveIP(host, ipList);
            mUseHostMap.put(host, ResolveHost.create(host, useIp, getUseIpExpireTime()));
            return useIp;
        }
        return null;
    }
}
