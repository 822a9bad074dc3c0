/*
 * Shared result codes and last-error state for the library's classes, which extend this class to
 * report failures through getLastErrorCode and getLastErrorString. Success is 0 and every error
 * code is negative. The codes are grouped by numeric range: -10000s for general conditions, -111xx
 * to -114xx for keys, ciphers, encryption and nonces, -35xx for server exchanges, -21x for
 * certificates and -100x for signing.
 */
package com.dalronia.openpass.sksystemcrypto;

public class SKDefine  {
    /**
     * RESULT_OK and RESULT_SUCCESS are both 0, so either one compares equal to a successful
     * return.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_SUCCESS = 0;

    /**
     * ERR_GENERAL, ERR_FAILED and ERR_NOT_FOUND all equal -1, so they cannot be told apart by
     * value.
     */
    public static final int ERR_GENERAL = -1;
    public static final int ERR_FAILED = -1;

    public static final int ERR_UNKNOWN_STATE = -2;

    public static final int ERR_NOT_FOUND = -1;

    /**
     * STATE_IDLE also equals 0, the same value as the success codes.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    /** 인스턴스 미생성 또는 환경 미준비  */
    public static final int ERR_ENV_NOT_PREPARED = -10000;

    public static final int ERR_INVALID_INPUT = -10001;

    public static final int ERR_NULL_ARGUMENT = -10002;

    public static final int ERR_BUFFER_SIZE = -10003;

    public static final int ERR_ENCODING = -10004;

    public static final int ERR_ALLOCATION = -10005;

    public static final int ERR_IO = -10006;

    public static final int ERR_TIMEOUT = -10007;

    public static final int ERR_UNSUPPORTED = -10008;

    public static final int ERR_STATE = -10009;

    public static final int ERR_PERMISSION = -10010;

    public static final int ERR_KEY_GENERATION = -11101;

    public static final int ERR_KEY_LOAD = -11102;

    public static final int ERR_KEY_STORE = -11103;

    public static final int ERR_KEY_DERIVATION = -11104;

    public static final int ERR_CIPHER_INIT = -11201;

    public static final int ERR_CIPHER_OP = -11202;

    public static final int ERR_ENCRYPT = -11301;

    public static final int ERR_DECRYPT = -11302;

    /** ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다. */
    public static final int ERR_NO_ECDH_INSTANCE = -11303;

    public static final int ERR_NO_CIPHER_ENV = -11304;

    public static final int ERR_NONCE = -11401;

    public static final int ERR_NONCE_FORMAT = -11402;

    public static final int ERR_SERVER_REQUEST = -3501;

    public static final int ERR_SERVER_RESPONSE = -3502;

    public static final int ERR_SERVER_AUTH = -3503;

    public static final int ERR_SERVER_TIMEOUT = -3504;

    public static final int ERR_SERVER_PROTOCOL = -3505;

    public static final int ERR_CERT_INVALID = -210;

    public static final int ERR_CERT_EXPIRED = -211;

    public static final int ERR_CERT_REVOKED = -212;

    public static final int ERR_CERT_CHAIN = -214;

    public static final int ERR_CERT_SIGNATURE = -215;

    public static final int ERR_CERT_FORMAT = -216;

    public static final int ERR_CERT_PARSE = -217;

    public static final int ERR_CERT_LOAD = -1001;

    public static final int ERR_SIGN_DATA = -1002;

    public static final int ERR_SIGN_ALGORITHM = -1003;

    public static final int ERR_SIGN_FORMAT = -1004;

    public static final int ERR_VERIFY = -1005;

    public static final int ERR_HASH = -1006;

    public static final int ERR_RANDOM = -1007;

    public static final int ERR_SIGN_GENERIC = -1008;

    public static final int ERR_UNKNOWN = -9999;

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // 멤버 변수
    //
    /////////////////////////////////////////////////////////////////////////////////////////
    protected String mLastErrorString;
    /**
     * In SKAppE2E these fields are written only when something fails, so after a later success
     * they can still describe the earlier failure.
     */
    protected int mLastErrorCode;

    /////////////////////////////////////////////////////////////////////////////////////////
    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    public String getLastErrorString() {
        return mLastErrorString;
    }

    /**
     * Restores the no-error state: an empty message and RESULT_OK.
     */
    protected void reset() {
        mLastErrorString = "";
        mLastErrorCode = RESULT_OK;
    }
}
