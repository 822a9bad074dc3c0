/*
 * Collects the constants that the FIDO request and response code shares: operation type strings,
 * JSON message keys, integer activity codes, result and error codes, Bundle keys and server
 * endpoint suffixes. RequestTask branches on the integer activity codes, while ResponseTask
 * branches on the type strings. toOperationType and toActivityCode convert between the two forms.
 * The two conversions are inverses for codes 1, 2, 3, 4 and 7; codes 5 and 6 have no type string.
 */
package com.dalronia.openpass.interfacelib.internal.fido;

import android.util.Log;

public class FidoConstants {


    /**
     * These four are static but not final. They are ordinary mutable fields read at run time, not
     * compile-time constants, so an assignment anywhere changes what every later reader sees.
     */
    public static String FIDO_PKG = "com.ahnlab.v3mobileplus";
    public static String FIDO_CLASS = "com.dalronia.openpasscore.FIDO.SelectAuthenticator";
    public static String FIDO_PINCHANGE = "com.dalronia.openpasscore.FIDO.PinChangeActivity";
    public static String FIDO_HISTORY = "com.dalronia.openpasscore.FIDO.FIDO_History";

    /**
     * Operation type strings. ResponseTask switches on them and writes one under
     * MSG_KEY_OPERATION; for tc and ssign it writes auth there instead.
     */
    public static final String FIDO_TYPE_AUTH    = "auth";
    public static final String FIDO_TYPE_REG     = "reg";
    public static final String FIDO_TYPE_DEREG   = "dereg";
    public static final String FIDO_TYPE_TC      = "tc";
    public static final String FIDO_TYPE_SSIGN   = "ssign";
    /**
     * Keys for the JSON message maps. ResponseTask uses MSG_KEY_OPERATION and MSG_KEY_APP_ID when
     * it builds its response body.
     */
    public static final String MSG_KEY_OPERATION = "operation";
    public static final String MSG_KEY_APP_ID = "appid";
    public static final String MSG_KEY_USER_ID = "userid";
    public static final String MSG_KEY_MOBILE_TYPE = "mobiletype";
    public static final String MSG_KEY_MOBILE_VERSION = "mobileversion";
    public static final String MSG_KEY_MOBILE_MODEL = "mobilemodel";
    public static final String MSG_KEY_APP_VERSION = "appversion";
    public static final String MSG_KEY_AUTHENTICATION_MODE = "authenticationmode";
    public static final String MSG_KEY_CONTENT = "content";
    public static final String MSG_KEY_CONTENT_TYPE = "contentType";
    public static final String MSG_KEY_CONTENT_ENCODING_TYPE = "contentEncodingType";
    public static final String MSG_KEY_COMPACT_SIGN_PUBKEY = "b64pk";
    public static final String MSG_KEY_AAID = "aaid";
    public static final String MSG_KEY_KEYID = "b64keyid";
    public static final String MSG_KEY_KEYID_LIST = "keyidlist";

    /**
     * Integer codes for each activity. RequestTask switches on them to pick the reply field that
     * holds the request message. CHANGE_ACTIVITY_RES and HISTORY_RES have no matching type string.
     */
    public static  final int REG_ACTIVITY_RES = 1;
    public static final int AUTH_ACTIVITY_RES = 2;
    public static final int TC_ACTIVITY_RES = 3;
    public static final int DEREG_ACTIVITY_RES = 4;
    public static final int CHANGE_ACTIVITY_RES = 5;
    public static final int HISTORY_RES = 6;
    public static final int SSIGN_ACTIVITY_RES = 7;



        //Fido Result codes
    public static final int FIDO_RESULT_SUCCESS      = 10;
    /**
     * The integer and string forms pair up by value: FIDO_RESULT_SUCCESS 10 with "10" and
     * FIDO_RESULT_FAIL 11 with "11". FIDO_RESULT_REGEDINFO shares the value 12 with
     * FIDO_RESULT_SUCCESS_CD_AAID.
     */
    public static final int FIDO_RESULT_FAIL = 11;
    public static final String FIDO_RESULT_FAIL_CD   = "11";
    public static final int FIDO_RESULT_REGEDINFO = 12;
    public static final String FIDO_RESULT_SUCCESS_CD  = "10";
    public static final String FIDO_RESULT_SUCCESS_CD_AAID  = "12";
    public static final String FIDO_RESULT_SUCCESS_CD_KEYID  = "13";
    public static final String CANCEL_CD = "0x0000002";
    public static final String NETWORK_ERROR_CD = "0x0000003";
    public static final String AUTHFAIL_ERROR_CD = "0x0000004";
    public static final String LOCAL_AUTHFAIL_ERROR_CD = "0x0000005";
    public static final String NO_REG = "0x0000006";
    //Fido Parameter key
    public static final String APPID 			= "APPID";
    /**
     * RequestTask stores its outcome in the Bundle it delivers under AUTHTYPE, SESSION and REQMSG.
     */
    public static final String REQMSG 			= "REQMSG";
    public static final String OPERATION 		= "OPERATION";
    public static final String USERID 			= "USERID";
    public static final String AUTHTYPE 		= "AUTHTYPE";
    public static final String TCMSG 			= "TCMSG";
    public static final String FINGER 			= "FINGER";
    public static final String SESSION            = "SESSION";
    public static final String PIN                = "PIN";


    /**
     * Maps an activity code to its operation type string; for example, 3 gives "tc". Any other
     * value, such as CHANGE_ACTIVITY_RES 5, logs an error and returns the empty string, not null.
     */
    public static String toOperationType(final int activityCode){
        String type = "";
        switch (activityCode) {
            case REG_ACTIVITY_RES:
                type = FIDO_TYPE_REG;
                break;
            case AUTH_ACTIVITY_RES:
                type = FIDO_TYPE_AUTH;
                break;
            case TC_ACTIVITY_RES:
                type = FIDO_TYPE_TC;
                break;
            case DEREG_ACTIVITY_RES:
                type = FIDO_TYPE_DEREG;
                break;
            case SSIGN_ACTIVITY_RES:
                type = FIDO_TYPE_SSIGN;
                break;
            default:
                Log.e("getOeprationType", "Invalid code: " + activityCode);
        }
        return type;
    }

    /**
     * Maps an operation type to its activity code; for example, "dereg" gives 4. An unknown string
     * logs an error and returns -1. The argument must not be null, because a switch on a null
     * String throws NullPointerException.
     */
    public static int toActivityCode(final String operationType){
        int code = -1;
        switch (operationType) {
            case FIDO_TYPE_REG:
                code = REG_ACTIVITY_RES;
                break;
            case FIDO_TYPE_AUTH:
                code = AUTH_ACTIVITY_RES;
                break;
            case FIDO_TYPE_TC:
                code = TC_ACTIVITY_RES;
                break;
            case FIDO_TYPE_DEREG:
                code = DEREG_ACTIVITY_RES;
                break;
            case FIDO_TYPE_SSIGN:
                code = SSIGN_ACTIVITY_RES;
                break;
            default:
                Log.e("getHostActivityCode", "Invalid Operation Type: " + operationType);
        }
        return code;
    }

    /**
     * These are endpoint paths appended to the host URL.
     */
    public static final String MTSREGREQ = "/MtsRegRequest";
    /**
     * ResponseTask appends MTSREGRES, MTSAUTHRES, MTSTCRES or MTSSIMPLERES to the host URL. Each
     * suffix starts with a slash, so a host URL that already ends in one yields a doubled slash.
     */
    public static final String MTSREGRES = "/MtsRegResponse";
    public static final String MTSAUTHREQ = "/MtsAuthRequest";
    public static final String MTSAUTHRES = "/MtsAuthResponse";
    public static final String MTSTCREQ = "/MtsTCRequest";
    public static final String MTSTCRES = "/MtsTCResponse";
    public static final String MTSSIMPLEREQ = "/MtsSimpleAuthRequest";
    public static final String MTSSIMPLERES = "/MtsSimpleAuthResponse";
    public static final String MTSDEREGREQ = "/MtsDeRegRequest";


    /**
     * Standard MIME type strings for PNG image and plain text TC content.
     */
    public static final String TC_CONTENTTYPE_IMAGE = "image/png";
    public static final String TC_CONTENTTYPE_TEXT = "text/plain";

}
