package com.zaltenex.android.ebookviewsdk;

/**
 * Contract for the native book SDK; the documented int results are RCode values.
 */
public interface IBookSDK {
    /**
     * 初始化Sdk
     *
     * @param customerId customerId
     * @param secretKey  秘钥
     * @param deviceType deviceType
     * @return 返回值见RCode
     */
    int initSDK(String customerId, String secretKey, int deviceType);

    /**
     * 登录介质
     *
     * @param mediumId         介质ID
     * @param customerId       customerId
     * @param timestamp        timestamp
     * @param customerUserId   customerUserId
     * @param verificationInfo 验证码
     * @param userKey          sdkUserKey
     * @param key              key
     * @return 返回值见RCode
     */
    int signBook(long mediumId, long customerId, String timestamp, String customerUserId,
                 long verificationInfo, String userKey, String key);

    /**
     * 打开图书
     *
     * @param filePath filePath
     * @param mediumId 介质ID
     * @param userKey sdkUserKey
     * @return 返回值见RCode
     */
    int openBook(String filePath, String mediumId, String userKey);

    /**
     * Takes the handle of a book that was opened earlier.
     */
    void closeBook(long lHandle);

    int getIndex(long lHandle, String itemId, String catalogInfo);

    int getResource(long lHandle, long offset, byte[] buffer, long resSize,
                    String resURL);

    /**
     * Result codes: 0 means success and every other value names an error.
     */
    final class RCode {
        public static final int RCODE_OK = 0;

        /**
         * 网络不可用
         */
        public static final int RCODE_ERR_UNAVABLE_NETWORK = 1;

        public static final int RCODE_ERR_INVALID_BOOKID = 2;

        public static final int RCODE_ERR_AUTH_FAIL = 3;

        public static final int RCODE_ERR_NO_PEM_FOR_DLBOOK = 4;
    }
}
