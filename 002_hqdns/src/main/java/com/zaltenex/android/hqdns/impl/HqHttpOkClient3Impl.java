/*
 * Carries out the IHqHttp calls over a caller-supplied OkHttpClient, turning header and parameter
 * tables into GET, POST and PUT requests. Each public method builds its request through one of
 * three private builders and executes it synchronously. For a 2xx status it reads the body as text
 * and either returns it or parses it with Gson into the requested Class or Type. Any other status
 * closes the response and throws HqHttpException with the code and reason. Overloads without a
 * header table pass null, and the PUT shortcuts also pass a null parameter table, so every path
 * ends in the full-argument method.
 */
package com.zaltenex.android.hqdns.impl;

import android.text.TextUtils;

import com.zaltenex.android.hqdns.IHqHttp;
import com.zaltenex.android.hqdns.exception.HqHttpException;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HqHttpOkClient3Impl implements IHqHttp {
    /**
     * Supplied by the caller and used for every request, so that client's own timeouts,
     * interceptors and connection pool apply here unchanged.
     */
    private OkHttpClient mClient;
    private Gson mGson;
    /**
     * Stays null with the one-argument constructor, in which case the builders add no User-Agent
     * header.
     */
    private String mUa;

    public HqHttpOkClient3Impl(OkHttpClient client) {
        mClient = client;
        mGson = new Gson();
    }

    public HqHttpOkClient3Impl(OkHttpClient client, String userAgent) {
        mClient = client;
        mGson = new Gson();
        mUa = userAgent;
    }

    @Override
    public <T> T get(String url, Hashtable<String, String> param, Class<T> classOfT) throws Exception {
        // Delegates with a null header table, so only the parameters are added to the query
        // string.
        return get(url, null, param, classOfT);
    }

    @Override
    public <T> T get(String url, Hashtable<String, String> header, Hashtable<String, String> param, Class<T> classOfT) throws Exception {
        // execute blocks the calling thread until the server answers; network failures surface as
        // exceptions from execute, not as HqHttpException.
        Response response = buildGetResponse(url, header, param);
        if (response.isSuccessful()) {
            String content = response.body().string();
            // Gson parses the whole text body; a body that does not match classOfT makes Gson
            // throw instead of returning a value.
            return mGson.fromJson(content, classOfT);
        }

        // Only reached for statuses outside 200-299. The body is not read on this path, only closed.
        response.close();
        // code() and message() still work after close, because they come from the status line held
        // in the Response, not from the body.
        throw new HqHttpException(response.code(), response.message());
    }

    @Override
    public <T> T get(String url, Hashtable<String, String> param, Type typeOfT) throws Exception {
        return get(url, null, param, typeOfT);
    }

    @Override
    public <T> T get(String url, Hashtable<String, String> header, Hashtable<String, String> param, Type typeOfT) throws Exception {
        Response response = buildGetResponse(url, header, param);
        if (response.isSuccessful()) {
            String content = response.body().string();
            // The Type overloads let callers name generic targets, such as a list of objects,
            // which a Class cannot express.
            return mGson.fromJson(content, typeOfT);
        }

        response.close();
        throw new HqHttpException(response.code(), response.message());
    }

    @Override
    public String get(String url, Hashtable<String, String> header, Hashtable<String, String> param) throws Exception {
        Response response = buildGetResponse(url, header, param);
        if (response.isSuccessful()) {
            // Returns the raw text without parsing, for callers that handle the body format
            // themselves.
            return response.body().string();
        }

        response.close();
        throw new HqHttpException(response.code(), response.message());
    }

    private Response buildGetResponse(String url, Hashtable<String, String> header, Hashtable<String, String> param) throws Exception {
        // Query parameters are appended after any query the URL already has; for example, a URL
        // ending in ?a=1 with param {b=2} ends in ?a=1&b=2 after building.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (param != null) {
            HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
            Set<String> keys = param.keySet();
            // Hashtable has no defined iteration order, so parameters do not appear in the order
            // they were put in; Hashtable also rejects null keys and values, so every pair here is
            // non-null.
            for (String key : keys) {
                String value = param.get(key);
                httpUrlBuilder.addQueryParameter(key, value);
            }
            httpUrl = httpUrlBuilder.build();
        }

        Request.Builder requestBuild = new Request.Builder();
        requestBuild.url(httpUrl);
        if (header != null) {
            Set<String> keys = header.keySet();
            for (String key : keys) {
                String value = header.get(key);
                requestBuild.addHeader(key, value);
            }
        }

        // Added after the caller's headers with addHeader, which appends rather than replaces, so
        // a User-Agent in the header table is kept and this one is sent as a second value.
        if (!TextUtils.isEmpty(mUa)) {
            requestBuild.addHeader("User-Agent", mUa);
        }

        // The Response is returned open; each caller either reads its body on success or closes it
        // before throwing.
        return mClient.newCall(requestBuild.build()).execute();
    }

    @Override
    public <T> T post(String url, Hashtable<String, String> param, Class<T> classOfT) throws Exception {
        // Null header table; unlike GET, the param entries travel in a form body rather than in
        // the URL.
        return post(url, null, param, classOfT);
    }

    @Override
    public <T> T post(String url, Hashtable<String, String> header, Hashtable<String, String> param, Class<T> classOfT) throws Exception {
        // Same success and failure handling as the GET paths; only the way the request is built
        // differs.
        Response response = buildPostResponse(url, header, param);
        if (response.isSuccessful()) {
            String content = response.body().string();
            return mGson.fromJson(content, classOfT);
        }

        response.close();
        throw new HqHttpException(response.code(), response.message());
    }

    @Override
    public <T> T post(String url, Hashtable<String, String> param, Type typeOfT) throws Exception {
        return post(url, null, param, typeOfT);
    }

    @Override
    public <T> T post(String url, Hashtable<String, String> header, Hashtable<String, String> param, Type typeOfT) throws Exception {
        Response response = buildPostResponse(url, header, param);
        if (response.isSuccessful()) {
            String content = response.body().string();
            return mGson.fromJson(content, typeOfT);
        }

        response.close();
        throw new HqHttpException(response.code(), response.message());
    }

    @Override
    public String post(String url, Hashtable<String, String> header, Hashtable<String, String> param) throws Exception {
        Response response = buildPostResponse(url, header, param);
        if (response.isSuccessful()) {
            return response.body().string();
        }

        response.close();
        throw new HqHttpException(response.code(), response.message());
    }

    @Override
    public <T> T put(String url, String dataJson, String dataMediaType, Class<T> classOfT) throws Exception {
        // Passes null header and null param, so the URL is sent as given and only the JSON text
        // forms the body.
        return put(url, null, null, dataJson, dataMediaType, classOfT);
    }

    /**
     * With a null param an empty form body is sent, so the request still goes out as POST.
     */
    private Response buildPostResponse(String url, Hashtable<String, String> header, Hashtable<String, String> param) throws Exception {
        // No query parameters are added here, unlike the GET and PUT builders, so the URL is used
        // exactly as passed.
        HttpUrl httpUrl = HttpUrl.parse(url);
        FormBody body = null;
        if (param != null) {
            // Entries are URL-encoded into an application/x-www-form-urlencoded body, in Hashtable
            // iteration order.
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            Set<String> keys = param.keySet();
            for (String key : keys) {
                String value = param.get(key);
                bodyBuilder.add(key, value);
            }
            body = bodyBuilder.build();
        }

        Request.Builder requestBuild = new Request.Builder();
        requestBuild.url(httpUrl);

        requestBuild.post(body != null ? body : new FormBody.Builder().build());

        if (header != null) {
            Set<String> keys = header.keySet();
            for (String key : keys) {
                String value = header.get(key);
                requestBuild.addHeader(key, value);
            }
        }

        if (!TextUtils.isEmpty(mUa)) {
            requestBuild.addHeader("User-Agent", mUa);
        }

        return mClient.newCall(requestBuild.build()).execute();
    }

    @Override
    public <T> T put(String url, Hashtable<String, String> header, String dataJson, String dataMediaType, Class<T> classOfT) throws Exception {
        return put(url, header, null, dataJson, dataMediaType, classOfT);
    }

    @Override
    public <T> T put(String url, Hashtable<String, String> header, Hashtable<String, String> param, String dataJson, String dataMediaType, Class<T> classOfT) throws Exception {
        // Same status handling as GET and POST: a 2xx body goes through Gson, any other status
        // raises HqHttpException.
        Response response = buildPutResponse(url, header, param, dataJson, dataMediaType);
        if (response.isSuccessful()) {
            String content = response.body().string();
            return mGson.fromJson(content, classOfT);
        }

        response.close();
        throw new HqHttpException(response.code(), response.message());
    }

    @Override
    public <T> T put(String url, String dataJson, String dataMediaType, Type typeOfT) throws Exception {
        return put(url, null, null, dataJson, dataMediaType, typeOfT);
    }

    @Override
    public <T> T put(String url, Hashtable<String, String> header, String dataJson, String dataMediaType, Type typeOfT) throws Exception {
        return put(url, header, null, dataJson, dataMediaType, typeOfT);
    }

    @Override
    public <T> T put(String url, Hashtable<String, String> header, Hashtable<String, String> param, String dataJson, String dataMediaType, Type typeOfT) throws Exception {
        Response response = buildPutResponse(url, header, param, dataJson, dataMediaType);
        if (response.isSuccessful()) {
            String content = response.body().string();
            return mGson.fromJson(content, typeOfT);
        }

        response.close();
        throw new HqHttpException(response.code(), response.message());
    }

    private Response buildPutResponse(String url, Hashtable<String, String> header,
                                      Hashtable<String, String> param, String dataJson, String
                                              dataMediaType) throws
            Exception {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // PUT puts param in the query string, as GET does, while dataJson becomes the body.
        if (param != null) {
            HttpUrl.Builder httpUrlBuilder = httpUrl.newBuilder();
            Set<String> keys = param.keySet();
            for (String key : keys) {
                String value = param.get(key);
                httpUrlBuilder.addQueryParameter(key, value);
            }
            httpUrl = httpUrlBuilder.build();
        }

        Request.Builder requestBuild = new Request.Builder();
        requestBuild.url(httpUrl);
        // dataJson is sent as given, with no Gson encoding, and dataMediaType is parsed into the
        // body's Content-Type, such as application/json.
        requestBuild.put(RequestBody.create(MediaType.parse(dataMediaType), dataJson));

        if (header != null) {
            Set<String> keys = header.keySet();
            for (String key : keys) {
                String value = header.get(key);
                requestBuild.addHeader(key, value);
            }
        }

        if (!TextUtils.isEmpty(mUa)) {
            requestBuild.addHeader("User-Agent", mUa);
        }

        return mClient.newCall(requestBuild.build()).execute();
    }
}
