/*
 * A process-wide singleton in front of the HTTP DNS resolver. init creates HttpDnsImpl once, and
 * each lookup method forwards to it, returning null or doing nothing before init. Hosts on the
 * exclude list are never looked up or queued for resolution. changeResolveHost does not check that
 * list.
 */
package com.zaltenex.android.hqdns;

import android.content.Context;

import com.zaltenex.android.hqdns.impl.HttpDnsImpl;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class HQDns {

    private static HQDns ourInstance = new HQDns();

    public static HQDns getInstance() {
        return ourInstance;
    }

    private HQDns() {
    }

    private IHttpDns mHttpDns;

    public void init(Context context, OkHttpClient okHttpClient, String versionName, String appId) {
        // The default use-expiry is 10 * 60 * 1000 = 600000 ms, which is ten minutes.
        init(context, okHttpClient, versionName, appId, 10 * 60 * 1000L);
    }

    public void init(Context context, OkHttpClient okHttpClient, String versionName, String appId, long useIpExpireTime) {
        // Later init calls are ignored, so the first call's context, client and useIpExpireTime
        // stay in effect.
        if (mHttpDns == null) {
            mHttpDns = new HttpDnsImpl(context, okHttpClient, versionName, appId);
            //超过该时间不使用，就过期
            mHttpDns.setIpUseExpiredTime(useIpExpireTime);
        }
    }

    public String getUseIpByHost(String host) {
        if (mHttpDns != null && !mExcludeResolveHost.contains(host)) {
            return mHttpDns.getUseIpByHost(host);
        }
        return null;
    }

    public String getIpByHostSync(String host) {
        if (mHttpDns != null && !mExcludeResolveHost.contains(host)) {
            return mHttpDns.getIpByHost(host);
        }
        return null;
    }

    public String getIpByHostAsync(String host) {
        if (mHttpDns != null && !mExcludeResolveHost.contains(host)) {
            return mHttpDns.getIpByHostAsync(host);
        }
        return null;
    }

    public void addResolveHost(String host) {
        if (mHttpDns != null && !mExcludeResolveHost.contains(host)) {
            mHttpDns.addResolveHost(host);
        }
    }

    /**
     * 更换解析 ip
     * return: null 即失败
     */
    public synchronized String changeResolveHost(String host) {
        if (mHttpDns == null) {
            return null;
        }
        return mHttpDns.changeResolveIp(host);
    }

    /**
     * Matching uses equals, so excluded hosts must match exactly and are case-sensitive.
     * Duplicates are allowed.
     */
    private List<String> mExcludeResolveHost = new ArrayList<>(2);

    public void addExcludeResolveHost(String host) {
        mExcludeResolveHost.add(host);
    }

    public boolean isExcludeResolveHost(String host) {
        return mExcludeResolveHost.contains(host);
    }

    /**
     * Before init this does nothing, and the list is not kept for a later init.
     */
    public void setPreResolveHosts(List<String> hosts) {
        if (mHttpDns != null) {
            mHttpDns.setPreResolveHosts(hosts);
        }
    }
}
