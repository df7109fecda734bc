/*
 * Resolver contract held by HQDns. It covers single-IP and IP-list lookups, with forms whose first
 * lookup blocks and fully non-blocking forms, plus managing the set of resolved hosts. It also
 * sets how long a chosen IP stays in use and switches a host to its next IP. Lookups may return
 * null when no address is available.
 */
package com.zaltenex.android.hqdns;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public interface IHttpDns {

    /**
     * 获取单个host可用的ip<br>
     * 异步接口(首次获取ip堵塞)
     */
    @Nullable String getIpByHost(@NonNull String host);

    /**
     * 获取单个host可用的ip<br>
     * 完全异步的接口(不会堵塞)
     */
    @Nullable String getIpByHostAsync(@NonNull String host);

    /**
     * 获取单个host可用的ip(s)<br>
     * 异步接口(首次获取ip堵塞)
     */
    @Nullable List<String> getIpsByHost(@NonNull String host);

    /**
     * 获取单个host可用的ip(s)<br>
     * 完全异步的接口(不会堵塞)
     */
    @Nullable List<String> getIpsByHostAsync(@NonNull String host);

    void addResolveHost(String host);

    void removeResolveHost(String host);

    void setIpUseExpiredTime(long time);

    /**
     * 更换解析 ip 下一个
     */
    String changeResolveIp(String host);

    void setPreResolveHosts(List<String> hosts);

    String getUseIpByHost(String host);

}
