/*
 * Checked exception whose message combines an HTTP status code with its reason text.
 */
package com.zaltenex.android.hqdns.exception;

public class HqHttpException extends Exception{
    public HqHttpException(int code, String msg) {
        super("code: " + code + " msg: " + msg);
    }
}
