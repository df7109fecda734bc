/*
 * Asks an HTTP resolver service for the addresses of a host name, either blocking and returning
 * the list or in the background saving it into the given ICache. Both paths send the same
 * host2allip GET with version, epoch-second time, app id, host and an MD5 token, and parse the
 * reply as HostIp. They share two counters: mIpIndex walks round the server list, and mTryIndex
 * caps attempts at the retry count and is reset after a success or a finished call.
 */
package com.zaltenex.android.hqdns.internal;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.zaltenex.android.hqdns.DnsLog;
import com.zaltenex.android.hqdns.ICache;
import com.zaltenex.android.hqdns.IHostResolver;
import com.zaltenex.android.hqdns.utils.DnsUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HostResolverImpl implements IHostResolver {

    /**
     * In the blocking path only the address literals, or any entry when the property is set, go
     * through serverUrl and get port 8080; the name entry is asked on the default HTTP port.
     */
    private static final String[] IP = {"netcgi.dns-service.example", "203.0.113.172", "203.0.113.171", "203.0.113.101", "203.0.113.176"};
    private int mIpIndex = 0;

    private String mVersionName;
    private String mAppId;
    private int mRetryCount;
    private int mTryIndex;

    private OkHttpClient mClient;

    private Context mContext;
    private ICache mCache;

    private static final int PORT = 8080;

    /**
     * When this system property is set ("host:port"), that server is the only one asked; unset,
     * the written list and port are used.
     */
    public static final String SERVER_PROPERTY = "hqdns.server";

    private static HttpUrl.Builder serverUrl(String ip) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) {
            return HttpUrl.parse("http://" + server).newBuilder();
        }
        return new HttpUrl.Builder().scheme("http").host(ip).port(PORT);
    }

    public HostResolverImpl(Context context, OkHttpClient okHttpClient, String appVersionName, String appId, int retryCount, ICache cache) {
        mVersionName = appVersionName;
        mAppId = appId;
        // A retry count of zero or less becomes 1, so at least one request is made.
        mRetryCount = Math.max(retryCount, 1);
        mClient = okHttpClient;
        mContext = context;
        mCache = cache;
    }

    /**
     * Calls itself after each failure until mTryIndex reaches mRetryCount. With mRetryCount 2,
     * attempts run at mTryIndex 0 and 1, and the third call resets it and returns null. A reply
     * that parses but has no hosts also returns null, without another attempt.
     */
    private List<String> getIpsFromServer(String host) {
        if (mTryIndex++ >= mRetryCount) {
            mTryIndex = 0;
            return null;
        }
        String ip = getIP();
        String time = String.valueOf(System.currentTimeMillis() / 1000l);
        // Lowercase hex MD5 of host, bar and the same second count sent as _t, e.g. of
        // "a.com|100".
        String token = md5(host + "|" + time);
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme("http");
        if (DnsUtils.isIp(ip) || System.getProperty(SERVER_PROPERTY) != null)
            urlBuilder = serverUrl(ip);
        else
            urlBuilder.host(ip);
        urlBuilder.addPathSegment("host2allip")
                .addQueryParameter("_v", mVersionName)
                .addQueryParameter("_t", time)
                .addQueryParameter("_appid", mAppId)
                .addQueryParameter("_p", host)
                .addQueryParameter("_auth", token);

        HttpUrl httpUrl = urlBuilder.build();
        Request request = new Request.Builder().url(httpUrl).get().build();
        try {
            Response response = mClient.newCall(request).execute();
            if (response.isSuccessful()) {
                DnsLog.i("get " + host + " ips from server successful");
                String jsonStr = response.body().string();
                Gson gson = new Gson();
                HostIp hostIp = gson.fromJson(jsonStr, HostIp.class);
                mTryIndex = 0;
                if (hostIp != null && hostIp.mHosts != null && hostIp.mHosts.size() > 0) {
                    return hostIp.mHosts.get(0).iplist;
                }
            } else {
                response.close();
                // getIP already advanced the index, so this extra step skips a server: from index
                // 0, IP[0] fails and the next attempt uses IP[2].
                mIpIndex++;
                return getIpsFromServer(host);
            }
        } catch (Exception e) {
            DnsLog.i("get " + host + " ips from server error " + e.getMessage());
            DnsLog.e(e);
            mIpIndex++;
            return getIpsFromServer(host);
        }
        return null;
    }

    @WorkerThread
    public List<String> getIpsByHost(String origin) {
        // Callers get an empty list instead of null when every attempt fails.
        List<String> result = new ArrayList<>(0);
        List<String> rs = getIpsFromServer(origin);
        if (rs != null) {
            result.addAll(rs);
        }
        return result;
    }


    /**
     * The modulo wraps the ever-growing index, e.g. index 6 with five entries gives IP[1].
     */
    private String getIP() {
        String ip = IP[mIpIndex % IP.length];
        mIpIndex++;
        return ip;
    }


    private static String md5(String string) {
        byte[] hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            hash = digest.digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Pads bytes below 0x10 so each gives two hex digits, e.g. 0x0a gives "0a".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public List<String> resolveHost(String host) {
        return getIpsFromServer(host);
    }

    /**
     * Hosts with a call in flight; key and value are both the host, so contains(), which tests
     * values, matches it.
     */
    private ConcurrentHashMap<String, String> mResolvingHosts = new ConcurrentHashMap<>();

    @Override
    public void resolveHostAsync(final String host) {
        if (mResolvingHosts.contains(host)) {
            return;
        }
        // Once the shared attempt count reaches the retry count no call is made; a finished
        // callback resets it to 0.
        if (mTryIndex++ >= mRetryCount) return;
        mResolvingHosts.put(host, host);
        String ip = getIP();
        String time = String.valueOf(System.currentTimeMillis() / 1000l);
        String token = md5(host + "|" + time);
        HttpUrl httpUrl = serverUrl(ip).addPathSegment("host2allip")
                .addQueryParameter("_v", mVersionName)
                .addQueryParameter("_t", time)
                .addQueryParameter("_appid", mAppId)
                .addQueryParameter("_p", host)
                .addQueryParameter("_auth", token).build();

        Request request = new Request.Builder().url(httpUrl).get().build();
        // The reply is handled on OkHttp's callback thread and reaches only the cache.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Frees the host and resets the attempt count; a failed async call is not retried
                // here.
                mResolvingHosts.remove(host);
                mIpIndex++;
                mTryIndex = 0;
                DnsLog.i("get " + host + " ips from server error " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    DnsLog.i("get " + host + " ips from server successful");
                    Gson gson = new Gson();
                    String jsonStr = response.body().string();
                    try {
                        HostIp hostIp = gson.fromJson(jsonStr, HostIp.class);
                        if (hostIp != null && hostIp.mHosts != null && hostIp.mHosts.size() > 0) {
                            mCache.saveIP(host, hostIp.mHosts.get(0).iplist);
                        }
                    } catch (Exception e) {
                        DnsLog.i("get " + host + " ips from server error: " + jsonStr);
                        DnsLog.e(e);
                        mIpIndex++;
                    }
                } else {
                    DnsLog.i("get " + host + " ips from server error,code" + response.code() + " msg:" + response.message());
                    response.close();
                    mIpIndex++;
                }
                // Runs after success, parse error or HTTP error alike, so a later call for this
                // host can go out.
                mTryIndex = 0;
                mResolvingHosts.remove(host);
            }
        });
    }
}
