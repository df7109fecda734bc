/*
 * Builds OkHttp clients whose interceptors swap a request's host name for an IP from HQDns and
 * retry failed calls. init creates one shared client, whose DnsInterceptor uses the IP currently
 * in use via getUseIpByHost. getDownloadHttpClient builds a new client on each call, whose
 * DownloadDnsInterceptor uses getIpByHostSync. Both keep the name in the Host header while the
 * connection goes to the IP, and on errors they queue the host with addResolveHost before the next
 * try. Before HQDns.init, lookups return null and URLs keep their host name.
 */
package com.zaltenex.android.hqdns;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.zaltenex.android.hqdns.utils.DnsUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpHelper {
    private final static String TAG = "OkHttpHelper";

    /**
     * Null until init runs, so getHttpClient returns null before that.
     */
    private static OkHttpClient sOkHttpClient;

    /**
     * @param retryTime 重试次数
     */
    public static void init(int retryTime, Context context) {
        // Later init calls are ignored, so the first retryTime and context stay.
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new DnsInterceptor(retryTime, context))
                    .build();
        }
    }

    private static class DnsInterceptor implements Interceptor {
        private int mRetry = 0;
        private Context mContext;

        DnsInterceptor(int retry, Context context) {
            // A count below 1 becomes 1, so each request is attempted at least once. For example,
            // retry 0 gives a single try.
            this.mRetry = Math.max(retry, 1);
            this.mContext = context;
        }

        /**
         * Replaces only the URL host. Scheme, port, path, query and all headers, including Host,
         * stay as they were.
         */
        private static Request reBuildRequest(Request request, String ip) {
            HttpUrl httpUrl = request.url();
            httpUrl = httpUrl.newBuilder().host(ip).build();
            Request.Builder builder = request.newBuilder();
            return builder.url(httpUrl).build();
        }

        /**
         * Searches the whole URL string, not just the host, so an IP-like run anywhere, such as in
         * the query, makes this true.
         */
        private boolean isIpRequest(Request request) {
            String url = request.url().toString();
            Matcher matcher = Patterns.IP_ADDRESS.matcher(url);
            return matcher.find();
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Because of the post-increment in the loop test, tryTimes is the 1-based attempt
            // number inside the body. With mRetry 3 the passes are 1, 2 and 3.
            int tryTimes = 0;
            Response response = null;
            while (tryTimes++ < mRetry) {
                // Each pass restarts from the chain's request, so a retry asks HQDns again and can
                // pick up an IP refreshed after addResolveHost.
                Request request = chain.request();
                String host = request.header("Host");
                if (TextUtils.isEmpty(host)) {
                    // request header does not have Host(unlikely), get Host from request url.
                    host = request.url().host();
                    if (!TextUtils.isEmpty(host)) {
                        // Adds the Host header before the URL host is swapped, so the server still
                        // sees the original name once the URL holds an IP.
                        request = request.newBuilder().addHeader("Host", host).build();
                    }
                }
                if (!TextUtils.isEmpty(host)) {
                    String ip = HQDns.getInstance().getUseIpByHost(host);
                    DnsLog.i("http-host-ip: " + host + " - " + ip);
                    if (!TextUtils.isEmpty(ip)) {
                        request = reBuildRequest(request, ip);
                    } else if (isIpRequest(request)) {
                        request = reBuildRequest(request, host);
                    }
                }

                try {
                    DnsLog.i("http-url: " + request.url().toString());
                    DnsLog.i("http-try: " + tryTimes);
                    DnsLog.i("http-host: " + host);
                    // Closes the previous pass's response before proceeding again, so only the
                    // last response stays open for the caller.
                    if (response != null) response.close();
                    response = chain.proceed(request);
                    //  检查状态码
                    int code = response.code();
                    DnsLog.i("http-code: " + code);
                    // Codes outside 200–399 trigger another try without re-resolving. If every try
                    // ends this way, the last such response is returned, not thrown. For example,
                    // retry 2 with two 503 replies returns the second 503.
                    if (code < 200 || code > 399) {
                        continue;
                    }
                    break;
                } catch (UnknownHostException e) {
                    DnsLog.e(e);
                    // tryTimes < mRetry means this is not the last pass. On the last pass the
                    // exception reaches the caller.
                    if (!TextUtils.isEmpty(host) &&
                            tryTimes < mRetry) {
                        HQDns.getInstance().addResolveHost(host);    // 重试
                    } else {
                        throw e;
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout is retried only while the device reports network available.
                    // Otherwise it fails at once.
                    if (!TextUtils.isEmpty(host) &&
                            tryTimes < mRetry &&
                            DnsUtils.isNetworkAvailable(mContext)) {
                        DnsLog.e(e);
                        HQDns.getInstance().addResolveHost(host);    // 重试
                    } else {
                        throw e;
                    }
                } catch (IOException e) {
                    // SocketTimeoutException is an InterruptedIOException but is caught above.
                    // Other interrupted I/O, such as a cancelled call, is rethrown without
                    // retrying.
                    if (e instanceof InterruptedIOException) {
                        throw e;
                    } else if (!TextUtils.isEmpty(host) &&
                            tryTimes < mRetry &&
                            DnsUtils.isNetworkAvailable(mContext)) {
                        DnsLog.e(e);
                        HQDns.getInstance().addResolveHost(host);    // 重试
                    } else {
                        throw e;
                    }
                }
            }
            return response;
        }
    }

    /**
     * Retry loop for download clients. It resolves the host with the lookup whose first call
     * blocks, and it also queues re-resolution on bad status codes. Socket errors are retried
     * without re-resolving or checking the network. Other IOExceptions, including interrupted
     * ones, propagate at once.
     */
    private static class DownloadDnsInterceptor implements Interceptor {
        private int mRetry = 0;

        DownloadDnsInterceptor(int retry) {
            this.mRetry = Math.max(retry, 1);
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            int tryTimes = 0;
            Response response = null;
            while (tryTimes++ < mRetry) {
                Request request = chain.request();
                String host = request.header("Host");
                if (TextUtils.isEmpty(host)) {
                    // request header does not have Host(unlikely), get Host from request url.
                    host = request.url().host();
                    if (!TextUtils.isEmpty(host)) {
                        request = request.newBuilder().addHeader("Host", host).build();
                    }
                }
                if (!TextUtils.isEmpty(host)) {
                    // Per the resolver contract, this lookup blocks on a host's first resolution,
                    // so the request can wait here.
                    String ip = HQDns.getInstance().getIpByHostSync(host);
                    DnsLog.i("http-host-ip: " + host + " - " + ip);
                    if (!TextUtils.isEmpty(ip)) {
                        request = reBuildRequest(request, ip);
                    } else if (isIpRequest(request)) {
                        request = reBuildRequest(request, host);
                    }
                }

                try {
                    DnsLog.i("http-url: " + request.url().toString());
                    DnsLog.i("http-try: " + tryTimes);
                    DnsLog.i("http-host: " + host);
                    if (response != null) response.close();
                    response = chain.proceed(request);
                    //  检查状态码
                    int code = response.code();
                    DnsLog.i("http-code: " + code);
                    if (code < 200 || code > 399) {

                        // Unlike DnsInterceptor, a bad status code also queues the host for
                        // re-resolution before the next try.
                        if (!TextUtils.isEmpty(host)) {
                            HQDns.getInstance().addResolveHost(host);    // 重试
                        }
                        continue;
                    }
                    break;
                } catch (UnknownHostException e) {
                    DnsLog.e(e);
                    if (!TextUtils.isEmpty(host) &&
                            tryTimes < mRetry) {
                        HQDns.getInstance().addResolveHost(host);    // 重试
                    } else {
                        throw e;
                    }
                } catch (SocketTimeoutException | SocketException e) {
                    // A socket error or timeout retries with the same resolver state, since
                    // addResolveHost is not called here.
                    if (tryTimes < mRetry) {
                        DnsLog.e(e);
                    } else {
                        throw e;
                    }
                }
            }
            return response;
        }
    }

    /**
     * Used by DownloadDnsInterceptor. DnsInterceptor calls its own copies of this method and of
     * isIpRequest.
     */
    private static Request reBuildRequest(Request request, String ip) {
        HttpUrl httpUrl = request.url();
        httpUrl = httpUrl.newBuilder().host(ip).build();
        Request.Builder builder = request.newBuilder();
        return builder.url(httpUrl).build();
    }

    private static boolean isIpRequest(Request request) {
        String url = request.url().toString();
        Matcher matcher = Patterns.IP_ADDRESS.matcher(url);
        return matcher.find();
    }

    private static boolean isIp(String url) {
        Matcher matcher = Patterns.IP_ADDRESS.matcher(url);
        return matcher.find();
    }

    public static OkHttpClient getHttpClient() {
        return sOkHttpClient;
    }

    /**
     * Each call builds a separate client with its own default connection pool, not shared with the
     * client from init.
     */
    public static OkHttpClient getDownloadHttpClient(int retry) {
        return new OkHttpClient.Builder()
                .addInterceptor(new DownloadDnsInterceptor(retry))
                .build();
    }
}
