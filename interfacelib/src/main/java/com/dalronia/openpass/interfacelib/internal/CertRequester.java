/*
 * Builds request intents for the OpenPass service (signing, OTP, certificate pages, certificate
 * issue, login and the certificate list), starts them through OpenPassClient, and routes each
 * reply from handleResult to the matching static callback in SKCallback. Each request method first
 * stores its callback in an SKCallback static field. Several of them also keep their intent in a
 * field, so that a 1400 result can be resent as an activity request. Sensitive values are
 * encrypted with SKAppE2E before they go into a bundle, and reply payloads are decrypted in
 * handleResult. For hash-type sign requests only a digest is sent, and the kept plain data is
 * spliced back into the returned signature by restoreSignData.
 */
package com.dalronia.openpass.interfacelib.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalronia.openpass.interfacelib.CertInfo;
import com.dalronia.openpass.interfacelib.SKCallback;
import com.dalronia.openpass.interfacelib.SKConstant;
import com.dalronia.openpass.interfacelib.internal.fido.request.JsonEncoder;
import com.dalronia.openpass.sksystemcrypto.SKAppE2E;
import com.dalronia.openpass.sksystemcrypto.SKSystemHash;
import com.dalronia.openpass.sksystemcrypto.SKSystemRSA;
import com.dalronia.openpass.sksystemcrypto.SKUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CertRequester {
    private static String LOG_TAG = "SKCert";
    private Context context;
    /**
     * Created only by the useTrustZone branch of requestSign, which builds a new pair on each such
     * request and replaces the old one. sign and checkLicense read it, and deleteKeyPair clears
     * it.
     */
    private SKSystemRSA rsa = null;
    /**
     * The last intent sent for each request family. handleResult resends it with
     * startActivityRequest when that family's reply carries result code 1400.
     */
    private Intent signIntent;
    private Intent pageIntent;
    private Intent issueIntent;
    private Intent otpIntent;
    /**
     * Only read in this class. It is passed to the SKSystemRSA constructor and picks which sign
     * overload runs; the keystore overload also needs context.
     */
    private static boolean keyStoreEnabled = false;
    /**
     * Holds the bytes that a hash-type sign request stood for. It is reset at the start of every
     * requestSign, and its length tells restoreSignData how large a marker block to look for and
     * overwrite.
     */
    private byte[] pendingPlainData = null;

    private final int MESSAGE_RESULT = 1;

    /**
     * Created with Handler(Callback), so it is bound to the Looper of the thread that constructs
     * this object. The requestSign worker thread uses it to finish its request on that thread.
     */
    Handler resultHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_RESULT:
                    Bundle bundle = (Bundle)msg.obj;
                    // Rebuilds signIntent from the worker's bundle, with arg1 as the request code,
                    // so a later 1400 reply resends this same request.
                    signIntent = OpenPassClient.getInstance().buildRequestIntent(bundle, msg.arg1);

                    // arg2 0 means the worker finished normally, and requestSign only ever sends
                    // 0. Any other value reports a -1 key-pair error through signCallback, with
                    // the request code read back from the intent's extras.
                    if (msg.arg2 == 0) {
                        OpenPassClient.getInstance().startIntentService(signIntent);
                    } else {
                        if (SKCallback.signCallback != null) {
                            SKCallback.signCallback.onResult(signIntent.getExtras().getInt("requestCode"), -1, "일회용 키쌍 생성 중 오류가 발생하였습니다.", null, "", false);
                        }
                    }
                    break;
            }
            // Returning false lets Handler fall through to its own handleMessage, which for a
            // plain Handler does nothing.
            return false;
        }
    });

    /**
     * Must be called on a thread that has a Looper, because the resultHandler field initializer
     * creates a Handler bound to the current thread.
     */
    CertRequester(Context ctx) {
        context = ctx;
    }

    /**
     * Stores the callback, then sends authType. The JSON reply is parsed in handleResult's
     * certificate-list case, which has no 1400 resend, so no intent is kept here.
     */
    void requestCertList(int authType, final SKCallback.CertListCallback callback) {
        SKCallback.certListCallback = callback;

        Bundle bundle = new Bundle();
        bundle.putInt("authType", authType);

        Intent requestIntent = OpenPassClient.getInstance().buildRequestIntent(bundle, SKConstant.REQUEST_CODE_GET_CERTIFICATE_LIST);
        OpenPassClient.getInstance().startIntentService(requestIntent);
    }

    /**
     * Splits full on '$' and returns the text after the first '=' in the first piece that contains
     * key followed by '='. Example: "$data=AB=C$pubkey=XY" with key "data" gives the pieces "",
     * "data=AB=C" and "pubkey=XY", and the result is "AB=C". It returns null for null or empty
     * input, for no match, or when the matching piece ends right at '='. The search stops at the
     * first match even when that match has no value.
     */
    String extractParam(String full, String key) {
        String ret = null;
        if (full == null) return ret;
        if (TextUtils.isEmpty(full)) return ret;

        String[] prms = full.split("\\$");
        for (String param : prms) {
            if (param.contains(key + "=")) {
                int index = param.indexOf("=");
                if (index >= 0) {
                    if (index + 1 < param.length()) {
                        ret = param.substring(index + 1);
                    }
                }
                break;
            }
        }

        return ret;
    }

    /**
     * Validates the input, records signCallback and requires an active SKAppE2E session. It then
     * puts subjectDn, authType, policyMode and policyList into the bundle and sends the request,
     * either straight away or through a worker thread and resultHandler. The reply comes back
     * through handleResult's sign branch.
     */
    void requestSign(final int reqAction, @Nullable String subjectDN, final byte[] plainData, int authType, boolean useTrustZone, final int policyMode, String policyList, final SKCallback.SignCallback callback) {
        // Check callback
        if (callback == null) {
            // A null callback is only logged and shown as a toast. No request is sent and no
            // callback state changes.
            String warn = "callback is null.";
            Log.e(LOG_TAG, warn);
            Toast.makeText(context, warn, Toast.LENGTH_SHORT).show();
            return;
        }
        // Cleared before validation so that a rejected or non-hash request can never splice in the
        // data of an earlier request.
        pendingPlainData = null;

        // Check action
        if (!isSignRequest(reqAction) || null == plainData || 0 == plainData.length || !(SKConstant.AUTH_TYPE_PASSWORD == authType || SKConstant.AUTH_TYPE_PIN == authType || SKConstant.AUTH_TYPE_FINGERPRINT == authType || SKConstant.AUTH_TYPE_ALL == authType)) {
            // Rejects actions that isSignRequest does not accept, null or empty plainData, and any
            // auth type other than password, PIN, fingerprint or ALL. This error goes to the
            // callback that was passed in, before anything is stored in SKCallback.
            callback.onResult(reqAction, SKConstant.RESULT_CODE_ERROR_PARAM, "유효하지 않은 파라메터입니다.", null, null, false);
            return;
        }

        // Stored only after validation passes, so a rejected call leaves the previous signCallback
        // in place.
        SKCallback.signCallback = callback;

        final Bundle bundle = new Bundle();
        // A null subjectDN is sent as an empty string.
        bundle.putString("subjectDn", (subjectDN != null ? subjectDN : ""));

        // Every payload below is encrypted with SKAppE2E, so an inactive session ends the request
        // with RESULT_CODE_ERROR_SESSION_EXPIRED through the callback stored just above.
        if (!SKAppE2E.getInstance().isCipherEnvActive()) {
            SKCallback.signCallback.onResult(reqAction, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "MyPass와 암호화 통신을 위한 환경이 생성되어 있지 않습니다.", null, "", false);
            return;
        }

        bundle.putInt("authType", authType);
        // policyMode travels as a string, not an int, the same as in requestAuthPage.
        bundle.putString("policyMode", String.valueOf(policyMode));
        bundle.putString("policyList", policyList);

        // 서명 및 검증용 비대칭키 생성
        if (useTrustZone) {
            // Only this path creates the RSA key pair, on a background thread. The other path
            // leaves rsa unchanged, so sign() and checkLicense depend on an earlier useTrustZone
            // request.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Each trust-zone request replaces any earlier key pair, so sign() always uses
                    // the key from the latest such request.
                    rsa = new SKSystemRSA("RSA2048", keyStoreEnabled, context);
                    // 공개키를 base64인코딩
                    final byte[] pub = SKUtil.bin2b64(rsa.getBinPublicKey()).getBytes();
                    byte[] dataHead = "$data=".getBytes();
                    byte[] pubHead = "$pubkey=".getBytes();
                    // Composes "$data=" + plainData + "$pubkey=" + Base64 public key. For example,
                    // plainData "abc" and key text "PK" give "$data=abc$pubkey=PK", which is
                    // 6+3+8+2 = 19 bytes; this is the layout that extractParam splits.
                    byte[] signReqData = new byte[dataHead.length + plainData.length + pubHead.length + pub.length];
                    int offset = 0;
                    System.arraycopy(dataHead, 0, signReqData, offset, dataHead.length);
                    offset += dataHead.length;
                    System.arraycopy(plainData, 0, signReqData, offset, plainData.length);
                    offset += plainData.length;
                    System.arraycopy(pubHead, 0, signReqData, offset, pubHead.length);
                    // The last copy writes at offset plus the header length directly, so offset is
                    // not advanced again.
                    System.arraycopy(pub, 0, signReqData, offset + pubHead.length, pub.length);

                    if (usesDummyData(reqAction)) {
                        // The 'G' sent here is the same filler byte that restoreSignData looks for
                        // in the reply. dum_length is the size of the data that will later
                        // overwrite the marker block.
                        bundle.putString("dum_data", "G");
                        bundle.putString("dum_length", String.valueOf(signReqData.length));
                        // The whole composed request is kept, not just plainData, so the splice
                        // puts back the data together with the public key fields.
                        pendingPlainData = signReqData;
                        byte[] md = sha256(signReqData);
                        // This path encrypts the Base64 text of the digest. The path below
                        // encrypts the raw digest.
                        byte[] encMD = SKAppE2E.getInstance().encrypt(SKUtil.bin2b64(md).getBytes());
                        bundle.putByteArray("encMD",  encMD);
                    } else {
                        // For non-hash actions the full composed bytes are Base64-encoded and then
                        // encrypted.
                        bundle.putByteArray("encryptedPlainText", SKAppE2E.getInstance().encrypt(SKUtil.bin2b64(signReqData).getBytes()));
                    }

                    // Hands the bundle to resultHandler, so building the intent and starting the
                    // service happen on the handler's thread rather than on this worker.
                    Message message = new Message();
                    message.what = MESSAGE_RESULT;
                    message.arg1 = reqAction;
                    message.arg2 = 0;
                    message.obj = bundle;
                    resultHandler.sendMessage(message);
                }
            }).start();
        } else {
            // This branch creates no key pair, so sign() keeps using whatever rsa an earlier
            // trust-zone request left. It also hashes plainData alone, not a composed payload.
            if (usesDummyData(reqAction)) {
                bundle.putString("dum_data", "G");
                // Here dum_length is plainData.length, because this branch sends no public key
                // fields.
                bundle.putString("dum_length", String.valueOf(plainData.length));
                byte[] md = sha256(plainData);
                pendingPlainData = plainData;
                bundle.putByteArray("encMD", SKAppE2E.getInstance().encrypt(md));
            } else {
                bundle.putByteArray("encryptedPlainText", SKAppE2E.getInstance().encrypt(plainData));
            }

            // Sent synchronously, and kept in signIntent for a 1400 resend.
            signIntent = OpenPassClient.getInstance().buildRequestIntent(bundle, reqAction);
            OpenPassClient.getInstance().startIntentService(signIntent);
        }
    }

    /**
     * Signs with the key pair from the latest useTrustZone requestSign. It returns null when there
     * is no such pair or message is null, and also when context is null on the keystore path.
     */
    byte[] sign(byte[] message) {
        if (keyStoreEnabled) {
            if ((rsa == null) || (message == null) || (context == null)) return null;
            return rsa.sign(context, message);
        } else {
            if ((rsa == null) || (message == null)) return null;
            return rsa.sign(message);
        }
    }

    /**
     * Deletes the key pair from a useTrustZone requestSign, when there is one, and drops it.
     */
    void deleteKeyPair() {
        if (rsa != null) rsa.deleteKeyPairOnKeyStore();
        // After this, sign returns null and checkLicense returns 1108 until another useTrustZone
        // requestSign creates a new pair.
        rsa = null;
    }

    /**
     * Accepts six direct sign codes plus the six hash codes from usesDummyData. Those twelve codes
     * are exactly the ones that handleResult's sign branch handles.
     */
    private static boolean isSignRequest(int reqAction) {
        switch (reqAction) {
            case SKConstant.REQUEST_CODE_KOSCOM_FULL_SIGN:
            case SKConstant.REQUEST_CODE_CMS_FULL_SIGN:
            case SKConstant.REQUEST_CODE_RANDOM_KOSCOM:
            case SKConstant.REQUEST_CODE_RANDOM_CMS:
            case SKConstant.REQUEST_CODE_CMS_COMPACT_SIGN:
            case SKConstant.REQUEST_CODE_COMPACT_SIGN_WITH_CERT:
                return true;
        }

        if (usesDummyData(reqAction)) return true;

        return false;
    }

    /**
     * The four hash codes whose decrypted reply handleResult passes through restoreSignData. The
     * two compact hash codes are not among them, so their reply reaches the callback unchanged.
     */
    private static boolean isEncodedDataType(int reqAction) {
        switch (reqAction) {
            case SKConstant.REQUEST_CODE_SIGN_HASH_KOSCOM:
            case SKConstant.REQUEST_CODE_SIGN_HASH_CMS:
            case SKConstant.REQUEST_CODE_RANDOM_HASH_KOSCOM:
            case SKConstant.REQUEST_CODE_RANDOM_HASH_CMS:
                return true;
        }
        return false;
    }

    /**
     * The codes for which requestSign sends only a SHA-256 digest plus dum_data and dum_length,
     * instead of the encrypted data itself.
     */
    private static boolean usesDummyData(int reqAction) {
        return isEncodedDataType(reqAction) || reqAction == SKConstant.REQUEST_CODE_COMPACT_SIGN_HASH || reqAction == SKConstant.REQUEST_CODE_COMPACT_SIGN_HASH_WITH_CERT;
    }

    /**
     * A new SKSystemHash is created on each call.
     */
    private byte[] sha256(byte[] data) {
        SKSystemHash h = new SKSystemHash("SHA256");
        return h.doHash(data);
    }

    /**
     * Needs the app id and company id already loaded in OpenPassClient. If either is null it logs
     * an error and returns null; otherwise the id is built by formatOTPId.
     */
    String makeOTPId(String mtsAppId, boolean useTrustZone) {
        String appId = OpenPassClient.getInstance().getAppId();
        String compId = OpenPassClient.getInstance().getCompanyId();

        if (appId == null || compId == null) {
            Log.e(LOG_TAG, "라이선스가 로딩되지 않았습니다. init()을 먼저 호출하십시오.");
            return null;
        }

        return formatOTPId(appId, compId, mtsAppId, useTrustZone);
    }

    /**
     * Sends an OTP issue request. otpID is encrypted as its default-charset bytes, and the two
     * server values are Base64-decoded before encryption. otpIntent is kept, and the reply is
     * decoded in handleResult's ISSUE_OTP case.
     */
    void registerOtp(String otpID, String otpSvrPub, String otpSvrRand, final SKCallback.OtpCallback callback) {
        SKCallback.otpCallback = callback;

        Bundle bundle = new Bundle();
        Intent requestIntent = OpenPassClient.getInstance().buildRequestIntent(bundle, SKConstant.REQUEST_CODE_ISSUE_OTP);

        bundle.putByteArray("otpId", SKAppE2E.getInstance().encrypt(otpID.getBytes()));
        bundle.putByteArray("otpSvrPub", SKAppE2E.getInstance().encrypt(SKUtil.b642bin(otpSvrPub)));
        bundle.putByteArray("otpSvrRand", SKAppE2E.getInstance().encrypt(SKUtil.b642bin(otpSvrRand)));

        // The bundle is filled after buildRequestIntent, so putExtras is the step that attaches
        // these encrypted values to the intent.
        requestIntent.putExtras(bundle);
        otpIntent = requestIntent;

        OpenPassClient.getInstance().startIntentService(requestIntent);
    }

    /**
     * Works the same as registerOtp, but a null or empty otpID leaves out the otpId key. The reply
     * goes to handleResult's MAKE_OTP_VALUE case, and otpIntent is shared with registerOtp, so
     * only the latest OTP request can be resent.
     */
    public void  requestOtpValue(String otpID, String otpSvrPub, String otpSvrRand, final SKCallback.OtpCallback callback){
		SKCallback.otpCallback = callback;

		Bundle bundle = new Bundle();
		Intent requestIntent = OpenPassClient.getInstance().buildRequestIntent(bundle , SKConstant.REQUEST_CODE_MAKE_OTP_VALUE);
		
		if(!TextUtils.isEmpty(otpID)){
			bundle.putByteArray("otpId", SKAppE2E.getInstance().encrypt(otpID.getBytes()));
		}
		bundle.putByteArray("otpSvrPub", SKAppE2E.getInstance().encrypt(SKUtil.b642bin(otpSvrPub)));
		bundle.putByteArray("otpSvrRand", SKAppE2E.getInstance().encrypt(SKUtil.b642bin(otpSvrRand)));

		requestIntent.putExtras(bundle);
		otpIntent = requestIntent;

		OpenPassClient.getInstance().startIntentService(requestIntent);
    };

    /**
     * For example, mtsAppId "P1", appId "A" and companyId "C" give "P1@A@C" when useTrustZone is
     * true and "P1@0@C" when it is false.
     */
    private String formatOTPId(String appId, String companyId, String mtsAppId, boolean useTrustZone) {
        StringBuilder sb = new StringBuilder();
        sb.append(mtsAppId);
        sb.append("@");

        if (useTrustZone) sb.append(appId);
        else sb.append("0");

        sb.append("@");
        sb.append(companyId);

        return sb.toString();
    }


    /**
     * Maps a page request code to the auth type that the page should use. Codes in the first group
     * send no authType. For example, REQUEST_CODE_CHANGE_PIN_OTP sends AUTH_TYPE_PIN.
     */
    void requestAuthPage(int reqAction, int policyMode, String policyList, final SKCallback.MessageCallback callback) {
        // Set before the code is checked, so even an undefined page replaces the stored
        // messageCallback.
        SKCallback.messageCallback = callback;

        Bundle bundle = new Bundle();

        switch (reqAction) {
            case SKConstant.REQUEST_CODE_IMPORT_CERT:
            case SKConstant.REQUEST_CODE_EXPORT_CERT:
            case SKConstant.REQUEST_CODE_USE_HISTORY_CERT:
            case SKConstant.REQUEST_CODE_SET_APP_PASSWORD:
            case SKConstant.REQUEST_CODE_CERT_DETAIL:
            case SKConstant.REQUEST_CODE_REGISTER_DEVICE:
            case SKConstant.REQUEST_CODE_ISSUE_CERT:
            case SKConstant.REQUEST_CODE_UPDATE_CERT:
            case SKConstant.REQUEST_CODE_IDENTIFY_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_APP_PASSWORD:
            case SKConstant.REQUEST_CODE_REMOVE_CERT:
            case SKConstant.REQUEST_CODE_USE_HISTORY_OTP:
            case SKConstant.REQUEST_CODE_OTP_DETAIL:
            case SKConstant.REQUEST_CODE_ISSUE_OTP:
            case SKConstant.REQUEST_CODE_REMOVE_OTP:
                break;
            case SKConstant.REQUEST_CODE_REGISTER_PASSWORD_CERT:
            case SKConstant.REQUEST_CODE_CHANGE_PASSWORD_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_PASSWORD_CERT:
                bundle.putInt("authType", SKConstant.AUTH_TYPE_PASSWORD);
                break;
            case SKConstant.REQUEST_CODE_REGISTER_PIN_CERT:
            case SKConstant.REQUEST_CODE_CHANGE_PIN_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_PIN_CERT:
            case SKConstant.REQUEST_CODE_REGISTER_PIN_OTP:
            case SKConstant.REQUEST_CODE_CHANGE_PIN_OTP:
                bundle.putInt("authType", SKConstant.AUTH_TYPE_PIN);
                break;
            case SKConstant.REQUEST_CODE_REGISTER_FINGER_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_FINGER_CERT:
            case SKConstant.REQUEST_CODE_REGISTER_FINGER_OTP:
            case SKConstant.REQUEST_CODE_REMOVE_FINGER_OTP:
                bundle.putInt("authType", SKConstant.AUTH_TYPE_FINGERPRINT);
                break;
            case SKConstant.REQUEST_CODE_REGISTER_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_CHANGE_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_REGISTER_PATTERN_OTP:
            case SKConstant.REQUEST_CODE_CHANGE_PATTERN_OTP:
            case SKConstant.REQUEST_CODE_REMOVE_PATTERN_OTP:
                bundle.putInt("authType", SKConstant.AUTH_TYPE_PATTERN);
                break;
            default:
                if (callback != null) {
                    // An undefined code is reported with -1 to a non-null callback, and no intent
                    // is built or sent.
                    callback.onResult(reqAction, -1, "정의되지 않은 페이지가 요청되었습니다.");
                }
                return;
        }

        bundle.putString("policyMode", String.valueOf(policyMode));
        bundle.putString("policyList", policyList);

        Intent requestIntent = OpenPassClient.getInstance().buildRequestIntent(bundle, reqAction);
        // Kept so that a 1400 reply for any page in handleResult's page group can be resent.
        pageIntent = requestIntent;
        OpenPassClient.getInstance().startIntentService(requestIntent);
    }

    /**
     * Accepts only the 1-year and 5-year validity constants. Otherwise the error is passed to
     * callback directly, so callback must not be null on that path.
     */
    public void requestIssue(String referenceNumber, String authCode, int validity, final SKCallback.MessageCallback callback) {
        if (SKConstant.CERT_VALIDITY_1YEAR != validity && SKConstant.CERT_VALIDITY_5YEAR != validity) {
            callback.onResult(SKConstant.REQUEST_CODE_ISSUE_CERT_WITH_INFO, SKConstant.RESULT_CODE_ERROR_PARAM, "유효하지 않은 인증서 유효기간 파라메터입니다.");
            return;
        }
        // messageCallback is shared by requestAuthPage, requestIssue and requestLogin, so only the
        // most recent of these callers receives the next message result.
        SKCallback.messageCallback = callback;

        // Both strings are encrypted as default-charset bytes.
        byte[] encReferenceNumber = SKAppE2E.getInstance().encrypt(referenceNumber.getBytes());
        byte[] encAuthCode = SKAppE2E.getInstance().encrypt(authCode.getBytes());

        Bundle bundle = new Bundle();
        Intent requestIntent = OpenPassClient.getInstance().buildRequestIntent(bundle, SKConstant.REQUEST_CODE_ISSUE_CERT_WITH_INFO);
        bundle.putByteArray("referenceNumber", encReferenceNumber);
        bundle.putByteArray("authCode", encAuthCode);
        bundle.putInt("validity", validity);

        requestIntent.putExtras(bundle);
        issueIntent = requestIntent;
        OpenPassClient.getInstance().startIntentService(requestIntent);
    }

    /**
     * USN is sent as plain certificateData, while signData is encrypted and then sent as a Base64
     * string in loginData. No intent is kept, so a 1400 reply cannot be resent.
     */
    public void requestLogin(String USN, String signData, final SKCallback.MessageCallback callback) {
        SKCallback.messageCallback = callback;

        byte[] encSignData = SKAppE2E.getInstance().encrypt(signData.getBytes());

        Bundle bundle = new Bundle();
        bundle.putString("certificateData", USN);
        bundle.putString("loginData", SKUtil.bin2b64(encSignData));
        Intent requestIntent = OpenPassClient.getInstance().buildRequestIntent(bundle, SKConstant.REQUEST_CODE_SET_USER_ID);

        OpenPassClient.getInstance().startIntentService(requestIntent);
    }

    /**
     * Returns the index of a byte first that is followed by a run of others bytes and then by
     * first again. Because matched starts at 1, the run is at most len-1 bytes, and a shorter run,
     * even none, also matches. Example: "a?GGG?b" with len 4 returns 1, and a 4-byte copy at 1
     * then overwrites "?GGG", leaving "a" + data + "?b". It returns -1 for null or empty input,
     * input shorter than len, or no match.
     */
    private int indexOfPattern(byte[] orig, byte first, byte others, int len) {
        if (orig == null || orig.length == 0) return -1;
        if (orig.length < len) return -1;

        for(int i=0; i<orig.length; i++) {
            if (orig[i] == first) {
                int matched = 1;
                int pos = i;
                i++;
                for (; orig[i] == others && matched < len; i ++, matched ++);

                if (orig[i] == first) {
                    return pos;
                }
            }
        }

        return -1;
    }

    private int indexOfBytes(byte[] orig, byte[] match) {
        if (orig == null || match == null) return -1;
        if (orig.length == 0 || match.length == 0) return -1;
        if (orig.length < match.length) return -1;

        for(int i=0; i<orig.length; i++) {
            if (orig[i] == match[0]) {
                int m = 0;
                int pos = i;
                while(orig[i++] == match[m++]);
                if (m == match.length) {
                    return pos;
                }
            }
        }

        return -1;
    }

    /**
     * Undoes the digest substitution for the four encoded hash codes. It Base64-decodes the
     * signature, finds the '?'/'G' marker block sized to pendingPlainData, overwrites it with
     * pendingPlainData and re-encodes the result. It returns null when the value is empty or no
     * marker is found, and also when any exception occurs, such as a null pendingPlainData or a
     * marker too close to the end for the copy.
     */
    private byte[] restoreSignData(byte[] signData, int reqAction) {
        // Any code other than the four listed keeps false and is treated as whole-string Base64.
        boolean isFieldList = false;
        switch (reqAction) {
            case SKConstant.REQUEST_CODE_SIGN_HASH_KOSCOM:
            case SKConstant.REQUEST_CODE_SIGN_HASH_CMS:
                isFieldList = false;
                break;

            case SKConstant.REQUEST_CODE_RANDOM_HASH_KOSCOM:
            case SKConstant.REQUEST_CODE_RANDOM_HASH_CMS:
                isFieldList = true;
                break;
        }

        try {
            if (isFieldList) {
                // The random-hash replies are a '$' field list, and only the Base64 value of the
                // data field holds the marker.
                String signValue = extractParam(new String(signData), "data");

                if (TextUtils.isEmpty(signValue)) return null;

                byte[] signBytes = SKUtil.b642bin(signValue);

                int offset = indexOfPattern(signBytes, (byte) '?', (byte) 'G', pendingPlainData.length);
                if (offset < 0) return null;

                System.arraycopy(pendingPlainData, 0, signBytes, offset, pendingPlainData.length);
                String replacedValue = SKUtil.bin2b64(signBytes);

                // String.replace swaps every occurrence of the old Base64 value for the new one,
                // and the other fields are left as they were.
                return new String(signData).replace(signValue, replacedValue).getBytes();
            }
            else {
                // The plain hash replies are a single Base64 string as a whole.
                String signValue = new String(signData);

                if (TextUtils.isEmpty(signValue)) return null;

                byte[] signBytes = SKUtil.b642bin(signValue);

                int offset = indexOfPattern(signBytes, (byte)'?', (byte)'G', pendingPlainData.length);
                if (offset < 0) return null;

                System.arraycopy(pendingPlainData, 0, signBytes, offset, pendingPlainData.length);
                return SKUtil.bin2b64(signBytes).getBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies the list into a Vector, the type the certificate-list callback receives.
     */
    private Vector<CertInfo> toVector(List<CertInfo> list) {
        return new Vector<>(list);
    }

    /**
     * Turns each JSON object from the certificate list into a CertInfo. A missing string key
     * throws NullPointerException from toString, the four flags are true only for an exact "Y",
     * and lastAuthType must parse as an int.
     */
    private List<CertInfo> toCertList(List<Map<String, Object>> maps) {
        List<CertInfo> list = new ArrayList<>();
        for (Map<String, Object> args : maps) {
            list.add(new CertInfo(
                    args.get("policy").toString(), // 정책
                    args.get("issuerCn").toString(), // 발급기관
                    args.get("issuerDn").toString(), // 기관
                    args.get("subjectDn").toString(), // 소유자 이름, 구분
                    args.get("version").toString(),  // 버전
                    args.get("serialNumberInt").toString(),  // 시리얼
                    args.get("signatureAlgorithm").toString(),  // 메시지 서명 알고리즘
                    "Y".equals(args.get("isExpired")), // 만료여부
                    Integer.parseInt(args.get("lastAuthType").toString()),
                    "Y".equals(args.get("passwordYn")),  // 비밀번호 사용여부
                    "Y".equals(args.get("pinYn")),  // 핀번호 사용여부
                    "Y".equals(args.get("fingerYn"))  // 지문 사용여부
            ));
        }
        return list;
    }

    /**
     * Uses the same key mapping as toCertList, for a single map.
     */
    private CertInfo toCert(Map<String, Object> args) {
        return new CertInfo(
                args.get("policy").toString(), // 정책
                args.get("issuerCn").toString(), // 발급기관
                args.get("issuerDn").toString(), // 기관
                args.get("subjectDn").toString(), // 소유자 이름, 구분
                args.get("version").toString(),  // 버전
                args.get("serialNumberInt").toString(),  // 시리얼
                args.get("signatureAlgorithm").toString(),  // 메시지 서명 알고리즘
                "Y".equals(args.get("isExpired")), // 만료여부
                Integer.parseInt(args.get("lastAuthType").toString()),
                "Y".equals(args.get("passwordYn")),  // 비밀번호 사용여부
                "Y".equals(args.get("pinYn")),  // 핀번호 사용여부
                "Y".equals(args.get("fingerYn"))  // 지문 사용여부
        );
    }

    /**
     * Returns restoreSession's code when it is nonzero. Otherwise it returns 1108 when no key pair
     * exists, and 0 only when the session is restored and a useTrustZone requestSign has run since
     * the last deleteKeyPair.
     */
    int checkLicense(Context ctx, String companyId, int restored) {
        int check = OpenPassClient.getInstance().restoreSession(ctx, companyId, restored);
        if (check != 0) return check;

        if (rsa == null) return 1108;

        return 0;
    }

    /**
     * Routes a reply by request code to the callback stored by the matching request method. For
     * the OTP, sign, page and issue groups, result code 1400 resends the stored intent as an
     * activity request, and no callback is called. It returns false only for codes it does not
     * handle.
     */
    boolean handleResult(int requestCode, int resultCode, String resultMessage, Bundle data, boolean useTrustZone) {
        boolean ret = true;


        switch (requestCode) {

            case SKConstant.REQUEST_CODE_ISSUE_OTP:
                if (resultCode == 1400) {
                    OpenPassClient.getInstance().startActivityRequest(otpIntent, requestCode);
                } else {
                    if (SKCallback.otpCallback == null) {
                        Log.e(LOG_TAG, "Cannot send result. (Callback is null)");
                    } else {
                        if (resultCode != 0) {
                            // OTP failures take their message from data's "resultMessage" rather
                            // than from the resultMessage parameter, so data must not be null
                            // here.
                            SKCallback.otpCallback.onResult(requestCode, resultCode, data.getString("resultMessage"), null, null, null);
                        } else {
                            byte[] encOtpId = data.getByteArray("otpId");
                            byte[] encOtpCliPub = data.getByteArray("otpCliPub");
                            byte[] encOtpValue = data.getByteArray("otpValue");

                            // Registration succeeds only when all three encrypted fields are
                            // present and decrypt. The callback then gets id, value and client
                            // public key as Base64.
                            if (encOtpId != null && encOtpCliPub != null && encOtpValue != null) {
                                byte[] otpId = SKAppE2E.getInstance().decrypt(encOtpId);
                                byte[] otpCliPub = SKAppE2E.getInstance().decrypt(encOtpCliPub);
                                byte[] otpValue = SKAppE2E.getInstance().decrypt(encOtpValue);
                                if (otpId == null || otpCliPub == null || otpValue == null) {
                                    SKCallback.otpCallback.onResult(requestCode, -1, "OTP 등록 처리 중 복호화에 실패하였습니다.", SKUtil.bin2b64(otpId), null, null);
                                } else {
                                    SKCallback.otpCallback.onResult(requestCode, 0, "성공", SKUtil.bin2b64(otpId), SKUtil.bin2b64(otpValue), SKUtil.bin2b64(otpCliPub));
                                }
                            } else {
                                SKCallback.otpCallback.onResult(requestCode, -1, "OTP 등록 처리에 실패하였습니다.", null, null, null);
                            }
                        }
                    }

                }
                break;
              case SKConstant.REQUEST_CODE_MAKE_OTP_VALUE:
                  if (resultCode == 1400) {
                      OpenPassClient.getInstance().startActivityRequest(otpIntent, requestCode);
                  } else {
                      if (SKCallback.otpCallback == null) {
                          Log.e(LOG_TAG, "Cannot send result. (Callback is null)");
                      } else {
                          if (resultCode != 0) {
                              SKCallback.otpCallback.onResult(requestCode, resultCode, data.getString("resultMessage"), null, null, null);
                          } else {
                              // A value request returns only otpId and otpValue, so the client-key
                              // argument is always null here.
                              byte[] encOtpId = data.getByteArray("otpId");
                              byte[] encOtpValue = data.getByteArray("otpValue");

                              if (encOtpId != null && encOtpValue != null) {
                                  byte[] otpId = SKAppE2E.getInstance().decrypt(encOtpId);
                                  byte[] otpValue = SKAppE2E.getInstance().decrypt(encOtpValue);
                                  if (otpId == null || otpValue == null) {
                                      SKCallback.otpCallback.onResult(requestCode, -1, "OTP 요청 중 복호화에 실패하였습니다.", null, null, null);
                                  } else {
                                      SKCallback.otpCallback.onResult(requestCode, 0, "성공", SKUtil.bin2b64(otpId), SKUtil.bin2b64(otpValue), null);
                                  }
                              } else {
                                  SKCallback.otpCallback.onResult(requestCode, -1, "OTP 요청에 실패하였습니다.", null, null, null);
                              }
                          }
                      }

                  }
                  break;
            case SKConstant.REQUEST_CODE_KOSCOM_FULL_SIGN:
            case SKConstant.REQUEST_CODE_CMS_FULL_SIGN:
            case SKConstant.REQUEST_CODE_CMS_COMPACT_SIGN:
            case SKConstant.REQUEST_CODE_RANDOM_KOSCOM:
            case SKConstant.REQUEST_CODE_RANDOM_CMS:
            case SKConstant.REQUEST_CODE_COMPACT_SIGN_WITH_CERT:

            case SKConstant.REQUEST_CODE_SIGN_HASH_KOSCOM:
            case SKConstant.REQUEST_CODE_SIGN_HASH_CMS:
            case SKConstant.REQUEST_CODE_RANDOM_HASH_KOSCOM:
            case SKConstant.REQUEST_CODE_RANDOM_HASH_CMS:

            case SKConstant.REQUEST_CODE_COMPACT_SIGN_HASH:
            case SKConstant.REQUEST_CODE_COMPACT_SIGN_HASH_WITH_CERT:

                if (resultCode == 1400) {
                    // request한 것을 기억해놨다가 다시 요청해야함
                    OpenPassClient.getInstance().startActivityRequest(signIntent, requestCode);
                } else {
                    if (SKCallback.signCallback == null) {
                        Log.e(LOG_TAG, "Cannot send result. (Callback is null)");
                    } else {
                        if (resultCode == 0) {
                            byte[] encSignData = data.getByteArray("signData");
                            byte[] signData = SKAppE2E.getInstance().decrypt(encSignData);

                            String certificateData = data.getString("certificateData");

                            // The reply's useTrustZone flag is passed through to the callback
                            // unchanged.
                            if (signData == null) {
                                SKCallback.signCallback.onResult(requestCode, -1,"실패","","", false);
                            } else {
                                // Only the four encoded types are restored. A null result from
                                // restoreSignData is reported as a -1 failure just below.
                                if (isEncodedDataType(requestCode)) {
                                    signData = restoreSignData(signData, requestCode);
                                }

                                if (signData == null) {
                                    SKCallback.signCallback.onResult(requestCode, -1,"실패","","", false);
                                } else {
                                    // On success the signature bytes are turned into a String with
                                    // the default charset, and useTrustZone is the value passed
                                    // into this method.
                                    SKCallback.signCallback.onResult(requestCode, resultCode, resultMessage, new String(signData), certificateData, useTrustZone);
                                }
                            }
                        } else {
                            // A nonzero result code is passed through with its message, null sign
                            // data and false.
                            SKCallback.signCallback.onResult(requestCode, resultCode, resultMessage, null, "", false);
                        }
                    }
                }
                break;

            case SKConstant.REQUEST_CODE_IMPORT_CERT:
            case SKConstant.REQUEST_CODE_EXPORT_CERT:
            case SKConstant.REQUEST_CODE_USE_HISTORY_CERT:
            case SKConstant.REQUEST_CODE_REGISTER_PASSWORD_CERT:
            case SKConstant.REQUEST_CODE_CHANGE_PASSWORD_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_PASSWORD_CERT:
            case SKConstant.REQUEST_CODE_REGISTER_PIN_CERT:
            case SKConstant.REQUEST_CODE_CHANGE_PIN_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_PIN_CERT:
            case SKConstant.REQUEST_CODE_REGISTER_FINGER_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_FINGER_CERT:
            case SKConstant.REQUEST_CODE_SET_APP_PASSWORD:
            case SKConstant.REQUEST_CODE_CERT_DETAIL:
            case SKConstant.REQUEST_CODE_REGISTER_DEVICE:
            case SKConstant.REQUEST_CODE_ISSUE_CERT:
            case SKConstant.REQUEST_CODE_UPDATE_CERT:
            case SKConstant.REQUEST_CODE_IDENTIFY_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_APP_PASSWORD:
            case SKConstant.REQUEST_CODE_REMOVE_CERT:
            case SKConstant.REQUEST_CODE_REGISTER_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_CHANGE_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_USE_HISTORY_OTP:
            case SKConstant.REQUEST_CODE_REGISTER_PIN_OTP:
            case SKConstant.REQUEST_CODE_CHANGE_PIN_OTP:
            case SKConstant.REQUEST_CODE_REGISTER_FINGER_OTP:
            case SKConstant.REQUEST_CODE_REMOVE_FINGER_OTP:
            case SKConstant.REQUEST_CODE_OTP_DETAIL:
            case SKConstant.REQUEST_CODE_REMOVE_OTP:
            case SKConstant.REQUEST_CODE_REGISTER_PATTERN_OTP:
            case SKConstant.REQUEST_CODE_CHANGE_PATTERN_OTP:
            case SKConstant.REQUEST_CODE_REMOVE_PATTERN_OTP:
                if (resultCode == 1400) {
                    OpenPassClient.getInstance().startActivityRequest(pageIntent, requestCode);
                } else {
                    // Page and issue results with no stored messageCallback are dropped without
                    // logging, unlike the other branches.
                    if (SKCallback.messageCallback != null)
                        SKCallback.messageCallback.onResult(requestCode, resultCode, resultMessage);
                }
                break;

            case SKConstant.REQUEST_CODE_GET_CERTIFICATE_LIST:
                if (SKCallback.certListCallback == null) {
                    Log.e(LOG_TAG, "Cannot send result. (Callback is null)");
                } else if (resultCode != 0) {
                    SKCallback.certListCallback.onResult(requestCode, resultCode, resultMessage, null);
                } else {
                    // The message is JSON: {"certificateList":[{...}, ...]} with the keys toCertList reads.
                    List<Map<String, Object>> certificates = (List<Map<String, Object>>) JsonEncoder.toMap(resultMessage).get("certificateList");
                    SKCallback.certListCallback.onResult(requestCode, resultCode, resultMessage, toVector(toCertList(certificates)));
                }
                break;

            case SKConstant.REQUEST_CODE_ISSUE_CERT_WITH_INFO:
                if (resultCode == 1400) {
                    OpenPassClient.getInstance().startActivityRequest(issueIntent, requestCode);
                } else {
                    if (SKCallback.messageCallback != null)
                        SKCallback.messageCallback.onResult(requestCode, resultCode, resultMessage);
                }
                break;

            default:
                // No callback is called for an unhandled code, and the false return tells the
                // caller that the code was not handled.
                ret = false;
                break;
        }

        return ret;
    }

}
