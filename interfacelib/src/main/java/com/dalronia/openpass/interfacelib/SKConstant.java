package com.dalronia.openpass.interfacelib;

/**
 * String constants are key names and int constants are codes. Renaming a constant is harmless, but
 * changing its value changes what every caller compares against.
 */
public class SKConstant {

    /* request codes */
    public final static String REQUEST_CODE = "requestCode";
    /**
     * Request codes are not contiguous. Several OTP codes are the matching cert code plus 100
     * (117/217, 120/220, 126/226, 141/241). Check for duplicates before adding a code, because two
     * equal values cannot both be case labels in one switch.
     */
    public final static int REQUEST_CODE_INIT = 101;
    public final static int REQUEST_CODE_SET_UI_RESOURCE_FILE = 102;
    public final static int REQUEST_CODE_GET_CERTIFICATE_LIST = 103;
    public final static int REQUEST_CODE_KOSCOM_FULL_SIGN = 104;
    public final static int REQUEST_CODE_CMS_FULL_SIGN = 106;
    public final static int REQUEST_CODE_CMS_COMPACT_SIGN = 107;
        // compact formatter Based signing
    public final static int REQUEST_CODE_COMPACT_SIGN_WITH_CERT = 139;
    public final static int REQUEST_CODE_RANDOM_KOSCOM = 109;
    public final static int REQUEST_CODE_RANDOM_CMS = 134;
    public final static int REQUEST_CODE_SIGN_HASH_KOSCOM = 135;
    public final static int REQUEST_CODE_SIGN_HASH_CMS = 136;
    public final static int REQUEST_CODE_RANDOM_HASH_KOSCOM = 137;
    public final static int REQUEST_CODE_RANDOM_HASH_CMS = 138;
    public final static int REQUEST_CODE_COMPACT_SIGN_HASH = 150;
        // compact formatter Based signing
    public final static int REQUEST_CODE_COMPACT_SIGN_HASH_WITH_CERT = 151;
    public final static int REQUEST_CODE_GET_UI_RESOURCE_VERSION = 110;
    public final static int REQUEST_CODE_IMPORT_CERT = 111;
    public final static int REQUEST_CODE_EXPORT_CERT = 112;
    public final static int REQUEST_CODE_USE_HISTORY_CERT = 113;
    public final static int REQUEST_CODE_REGISTER_PASSWORD_CERT = 114;
    public final static int REQUEST_CODE_CHANGE_PASSWORD_CERT = 115;
    public final static int REQUEST_CODE_REMOVE_PASSWORD_CERT = 116;
    public final static int REQUEST_CODE_REGISTER_PIN_CERT = 117;
    public final static int REQUEST_CODE_CHANGE_PIN_CERT = 118;
    public final static int REQUEST_CODE_REMOVE_PIN_CERT = 119;
    public final static int REQUEST_CODE_REGISTER_PATTERN_CERT = 141;
    public final static int REQUEST_CODE_CHANGE_PATTERN_CERT = 142;
    public final static int REQUEST_CODE_REMOVE_PATTERN_CERT = 143;
    public final static int REQUEST_CODE_REGISTER_FINGER_CERT = 120;
    public final static int REQUEST_CODE_REMOVE_FINGER_CERT = 121;

    public final static int REQUEST_CODE_SET_APP_PASSWORD = 123;
    public final static int REQUEST_CODE_CERT_DETAIL = 124;
    public final static int REQUEST_CODE_REGISTER_DEVICE = 125;
    public final static int REQUEST_CODE_ISSUE_CERT = 126;
    public final static int REQUEST_CODE_ISSUE_CERT_WITH_INFO = 132;
    public final static int REQUEST_CODE_UPDATE_CERT = 127;
    public final static int REQUEST_CODE_IDENTIFY_CERT = 128;
    public final static int REQUEST_CODE_REMOVE_APP_PASSWORD = 129;
    public final static int REQUEST_CODE_REMOVE_CERT = 130;
    public final static int REQUEST_CODE_SET_USER_ID = 131;
    /**
     * Alias of REQUEST_CODE_GET_MYPASS_VERSION (both 133), so a reply cannot show which name was
     * used. Both also cannot appear as case labels in one switch.
     */
    @Deprecated
    public final static int REQUEST_CODE_GET_OPENPASS_VERSION = 133;
    public final static int REQUEST_CODE_GET_MYPASS_VERSION = 133;
    public final static int REQUEST_CODE_OTP_DETAIL = 224;
    public final static int REQUEST_CODE_ISSUE_OTP = 226;
    public final static int REQUEST_CODE_REMOVE_OTP = 230;
    public final static int REQUEST_CODE_REGISTER_PIN_OTP = 217;
    public final static int REQUEST_CODE_CHANGE_PIN_OTP = 218;
    public final static int REQUEST_CODE_REGISTER_FINGER_OTP = 220;
    public final static int REQUEST_CODE_REMOVE_FINGER_OTP = 221;
    public final static int REQUEST_CODE_REGISTER_PATTERN_OTP = 241;
    public final static int REQUEST_CODE_CHANGE_PATTERN_OTP = 242;
    public final static int REQUEST_CODE_REMOVE_PATTERN_OTP = 243;
    public final static int REQUEST_CODE_MAKE_OTP_VALUE = 244;
    public final static int REQUEST_CODE_USE_HISTORY_OTP = 213;
    /**
     * 11 lies outside the 1xx/2xx ranges used above.
     */
    public final static int REQUEST_CODE_FIDO = 11;


    /* result codes */
    public final static String RESULT_CODE = "resultCode";
    /**
     * Only 0 means success; -1 is the generic failure.
     */
    public final static int RESULT_CODE_OK = 0;
    public final static int RESULT_CODE_FAIL = -1;

    /**
     * Codes are grouped by hundreds: 11xx service and session, 12xx license and UI resource, 13xx
     * permission and fingerprint support, 14xx clear, 15xx fingerprint progress, 16xx user cancel.
     */
    public final static int RESULT_CODE_ERROR_PARAM = 1100;
    public final static int RESULT_CODE_ERROR_NOT_INSTALL = 1103;
    public final static int RESULT_CODE_ERROR_TIME_OUT = 1104;
    public final static int RESULT_CODE_ERROR_NO_CERTIFICATE = 1105;
    public final static int RESULT_CODE_FAIL_TO_MAKE_SECURE_SESSION = 1107;
    public final static int RESULT_CODE_ERROR_SESSION_EXPIRED = 1108;
    public final static int RESULT_CODE_ERROR_UNKNOWN_CALLER_APP = 1109;
    public final static int RESULT_CODE_ERROR_NEED_UPDATE = 1110;
    public final static int RESULT_CODE_ERROR_APP_DISABLED = 1111;

    public final static int RESULT_CODE_INVALID_LICENSE = 1201;
    public final static int RESULT_CODE_NOT_EXIST_UI_RESOURCE = 1202;

    public final static int RESULT_CODE_NOT_PERMISSIONS = 1301;
    public final static int RESULT_CODE_NOT_SUPPORT_FINGERPRINT = 1302;
    public final static int RESULT_CODE_NOT_REGISTER_FINGERPRINT = 1303;

    /**
     * The callback docs describe 1500 and 1501 as progress of a fingerprint attempt, so a nonzero
     * code is not always final.
     */
    public final static int RESULT_CODE_WAITING_FINGERPRINT = 1500;
    public final static int RESULT_CODE_FINGERPRINT_MESSAGE = 1501;
    public final static int RESULT_CODE_FINGERPRINT_ERROR = 1502;
    public final static int RESULT_CODE_FINGERPRINT_FAILED = 1503;
    public final static int RESULT_CODE_USER_CANCELED = 1600;
    /**
     * The callMyPassPage docs list 1400 as a resultCode the caller passes in, to delete the UI
     * resource file.
     */
    public final static int RESULT_CODE_CLEAR = 1400;

    /* response message string */
    public final static String RESULT_MESSAGE = "resultMessage";
    public final static String RESULT_MESSAGE_OK = "성공";
    public final static String RESULT_MESSAGE_FAIL = "실패";
    public final static String RESULT_MESSAGE_ERROR_PARAM = "파라미터 오류";
    /**
     * Same text as RESULT_MESSAGE_ERROR_LIB, so compare result codes, not these strings, to tell
     * the two apart.
     */
    public final static String RESULT_MESSAGE_ERROR_APP = "오류";
    public final static String RESULT_MESSAGE_ERROR_LIB = "오류";
    public final static String RESULT_MESSAGE_ERROR_NOT_INSTALL = "MyPass 앱 미설치";
    public final static String RESULT_MESSAGE_ERROR_TIME_OUT = "MyPass 서비스 응답 없음";
    public final static String RESULT_MESSAGE_ERROR_NO_CERTIFICATE = "인증서 없음";
    public final static String RESULT_MESSAGE_INVALID_LICENSE = "라이센스 검증 실패";
    public final static String RESULT_MESSAGE_INVALID_PASSWORD = "잘못된 비밀번호";

    /* data tags */
    /* launch */
    public final static String CLIENT_PACKAGE_NAME = "clientPackageName";
    public final static String B64_LICENSE_DATA = "b64LicenseData";
    public final static String COMPANY_ID = "companyId";
    public final static String MTS_APP_ID = "mtsAppId";
    public final static String APP_VERSION = "appVersion";
    public final static String ZIP_FILE_PATH = "zipFilePath";
    /* certificate */
    public final static String CERTIFICATE_LIST = "certificateList";
    public final static String SIGN_DATA = "signData";
    public final static String CERTIFICATE_DATA = "certificateData";
    public final static String PLAIN_TEXT = "plainText";
    public final static String ENCRYPTED_PLAIN_TEXT = "encryptedPlainText";
    public final static String ENCRYPTED_MESSAGE_DIGEST = "encMD";
    public final static String REFERENCE_NUMBER = "referenceNumber";
    public final static String AUTH_CODE = "authCode";
    public final static String VALIDITY = "validity";
    public final static String CERT_PASSWORD = "certPassword";
    public final static String CLIENT_PUBLIC_KEY = "clientPublicKey";
    public final static String CLIENT_NONCE = "clientNonce";
    public final static String LOGIN_DATA = "loginData";
    public final static String LOGIN_DATA_PUBLIC_KEY = "loginDataPublicKey";
    public final static String USE_TRUST_ZONE = "useTrustZone";
    public final static String OPENPASS_PUBLICKEY = "openpassPublicKey";
    public final static String OPENPASS_NONCE = "openpassNonce";
    public final static String UI_RESOURCE_VERSION = "uiResourceVersion";
    public final static String PENDING_ACTIVITY = "pendingActivity";
    /* data tags - sign - policy */
    public final static String POLICY_MODE = "policyMode";
    public final static String POLICY_LIST = "policyList";
    /* private data */
    public final static String MASKING_DATA = "dum_data";
    public final static String MASKING_LENGTH = "dum_length";
    /* sign auth type */
    public final static String AUTH_TYPE = "authType";
    /**
     * ALL is 10, and the single methods follow as 11 to 14.
     */
    public final static int AUTH_TYPE_ALL = 10;
    public final static int AUTH_TYPE_PASSWORD = 11;
    public final static int AUTH_TYPE_PIN = 12;
    public final static int AUTH_TYPE_FINGERPRINT = 13;
    public final static int AUTH_TYPE_PATTERN = 14;
    /* device */
    public final static String IS_TRUSTZONE = "isTrustzone";
    /* certificate data tags */
    public final static String CERT_TYPE = "certType";
    public final static String VERSION = "version";
    public final static String SIGNATURE_ALGORITHM = "signatureAlgorithm";
    public final static String SUBJECT_NAME = "subjectName";
    public final static String SUBJECT_DN = "subjectDn";
    public final static String ISSUER_NAME = "issuerName";
    public final static String ISSUER_DN = "issuerDn";
    public final static String ISSUER_CN = "issuerCn";
    public final static String ISSUER_ORG = "issuerOrg";
    public final static String NOT_BEFORE = "notBefore";
    public final static String NOT_AFTER = "notAfter";
    public final static String EXPIRED_TIME = "expiredTime";
    public final static String IS_EXPIRED = "isExpired";
    public final static String IS_EXPIRED_TIME = "isExpiredTime";
    public final static String OID = "oid";
    public final static String POLICY = "policy";
    public final static String POLICY_NUM = "policyNum";
    public final static String PUBLIC_KEY_HEX = "publicKeyHex";
    /**
     * The key string is "voidMsgHex", which differs from the constant name; match on the string.
     */
    public final static String VID_MSG_HEX = "voidMsgHex";
    public final static String CERT_HASH_HEX = "certHashHex";
    public final static String CERT_HASH_SHA1_HEX = "certHashSha1Hex";

    public final static String SERIAL_NUMBER_INT = "serialNumberInt";
    public final static String LAST_AUTH_TYPE = "lastAuthType";
    public final static String AUTH_FAIL_COUNT = "authFailCount";
    /* device data tags */
    public final static String PASSWORD_YN = "passwordYn";
    public final static String PIN_YN = "pinYn";
    public final static String FINGER_YN = "fingerYn";
    /* cert validity */
    public final static int CERT_VALIDITY_1YEAR = 1;
    public final static int CERT_VALIDITY_5YEAR = 5;
    /* sign - policy mode */
    public final static int POLICY_MODE_ALL = 0;
    public final static int POLICY_MODE_GENERAL_PRIVATE = 1;
    public final static int POLICY_MODE_GENERAL_BUSINESS = 16;
    public final static int POLICY_MODE_SECURITIES_ONLY = 256;
    /**
     * As an int this is Integer.MIN_VALUE (-2147483648), so a test like policyMode > 0 treats it
     * as unset. Test with != 0 or a mask instead.
     */
    public final static int POLICY_MODE_SPECIFIED_ONLY = 0x8000_0000;
    /* otp */
    public final static String OTP_ID = "otpId";
    public final static String OTP_SVR_PUBKEY = "otpSvrPub";
    public final static String OTP_SVR_RANDOM = "otpSvrRand";
    public final static String OTP_CLI_PUBKEY = "otpCliPub";
    public final static String OTP_VALUE = "otpValue";
}
