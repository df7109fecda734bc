package com.zaltenex.android.hqdns;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.zaltenex.android.hqdns.internal.HostResolverImpl;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller of the library: resolves www.example.test through the HTTP-DNS server named by
 * -Dhqdns.server=127.0.0.1:PORT and fetches its page (on that same port) by name. Run as the
 * README says; surefire's default includes leave it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HqDnsExample {
    @Test public void run() throws Exception {
        String server = System.getProperty(HostResolverImpl.SERVER_PROPERTY);
        assertNotNull("give -Dhqdns.server=127.0.0.1:PORT", server);
        Context context = RuntimeEnvironment.getApplication();
        HQDns.getInstance().init(context, new OkHttpClient(), "1.0", "example");
        OkHttpHelper.init(3, context);

        String host = "www.example.test";
        System.out.println(host + " -> " + HQDns.getInstance().getIpByHostSync(host));
        String url = "http://" + host + ":" + server.split(":")[1] + "/";
        try (Response response = OkHttpHelper.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            System.out.print("GET " + url + " -> " + response.code() + " " + response.body().string());
        }
    }
}
