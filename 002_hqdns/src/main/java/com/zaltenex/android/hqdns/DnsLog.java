/*
 * Forwards info messages and throwables to one registered ILog under the tag "HttpDns". Until
 * registerLog is called, or after it is passed null, all logging is dropped.
 */
package com.zaltenex.android.hqdns;

public class DnsLog {

    private static final String TAG = "HttpDns";

    private static ILog mLog;

    public static void registerLog(ILog log) {
        mLog = log;
    }

    public static void i(String msg) {
        if (mLog != null)
            mLog.i(TAG, msg);
    }

    public static void e(Throwable t) {
        if (mLog != null)
            mLog.e(TAG, t);
    }

    public interface ILog {
        void i(String tag, String msg);

        void e(String tag, Throwable t);
    }
}
