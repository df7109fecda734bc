/*
 * Stores each host's resolved IP list in the app's private SharedPreferences file as a JSON
 * string. Next to the list it stores an absolute expiry time, one hour after saving. Every method
 * builds the same two key names from the host, so the list and its expiry are always written and
 * removed together. An expired entry is not deleted: it simply reads as absent until saveIP
 * overwrites it.
 */
package com.zaltenex.android.hqdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class CacheImpl implements ICache {

    /**
     * one hour
     */
    public static final long HOST_CACHE_UPDATE_TIME = 60 * 60 * 1000;

    private Context mContext;

    private final static String PREF_DNS = "pref_dns";

    public CacheImpl(Context context) {
        this.mContext = context;
    }

    @Override
    public void saveIP(String host, List<String> iplist) {
        // An empty host or an empty list returns early, so a failed lookup never replaces a good
        // cached list.
        if (TextUtils.isEmpty(host) || iplist == null || iplist.isEmpty()) {
            return;
        }
        Gson gson = new Gson();
        SharedPreferences sp = mContext.getSharedPreferences(PREF_DNS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Saving a host again overwrites both keys and restarts the one-hour window.
        editor.putString("host_ip_" + host, gson.toJson(iplist))
                .putLong("host_ip_" + host + "_expire_time", System.currentTimeMillis() + HOST_CACHE_UPDATE_TIME)
                .apply();
    }

    @Override
    public List<String> getIPs(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        Gson gson = new Gson();
        SharedPreferences sp = mContext.getSharedPreferences(PREF_DNS, Context.MODE_PRIVATE);
        String ips = sp.getString("host_ip_" + host, null);
        // A list saved without an expiry key reads 0 here, so it always counts as expired.
        long expireTime = sp.getLong("host_ip_" + host + "_expire_time", 0L);
        if (TextUtils.isEmpty(ips) || System.currentTimeMillis() > expireTime) {
            DnsLog.i("ip cache is empty or expired! host:" + host);
            return null;
        }
        Type type = new TypeToken<List<String>>() {
        }.getType();
        return gson.fromJson(ips, type);
    }

    @Override
    public void removeIP(String host) {
        if (!TextUtils.isEmpty(host)) {
            SharedPreferences sp = mContext.getSharedPreferences(PREF_DNS, Context.MODE_PRIVATE);
            sp.edit().remove("host_ip_" + host)
                    .remove("host_ip_" + host + "_expire_time")
                    .apply();
        }
    }

    @Override
    public boolean contain(String host) {
        if (!TextUtils.isEmpty(host)) {
            SharedPreferences sp = mContext.getSharedPreferences(PREF_DNS, Context.MODE_PRIVATE);
            long expireTime = sp.getLong("host_ip_" + host + "_expire_time", 0L);
            // At exactly the expiry millisecond this returns false, while getIPs uses > and still
            // returns the list.
            return sp.contains("host_ip_" + host) && System.currentTimeMillis() < expireTime;
        }
        return false;

    }
}
