/*
 * Declares an HTTP client contract with GET, POST and PUT overloads that pass headers and
 * parameters as Hashtables. The typed overloads take a Class or a reflective Type that fixes the
 * result type T. Every method declares throws Exception, so callers must handle any failure.
 */
package com.zaltenex.android.hqdns;

import java.lang.reflect.Type;
import java.util.Hashtable;

public interface IHqHttp {
    /**
     * The first GET form returns a String. The others return T for the given Class or Type, and
     * the shortest forms leave out the headers table.
     */
    String get(String url, Hashtable<String, String> headers, Hashtable<String, String> params) throws Exception ;
    <T> T get(String url, Hashtable<String, String> headers, Hashtable<String, String> params, Class<T> tClass) throws Exception;
    <T> T get(String url, Hashtable<String, String> headers, Hashtable<String, String> params, Type type) throws Exception;
    <T> T get(String url, Hashtable<String, String> params, Class<T> tClass) throws Exception;
    <T> T get(String url, Hashtable<String, String> params, Type type) throws Exception;

    /**
     * POST repeats the GET overload set one for one, with the same argument order. PUT instead
     * takes an explicit content type and a content string, and each PUT form returns T.
     */
    String post(String url, Hashtable<String, String> headers, Hashtable<String, String> params) throws Exception ;
    <T> T post(String url, Hashtable<String, String> headers, Hashtable<String, String> params, Class<T> tClass) throws Exception;
    <T> T post(String url, Hashtable<String, String> headers, Hashtable<String, String> params, Type type) throws Exception;
    <T> T post(String url, Hashtable<String, String> params, Class<T> tClass) throws Exception;
    <T> T post(String url, Hashtable<String, String> params, Type type) throws Exception;

    <T> T put(String url, String contentType, String content, Class<T> tClass) throws Exception;
    <T> T put(String url, Hashtable<String, String> headers, String contentType, String content, Class<T> tClass) throws Exception;
    <T> T put(String url, Hashtable<String, String> headers, Hashtable<String, String> params, String contentType, String content, Class<T> tClass) throws Exception ;
    <T> T put(String url, String contentType, String content, Type type) throws Exception;
    <T> T put(String url, Hashtable<String, String> headers, String contentType, String content, Type type) throws Exception;
    <T> T put(String url, Hashtable<String, String> headers, Hashtable<String, String> params, String contentType, String content, Type type) throws Exception;
}
