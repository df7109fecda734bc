/*
 * Robolectric tests of HQDns, its host-IP cache and its HTTP clients. An HttpDnsServer answers
 * fixed IP lists, and a MockWebServer per test serves HTTP traffic and counts requests, which is
 * how retries are checked. The resolver finds the DNS server through a system property. Tests that
 * point it at a failing address set it back before they end. IPs in use, cache expiry in shared
 * preferences, exclusion and logging are checked through the public HQDns calls.
 */
package com.zaltenex.android.hqdns;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;

import com.zaltenex.android.hqdns.exception.HqHttpException;
import com.zaltenex.android.hqdns.impl.HqHttpOkClient3Impl;
import com.zaltenex.android.hqdns.impl.HttpDnsImpl;
import com.zaltenex.android.hqdns.internal.HostResolverImpl;

import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HttpDnsServer;

/**
 * HQDns and OkHttpHelper take only their first init, so one stand-in and one init serve every
 * test, each test on its own names. Every client, the resolver's too, resolves only 127.0.0.1
 * (LOCAL), so nothing leaves loopback even when a job breaks.
 */
@RunWith(RobolectricTestRunner.class)
public class HqDnsTest {
    static final Dns LOCAL = h -> {
        if (!h.equals("127.0.0.1")) throw new UnknownHostException(h);
        return Dns.SYSTEM.lookup(h);
    };
    static final OkHttpClient CLIENT = new OkHttpClient.Builder().dns(LOCAL).build();
    static HttpDnsServer server;
    static Context ctx;
    final HQDns dns = HQDns.getInstance();
    @Rule public final MockWebServer web = new MockWebServer();

    @Before public void setUp() throws Exception {
        // The statics outlive a single test, so the server start and the inits run only in the
        // first test.
        if (server != null) return;
        server = new HttpDnsServer(0, "a.test=127.0.0.1,127.0.0.2", "b.test=127.0.0.3", "c.test=127.0.0.4",
                "r.test=127.0.0.1,127.0.0.2", "x.test=127.0.0.1", "e.test=127.0.0.1,127.0.0.2",
                "m.test=127.0.0.1", "u.test=127.0.0.2,127.0.0.1", "d.test=127.0.0.1", "s.test=127.0.0.1,127.0.0.2",
                "g.test=127.0.0.1", "h.test=127.0.0.1");
        System.setProperty(HostResolverImpl.SERVER_PROPERTY, "127.0.0.1:" + server.port());
        ctx = RuntimeEnvironment.getApplication();
        dns.init(ctx, CLIENT, "1.0", "test");
        OkHttpHelper.init(3, ctx);
    }

    @AfterClass public static void stop() {
        server.stop();
    }

    static String await(Callable<String> c) throws Exception {
        String s;
        // Polls up to 500 times at 10 ms, about five seconds, and returns null if the value never
        // appears.
        for (int i = 0; (s = c.call()) == null && i < 500; i++) Thread.sleep(10);
        return s;
    }

    Response get(OkHttpClient c, String host) throws Exception {
        // With dns set to LOCAL, a test host is reachable only after the client rewrites it to
        // 127.0.0.1. The port is the MockWebServer's, so that address reaches it.
        return c.newBuilder().dns(LOCAL).build()
                .newCall(new Request.Builder().url("http://" + host + ":" + web.getPort() + "/").build()).execute();
    }

    @Test public void lookups() throws Exception {
        assertEquals("127.0.0.1", dns.getIpByHostSync("a.test"));
        assertEquals("127.0.0.1", dns.getUseIpByHost("a.test"));
        dns.addResolveHost("a.test"); // cached: next IP into use
        assertEquals("127.0.0.2", dns.getUseIpByHost("a.test"));
        // An async lookup of an uncached host returns null at once and fills the cache in the
        // background.
        assertNull(dns.getIpByHostAsync("b.test"));
        assertEquals("127.0.0.3", await(() -> dns.getIpByHostAsync("b.test")));
        // Pre-resolving c.test makes its IP available later without a direct lookup.
        dns.setPreResolveHosts(asList("c.test"));
        assertEquals("127.0.0.4", await(() -> dns.getUseIpByHost("c.test")));
    }

    @Test public void changeResolveHostTakesNextIpThenKeepsLast() {
        assertEquals("127.0.0.1", dns.getIpByHostSync("r.test"));
        assertEquals("127.0.0.2", dns.changeResolveHost("r.test"));
        assertEquals("127.0.0.2", dns.changeResolveHost("r.test"));
    }

    @Test public void expiredInUseIpGivesNextIp() throws Exception {
        IHttpDns d = new HttpDnsImpl(ctx, CLIENT, "1.0", "test"); // in-use IPs expire at once
        assertEquals("127.0.0.1", d.getIpByHost("s.test"));
        Thread.sleep(2);
        assertEquals("127.0.0.2", d.getIpByHost("s.test"));
    }

    @Test public void resolverRecoversAfterFailedLookups() throws Exception {
        String failing = "127.0.0.1:" + web.getPort(), stand = "127.0.0.1:" + server.port();
        for (int i = 0; i < 6; i++) web.enqueue(new MockResponse().setResponseCode(500).setBody("err"));
        // The failing address is the MockWebServer answering 500. Switching the property mid-test
        // works because it is read again for each lookup.
        System.setProperty(HostResolverImpl.SERVER_PROPERTY, failing);
        assertNull(dns.getIpByHostSync("f.test")); // three tries fail
        System.setProperty(HostResolverImpl.SERVER_PROPERTY, stand);
        assertEquals("127.0.0.1", dns.getIpByHostSync("g.test"));
        System.setProperty(HostResolverImpl.SERVER_PROPERTY, failing);
        // Failed async lookups also return null; h.test then still resolves, so the failures do
        // not block later lookups.
        for (String h : asList("f1.test", "f2.test", "f3.test")) assertNull(dns.getIpByHostAsync(h));
        System.setProperty(HostResolverImpl.SERVER_PROPERTY, stand);
        assertEquals("127.0.0.1", await(() -> dns.getIpByHostAsync("h.test")));
    }

    @Test public void excludedHostGetsNoIp() {
        assertEquals("127.0.0.1", dns.getIpByHostSync("x.test"));
        dns.addExcludeResolveHost("x.test");
        assertNull(dns.getIpByHostSync("x.test"));
        assertNull(dns.getIpByHostAsync("x.test"));
        assertNull(dns.getUseIpByHost("x.test"));
    }

    @Test public void cacheExpiresAfterAnHourAndLogs() throws Exception {
        StringBuffer log = new StringBuffer();
        // The logger records info lines and is unregistered before the assertions, so later tests
        // do not log into it.
        DnsLog.registerLog(new DnsLog.ILog() {
            public void i(String tag, String msg) { log.append(tag).append(' ').append(msg).append('\n'); }
            public void e(String tag, Throwable t) { }
        });
        long now = System.currentTimeMillis();
        assertEquals("127.0.0.1", dns.getIpByHostSync("e.test"));
        String key = "host_ip_e.test_expire_time";
        // The stored expiry is lookup time plus HOST_CACHE_UPDATE_TIME, so subtracting it must
        // fall between before and after the lookup.
        long expire = ctx.getSharedPreferences("pref_dns", 0).getLong(key, 0) - CacheImpl.HOST_CACHE_UPDATE_TIME;
        assertTrue(expire >= now && expire <= System.currentTimeMillis());
        // The expiry is moved back to before now, so a new CacheImpl over the same preferences
        // treats e.test as expired.
        ctx.getSharedPreferences("pref_dns", 0).edit().putLong(key, now - 1).commit();
        CacheImpl cache = new CacheImpl(ctx);
        assertNull(cache.getIPs("e.test")); // cached 127.0.0.2 expired
        dns.addResolveHost("e.test"); // so it is asked again
        // Waits until the new lookup stores both IPs again.
        assertEquals("[127.0.0.1, 127.0.0.2]", await(() -> cache.contain("e.test") ? cache.getIPs("e.test").toString() : null));
        DnsLog.registerLog(null);
        assertTrue(log.toString().contains("HttpDns ip cache is empty or expired! host:e.test\n"));
        assertTrue(log.toString().contains("HttpDns get e.test ips from server successful\n"));
    }

    @Test public void httpClientSendsToIpWithHostAndRetriesBadStatus() throws Exception {
        // m.test is resolved first so the helper client has an IP for it.
        dns.getIpByHostSync("m.test");
        // One 500 and then ok: the client retries the bad status. The Host header keeps the name
        // while the connection goes to the IP.
        web.enqueue(new MockResponse().setResponseCode(500).setBody("err"));
        web.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", get(OkHttpHelper.getHttpClient(), "m.test").body().string());
        assertEquals("m.test", web.takeRequest().getHeader("Host"));
        // Three 503s use up the tries, and the last response comes back as is. That gives 2 + 3 =
        // 5 requests in all.
        for (int i = 0; i < 3; i++) web.enqueue(new MockResponse().setResponseCode(503));
        assertEquals(503, get(OkHttpHelper.getHttpClient(), "m.test").code());
        assertEquals(5, web.getRequestCount());
    }

    @Test public void httpClientOnUnknownHostRetriesOnNextIp() throws Exception {
        assertEquals("127.0.0.2", dns.getIpByHostSync("u.test")); // LOCAL does not know it
        web.enqueue(new MockResponse().setBody("ok"));
        assertEquals("ok", get(OkHttpHelper.getHttpClient(), "u.test").body().string());
        assertEquals("127.0.0.1", dns.getUseIpByHost("u.test"));
    }

    @Test public void downloadClientResolvesItselfAndRetriesBadStatus() throws Exception {
        web.enqueue(new MockResponse().setResponseCode(500).setBody("err"));
        web.enqueue(new MockResponse().setBody("ok"));
        // The test never resolved d.test, so the download client looks it up itself. It retries
        // one 500, for 2 requests.
        assertEquals("ok", get(OkHttpHelper.getDownloadHttpClient(2), "d.test").body().string());
        assertEquals("d.test", web.takeRequest().getHeader("Host"));
        assertEquals(2, web.getRequestCount());
    }

    /**
     * Target type for the parsed JSON bodies; field v receives the "v" value.
     */
    public static class Item {
        String v;
    }

    @Test public void hqHttpGetPostPutAndError() throws Exception {
        IHqHttp http = new HqHttpOkClient3Impl(CLIENT, "ua");
        // Four JSON bodies with v from 0 to 3, then a 404, used in call order.
        for (int i = 0; i < 4; i++) web.enqueue(new MockResponse().setBody("{\"v\":\"" + i + "\"}"));
        web.enqueue(new MockResponse().setStatus("HTTP/1.1 404 Not Found"));
        String url = "http://127.0.0.1:" + web.getPort() + "/x";
        Hashtable<String, String> p = new Hashtable<>();
        p.put("k", "1");
        assertEquals("0", http.get(url, p, Item.class).v);
        assertEquals("1", http.post(url, p, Item.class).v);
        assertEquals("2", http.put(url, "{\"a\":1}", "application/json", Item.class).v);
        assertEquals("3", http.post(url, null, Item.class).v);
        RecordedRequest r = web.takeRequest();
        // GET puts the params in the query string and sends the given User-Agent.
        assertEquals("GET /x?k=1 ua", r.getRequestLine().split(" HTTP")[0] + " " + r.getHeader("User-Agent"));
        r = web.takeRequest();
        // POST sends the params form-encoded in the body.
        assertEquals("POST k=1", r.getMethod() + " " + r.getBody().readUtf8());
        r = web.takeRequest();
        // PUT sends the raw string with the given type; the header arrives with charset=utf-8
        // appended.
        assertEquals("PUT {\"a\":1} application/json; charset=utf-8",
                r.getMethod() + " " + r.getBody().readUtf8() + " " + r.getHeader("Content-Type"));
        // Null params still send a POST.
        assertEquals("POST", web.takeRequest().getMethod());
        // A 404 status throws HqHttpException whose message holds the code and reason.
        assertEquals("code: 404 msg: Not Found",
                assertThrows(HqHttpException.class, () -> http.get(url, p, Item.class)).getMessage());
    }
}
