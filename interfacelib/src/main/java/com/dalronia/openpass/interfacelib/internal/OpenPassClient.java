/*
 * Lets a client app drive a separate service app. A lazily created singleton first checks that the
 * service package is installed and enabled and verifies a signed license. It then runs a
 * key-exchange handshake to build an end-to-end cipher session, and after that hands certificate,
 * OTP and FIDO work to CertRequester and FidoClient. Requests go out as intents carrying a result
 * receiver. Replies come back through resultCallback, which cancels the roughly four-second
 * timeout and routes by request code in handleResult. Outcomes reach callers through static slots
 * on SKCallback, which several methods here overwrite, and notifyError uses the first non-null
 * slot.
 */
package com.dalronia.openpass.interfacelib.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalronia.openpass.interfacelib.SKCallback;
import com.dalronia.openpass.interfacelib.SKConstant;
import com.dalronia.openpass.sksystemcrypto.SKAppE2E;
import com.dalronia.openpass.sksystemcrypto.SKLicense;

import java.io.File;

public class OpenPassClient {
    private String logTag = "SKCore";

    /**
     * Mode values accepted by validateLicense. MODE_PACKAGE_BOUND selects the bound public key and
     * also requires the license app id to equal the caller's package name; any other int makes
     * validateLicense return 1100.
     */
    public static final int MODE_PACKAGE_BOUND = 1;
    public static final int MODE_UNBOUND = 2;

    private final String v3MobilePackage = "com.ahnlab.v3mobileplus";
    private final String v3MobilePackageAlt = "com.ahnlab.v3mobileplus";

    private final String openPassPackage = "com.dalronia.openpasscore";
    private final String transActivityClass = "com.dalronia.openpasscore.application.activity.ActivityTrans";
    private final String intentServiceClass = "com.dalronia.openpasscore.service.SKIntentService";

    /**
     * Mode as last given to initialize. restoreSession uses its own argument instead of this
     * field.
     */
    private int mode;
    /**
     * Package every request intent, stop intent, market link and cipher environment is keyed to.
     * It is set from the mode by initialize and restoreSession, so the other request methods
     * depend on one of them having run.
     */
    private String servicePackage;
    /**
     * Version string from a successful INIT reply. It is compared as text with the requested
     * version, and both empty and the literal text "null" count as unknown, which forces a reload.
     */
    private String uiResourceVersion = null;

    /**
     * Key used to verify license signatures when mode is MODE_UNBOUND.
     */
    private final String unboundLicensePublicKey =
            "MIIBCgKCAQEAqZRECxEzNauOPXnTlikkXk82gXUQTMl2xAgA43J6JQyAkkTiFx6EpJUE+jGDgcImV4zc68OPTT" +
                    "yCbovT+1a4pJTqfX+oFbVovjqUUuMcfwO0oq8smyvfcXHn8n93R8Lo4y5OqOiNaomLRs9npg+RpZ4i8VeEtJnKS6MNU/xrm9Qk" +
                    "ZRAte02gekGeIfwNnfTC9PjjwvVQDLeNJv8MByG5+B/KNGIqUdQdiGse43Go2becSnIdU0Ikd4HsCU7e2j/i1aljlTCFWUZTnUDqYi" +
                    "/b3hYYiqH5H5CiToVqPhMMLy7DZdisVoZ3c7CeXb4PuQj01Ay4HfhtDucrvDNOD/w5QwIDAQAB";
    /**
     * Key used to verify license signatures when mode is MODE_PACKAGE_BOUND.
     */
    private final String boundLicensePublicKey =
            "MIIBCgKCAQEA3r6y13jMojJT8k0nJBoUHP4kwP0orpM3UlwtbfEBQzN2N69BXzPP/JrYtSEgVDQe+nOHNaZ9AfkOsVlZY5u" +
                    "arDu3qIYMRK61MnsYk/C28Vb7c+wSLp/XVvcQkL3/xNIG8xBn6H/X5Pk4w6XB6lS2oSGxCYhJ4TpdQ48ZBkB5J" +
                    "AAs58ENrJCSYYJSQ+FjpWeN8ZBBdG5aBHYeXD8GOblF9U9xu8Uqd+TiaBKJqTGkcXTEuD9aHSetyVusKQxM/W+" +
                    "znMLdxyLuYCrHOzxTHADdeMMgDJms2/sOC/gnCFXDGj/S7NUGIhBcxXwClTJFUTzZE9Yv14Z6PjjuYS+P4TJ6HwIDAQAB";

    /**
     * Encoded license as last passed to validateLicense, stored even when verification then fails.
     * buildRequestIntent copies it into every request as b64LicenseData.
     */
    private String licenseData;

    /**
     * Timeout polling: the watch ticks once a second and gives up once retryCount exceeds this
     * value.
     */
    private static final int maxRetryCount = 3;
    private int retryCount = 0;

    /**
     * Filled from the license only after its signature verifies. companyId and appName are the two
     * inputs of the asset zip task in downloadUiZip.
     */
    private String appId;
    private String appName;
    private String companyId;
    private String companyName;

    /**
     * Nonce sent with the INIT request and kept until the reply, where makeCipherEnv combines it
     * with the service's nonce.
     */
    private String clientNonce;

    /**
     * Most recent UI-resource request intent, kept so handleResult can forward it to
     * startActivityRequest.
     */
    private Intent pendingUiIntent;

    /**
     * Null until a successful INIT reply or restoreSession creates it; every FIDO method checks it
     * first and reports "Not initialized." when it is missing.
     */
    private FidoClient fidoClient;
    /**
     * One CertRequester serves both CERT and OTP, so either auth type is bound whenever this is
     * non-null.
     */
    private CertRequester certOtpClient;

    /**
     * Last context given to initialize, restoreSession or requestSetupInfo. It is used for package
     * checks, intent and PendingIntent creation, service start and dialogs.
     */
    private Context context;

    private static OpenPassClient instance;

    /**
     * Creates the shared instance on first call and returns that same object afterward. All state
     * below lives in this one instance.
     */
    public static OpenPassClient getInstance() {
        if (instance == null) {
            // 인스턴스 생성 작업.
            instance =  new OpenPassClient();
        }
        return instance;
    }

    /**
     * Single timeout watcher shared by all in-flight requests. Message 0 is its only kind:
     * startTimeoutWatch posts the first one immediately and cancelTimeout removes any pending one.
     */
    private Handler retryHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                // Trace from a fresh start: retryCount goes 0→1 at 0 s, 1→2 at 1 s, 2→3 at 2 s and
                // 3→4 at 3 s. At 4 s the count is 4, more than 3, so the service is stopped and a
                // timeout is reported with request code -1.
                if (retryCount > maxRetryCount) {
                    retryCount = 0;
                    retryHandler.removeMessages(0);
                    stopIntentService();
                    notifyError(-1, SKConstant.RESULT_CODE_ERROR_TIME_OUT);
                }
                else {
                    retryCount++;
                    retryHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }
            return true;
        }

    });

    /**
     * Evaluated once at class load, giving the path <external storage root>/OpenPass/Source/ with
     * a trailing separator.
     */
    private static final String externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String appDirName = "OpenPass";
    static final String sourceDir = externalStorageRoot + File.separator + appDirName + File.separator + "Source" + File.separator;

    /**
     * Keys under which the receiver is nested in its own bundle within the request extras.
     */
    private static final String resultReceiverKey = "resultReceiver";
    private static final String resultReceiverBundleKey = "resultReceiverBundle";

    /**
     * Every receiver made by buildRequestIntent reports here. Any reply stops the timeout before
     * dispatch, and a false from handleResult, which only happens for an unknown request code, is
     * merely logged.
     */
    CallbackResultReceiver.ResultCallback resultCallback = new CallbackResultReceiver.ResultCallback() {
        @Override
        public void onResult(int requestCode, Bundle bundle) {
            cancelTimeout();
            if (!handleResult(requestCode, bundle)) {
                Log.e("SKResultReceiver", "SKCoreService : Fail to send result.");
            }
        }
    };

    /**
     * A return of 0 means the INIT request was queued, not that the session exists. The real
     * outcome arrives later through messageCallback, after handleResult has completed the key
     * exchange. Package problems are reported both by return value and through the callback.
     */
    public int initialize(Context context, String licenseData, int mode, SKCallback.MessageCallback messageCallback) {
        Log.v(logTag, "MyPass Interface Library Version: 1.2.0");
        if (context == null) {
            Log.e(logTag, "Context is null");
            return SKConstant.RESULT_CODE_ERROR_PARAM;
        }

        this.context = context;
        this.mode = mode;

        // The mode decides which package constant becomes servicePackage. This has to happen
        // before the package checks, which look up servicePackage.
        servicePackage = (1 == this.mode) ? v3MobilePackage : v3MobilePackageAlt;
        // MyPass앱이 설치되어 있는지 확인한다.
        if (!isPackageInstalled()) {
            notifyError(SKConstant.REQUEST_CODE_INIT, SKConstant.RESULT_CODE_ERROR_NOT_INSTALL);
            return SKConstant.RESULT_CODE_ERROR_NOT_INSTALL;
        }

        if (!isPackageEnabled()) {
            notifyError(244, SKConstant.RESULT_CODE_ERROR_APP_DISABLED);
            return SKConstant.RESULT_CODE_ERROR_APP_DISABLED;
        }

        // License failures return their code (1100 or 1201) without invoking any callback.
        int resultCode = validateLicense(licenseData, mode);

        if (0 != resultCode) {
            return resultCode;
        }

        // An already active session with both clients skips the handshake. It reports success
        // through the caller's callback directly, leaving the static slot unchanged.
        if (isInitialized()) {
            Log.i(logTag, "Already initialized.");
            messageCallback.onResult(SKConstant.REQUEST_CODE_INIT, 0, "Already Initialized");
            return 0;
        }

        // Stale cipher state for this package is dropped first, so the new key pair and handshake
        // start from a clean environment.
        SKAppE2E.getInstance().clearCipherEnv(context, servicePackage);

        // Service가 동작하기 전 cipher를 설정한다.
        if (0 > SKAppE2E.getInstance().prepareCipherEnv(context, "secp256r1", servicePackage, true)) {
            return SKConstant.RESULT_CODE_FAIL_TO_MAKE_SECURE_SESSION;
        }

        // The public key and nonce travel to the service, which answers with its own key and nonce
        // for makeCipherEnv.
        String clientPublicKey = SKAppE2E.getInstance().getB64MyPublicKeyInfo();

        clientNonce = SKAppE2E.getInstance().createB64Nonce();

        // Wraps the caller's callback so the two clients are created exactly when the INIT result
        // is success. Another method that replaces SKCallback.messageCallback before that reply
        // arrives would leave the clients uncreated, so callers should wait for the INIT result.
        SKCallback.messageCallback = new SKCallback.MessageCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, String resultMessage) {
                if (resultCode == 0) {
                    certOtpClient = new CertRequester(OpenPassClient.this.context);
                    fidoClient = new FidoClient(OpenPassClient.this.context);
                }
                messageCallback.onResult(requestCode, resultCode, resultMessage);
            }
        };

        Bundle requestBundle = new Bundle();

        requestBundle.putString("clientPublicKey", clientPublicKey);
        requestBundle.putString("clientNonce", clientNonce);    // Nonce 발생 및 전달

        // buildRequestIntent reads context and servicePackage, so it must come after both are
        // assigned above.
        Intent requestIntent = buildRequestIntent(requestBundle, SKConstant.REQUEST_CODE_INIT);

        startIntentService(requestIntent);
        return 0;
    }

    /**
     * Sends an existing UI template zip to the service. It stops early with -1 when the file is
     * missing, or with 0 when the version already matches.
     */
    public void loadUiZip(String fullPathFileName, int newUiVersion, SKCallback.MessageCallback messageCallback) {
        SKCallback.messageCallback = messageCallback;

        // 파일이름이 유효한지 체크.
        boolean isValidName = new File(fullPathFileName).exists();

        if (!isValidName && null != SKCallback.messageCallback) {
            SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE,
                    -1, "UI템플릿 파일이 존재하지 않습니다.(" + fullPathFileName + ")");
            return;
        }

        // Version이 최신이면 종료
        if (!TextUtils.isEmpty(uiResourceVersion) && !uiResourceVersion.equalsIgnoreCase("null")
                && String.valueOf(newUiVersion).equals(uiResourceVersion)) {
            if (null != SKCallback.messageCallback) {
                SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE,
                        0, "UI탬플릿 최신버전(" + uiResourceVersion + ") 입니다.");
            }
            return;
        }

        // zip 파일 경로와 버전을 전달한다.
        Bundle requestBundle = new Bundle();
        // The service receives the path and version as strings; the version is only applied once
        // the service reports it.
        requestBundle.putString("zipFilePath", fullPathFileName);
        requestBundle.putString("uiResourceVersion", String.valueOf(newUiVersion));

        Intent requestIntent = buildRequestIntent(requestBundle, SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE);

        // Kept in case the service replies 1400, in which case handleResult forwards this same
        // intent to the activity.
        pendingUiIntent = requestIntent;
        startIntentService(requestIntent);
    }

    /**
     * Same up-to-date check as loadUiZip. When a reload is needed, the zip is first built from the
     * app's assets on a background task instead of taken from a path.
     */
    public void requestUiVersion(int newUiVersion, SKCallback.MessageCallback messageCallback) {
        SKCallback.messageCallback = messageCallback;
        Log.d(logTag, "UI version sent: " + newUiVersion);
        if (!TextUtils.isEmpty(uiResourceVersion) && !uiResourceVersion.equalsIgnoreCase("null")
                && String.valueOf(newUiVersion).equals(uiResourceVersion)) {
            if (null != SKCallback.messageCallback) {
                SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE,
                        0, "UI탬플릿 최신버전(" + uiResourceVersion + ") 입니다.");
            }

            return;
        }

        downloadUiZip(newUiVersion);
    }

    /**
     * Asks the service for its version. The reply is passed unchanged to messageCallback by the
     * GET_MYPASS_VERSION case of handleResult. The request goes to whatever servicePackage an
     * earlier initialize or restoreSession set.
     */
    public void requestSetupInfo(Context context, SKCallback.MessageCallback messageCallback) {
        SKCallback.messageCallback = messageCallback;
        this.context = context;

        Bundle bundle = new Bundle();
        Intent requestIntent = buildRequestIntent(bundle, SKConstant.REQUEST_CODE_GET_MYPASS_VERSION);

        startIntentService(requestIntent);
    }

    /**
     * Re-derives the session from stored cipher state keyed by servicePackage, as initialize keeps
     * it. validateLicense must run first; its bound-mode package check uses the context field set
     * by an earlier initialize. After the check the given context and the mode's service package
     * are taken, as initialize takes them, and a restored session gets its clients.
     */
    public int restoreSession(Context context, String licenseData, int mode) {
        if (null == context) return SKConstant.RESULT_CODE_ERROR_PARAM;

        int result = validateLicense(licenseData, mode);
        if (result != 0)
            return result;

        this.context = context;
        servicePackage = (1 == mode) ? v3MobilePackage : v3MobilePackageAlt;

        // The return value of prepareCipherEnv is ignored here; only restoreCipherEnv decides
        // whether the restore succeeded.
        SKAppE2E.getInstance().prepareCipherEnv(this.context, "secp256r1", servicePackage, false);

        // Restore
        if (0 != SKAppE2E.getInstance().restoreCipherEnv(servicePackage)) {
            Log.e(logTag, SKAppE2E.getInstance().getLastErrorString());
            return SKConstant.RESULT_CODE_FAIL_TO_MAKE_SECURE_SESSION;
        }

        // Unlike initialize, no round trip to the service is needed, so both clients are created
        // immediately after a successful restore.
        createClient(AuthType.CERT);
        createClient(AuthType.FIDO);
        return 0;
    }

    /**
     * CERT and OTP share certOtpClient, so releasing either drops both. The cipher environment is
     * cleared only once no client is left and a context is known. The switch dereferences the
     * client, so it must exist for the given type.
     */
    public void release(AuthType authType) {
        switch (authType) {
            case FIDO:
                fidoClient.reset();
                fidoClient = null;
                break;
            case CERT:
            case OTP:
                certOtpClient.deleteKeyPair();
                certOtpClient = null;
                break;
        }
        if (context != null) {
            if (certOtpClient == null && fidoClient == null) {
                SKAppE2E.getInstance().clearCipherEnv(context, servicePackage);
            }
        }
    }

    /**
     * True only when the cipher session is active and both clients exist; the CERT and OTP checks
     * test the same field.
     */
    public boolean isInitialized() {
        return SKAppE2E.getInstance().isCipherEnvActive()
                && isServiceBound(AuthType.CERT)
                && isServiceBound(AuthType.FIDO)
                && isServiceBound(AuthType.OTP);
    }

    public boolean isServiceBound(AuthType authType) {
        switch (authType) {
            case CERT:
            case OTP:
                return certOtpClient != null;
            case FIDO:
                return fidoClient != null;
            default:
                return false;
        }
    }

    /**
     * Only starts the store page when context is an Activity; with any other context nothing
     * happens.
     */
    public void openMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + servicePackage));
        if (context instanceof Activity) {
            ((Activity) context).startActivity(intent);
        }
        else if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).startActivity(intent);
        }
    }

    /**
     * Each certificate or OTP method below follows one pattern. Without a client it reports
     * RESULT_CODE_ERROR_SESSION_EXPIRED through the given callback, or logs and returns null for
     * synchronous ones; otherwise it delegates to certOtpClient.
     */
    public void sign(int requestCode, @Nullable String subjectDN, byte[] plainData, int authType, boolean useTrustZone, int policyMode, String policyList, SKCallback.SignCallback signCallback) {
        if (certOtpClient == null) {
            signCallback.onResult(requestCode, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.", null, null, false);
            return;
        }
        certOtpClient.requestSign(requestCode, subjectDN, plainData, authType, useTrustZone, policyMode, policyList, signCallback);
    }

    /**
     * Synchronous signing through certOtpClient; returns null when not initialized.
     */
    public byte[] compactSign(byte[] data) {
        if (certOtpClient == null) {
            Log.e(logTag, "Not initialized");
            return null;
        }
        return certOtpClient.sign(data);
    }

    public void issue(String referenceNumber, String authCode, int validity, SKCallback.MessageCallback messageCallback) {
        if (certOtpClient == null) {
            messageCallback.onResult(SKConstant.REQUEST_CODE_ISSUE_CERT_WITH_INFO, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.");
            return;
        }
        certOtpClient.requestIssue(referenceNumber, authCode, validity, messageCallback);
    }

    public void listCertificates(int authType, SKCallback.CertListCallback listCallback) {
        if (certOtpClient == null) {
            listCallback.onResult(SKConstant.REQUEST_CODE_GET_CERTIFICATE_LIST, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.", null);
            return;
        }
        certOtpClient.requestCertList(authType, listCallback);
    }

    public void callMyPassPage(int requestCode, int policyMode, String policyList, SKCallback.MessageCallback messageCallback) {
        if (certOtpClient == null) {
            messageCallback.onResult(requestCode, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.");
            return;
        }
        certOtpClient.requestAuthPage(requestCode, policyMode, policyList, messageCallback);
    }

    /**
     * Synchronous lookup of tagName within token, delegated to certOtpClient; returns null when
     * not initialized.
     */
    public String getToken(String token, String tagName) {
        if (certOtpClient == null) {
            Log.e(logTag, "Not initialized");
            return null;
        }
        return certOtpClient.extractParam(token, tagName);
    }

    /**
     * Synchronous; returns null when not initialized, otherwise the id built by certOtpClient.
     */
    public String requestOTPId(String mtsAppId, boolean useTrustZone) {
        if (certOtpClient == null) {
            Log.e(logTag, "Not initialized");
            return null;
        }
        return certOtpClient.makeOTPId(mtsAppId, useTrustZone);
    }

    /**
     * Errors from both OTP methods are reported under REQUEST_CODE_ISSUE_OTP, whatever the
     * operation.
     */
    public void registerOTP(String otpId, String otpSvrPub, String otpSvrRand, SKCallback.OtpCallback otpCallback) {
        if (certOtpClient == null) {
            otpCallback.onResult(SKConstant.REQUEST_CODE_ISSUE_OTP, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.", null, null, null);
            return;
        }
        certOtpClient.registerOtp(otpId, otpSvrPub, otpSvrRand, otpCallback);
    }

    public void makeOTPValue(String otpId, String otpSvrPub, String otpSvrRand, SKCallback.OtpCallback otpCallback) {
        if (certOtpClient == null) {
            otpCallback.onResult(SKConstant.REQUEST_CODE_ISSUE_OTP, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.", null, null, null);
            return;
        }
        certOtpClient.requestOtpValue(otpId, otpSvrPub, otpSvrRand, otpCallback);
    }

    // FIDO 등록
    public void fidoRegister(Context context, String username, SKCallback.MessageCallback messageCallback) {
        if (fidoClient == null) {
            messageCallback.onResult(SKConstant.REQUEST_CODE_FIDO, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.");
            return;
        }
        fidoClient.register(context, username, messageCallback);
    }

    /**
     * isCompactSign is passed through unchanged to fidoClient.authenticate.
     */
    public void fidoAuthenticate(Context context, String username, boolean isCompactSign, SKCallback.MessageCallback messageCallback) {
        if (fidoClient == null) {
            messageCallback.onResult(SKConstant.REQUEST_CODE_FIDO, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.");
            return;
        }
        fidoClient.authenticate(context, username, isCompactSign, messageCallback);
    }

    // FIDO 트랜젝션서명
    public void fidoTransactionConfirm(Context context, String username, String tcMessage, SKCallback.MessageCallback messageCallback) {
        if (fidoClient == null) {
            messageCallback.onResult(SKConstant.REQUEST_CODE_FIDO, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.");
            return;
        }
        fidoClient.transactionConfirm(context, username, tcMessage, messageCallback);
    }

    // FIDO 등록 해제
    public void fidoDeregister(Context context, String username, SKCallback.MessageCallback messageCallback) {
        if (fidoClient == null) {
            messageCallback.onResult(SKConstant.REQUEST_CODE_FIDO, SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED, "Not initialized.");
            return;
        }
        fidoClient.deregister(context, username, messageCallback);
    }

    /**
     * The next three setters only log when fidoClient is missing, so a call made before
     * initialization has no effect.
     */
    public void setFidoViewActivity(Class cls) {
        if (fidoClient == null) {
            Log.e(logTag, "Not initialized");
            return;
        }
        fidoClient.setActivityClass(cls);
    }
    public void fidoAttachContext(Context context) {
        if (fidoClient == null) {
            Log.e(logTag, "Not initialized");
            return;
        }
        fidoClient.setActivity(context);
    }
    public void fidoHandleBundle(Bundle bundle) {
        if (fidoClient == null) {
            Log.e(logTag, "Not initialized");
            return;
        }
        fidoClient.sendRequestToHost(bundle);
    }
    /**
     * Returns null when not initialized, otherwise the key held by fidoClient.
     */
    public String getCompactSignPubKey() {
        if (fidoClient == null) {
            Log.e(logTag, "Not initialized");
            return null;
        }
        return fidoClient.getPublicKey();
    }

    // ========================================================
    // === Internal Core Access functions.
    // ========================================================

    Intent buildRequestIntent(Bundle requestBundle, int requestCode) {
        // Each request gets a new receiver, but all of them share resultCallback, so replies are
        // told apart only by request code in handleResult.
        CallbackResultReceiver resultReceiver = new CallbackResultReceiver(new Handler());
        resultReceiver.setResultCallback(resultCallback);

        Bundle resultBundle = new Bundle();
        resultBundle.putParcelable(resultReceiverKey, resultReceiver);

        // Every request carries its request code and the license, so the service can check the
        // license on each call.
        requestBundle.putInt("requestCode", requestCode);
        requestBundle.putString("b64LicenseData", licenseData);

        Intent activityIntent = new Intent(context, EmptyActivity.class);
        activityIntent.putExtra("SOME_DATA", "txt");

        // PendingIntent 설정
        PendingIntent pendingActivity = PendingIntent.getActivity(context, 12345, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Bundle에 PendingIntent 추가
        requestBundle.putParcelable("pendingActivity", pendingActivity);
        requestBundle.putString("clientPackageName", context.getPackageName());
        requestBundle.putBundle(resultReceiverBundleKey, resultBundle);

        // Only the package is set here. startIntentService or startActivityRequest later fills in
        // the component and action.
        Intent requestIntent = new Intent();
        requestIntent.setPackage(servicePackage);
        requestIntent.putExtras(requestBundle);

        return requestIntent;
    }

    String getAppId() {
        return appId;
    }

    String getCompanyId() {
        return companyId;
    }

    private void requestAppInfo(final int requestType, SKCallback.MessageCallback messageCallback) {
        SKCallback.messageCallback = messageCallback;
        startIntentService(buildRequestIntent(new Bundle(), SKConstant.REQUEST_CODE_GET_UI_RESOURCE_VERSION));
    }

    /**
     * Runs AssetZipTask with companyId and appName from the license, so it needs a verified
     * license. On success the listener receives the zip path and sends a UI-resource request with
     * newVersion.
     */
    private void downloadUiZip(final int newVersion) {
        AssetZipTask eventZip;
        eventZip = new AssetZipTask(context, new ZipTaskListener() {
            @Override
            public void onZipProgress(int progress) {
            }

            @Override
            public void onZipResult(boolean isSuccess, String errorMessage) {
                if (isSuccess) {
                    Bundle requestBundle = new Bundle();
                    requestBundle.putString("zipFilePath", errorMessage);   // errorMessage에 full파일패스가 담긴다..
                    requestBundle.putString("uiResourceVersion", String.valueOf(newVersion));

                    Intent requestIntent = buildRequestIntent(requestBundle, SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE);

                    // Saved so a 1400 reply to this request can be resent to the service's
                    // activity.
                    pendingUiIntent = requestIntent;
                    startIntentService(requestIntent);
                } else {
                    if (null != SKCallback.messageCallback) {
                        SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE, -1, errorMessage);
                    }
                }
            }
        });
        eventZip.execute(companyId, appName);
    }

    /**
     * A missing package surfaces as NameNotFoundException and is mapped to false.
     */
    private boolean isPackageInstalled() {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(servicePackage, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any exception, including a missing package, counts as disabled. Otherwise the result is the
     * enabled flag of the service app.
     */
    private boolean isPackageEnabled() {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(servicePackage, 0b100000000000000);
            return applicationInfo.enabled;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the same install and enable checks as startIntentService, then opens the transfer
     * activity inside the intent's own package with ACTION_VIEW. The intent's package must already
     * be set, as buildRequestIntent does.
     */
    void startActivityRequest(Intent fwdIntent, int commandCode) {
        if (!isPackageInstalled()) {
            notifyError(commandCode, SKConstant.RESULT_CODE_ERROR_NOT_INSTALL);
            return;
        }

        if (!isPackageEnabled()) {
            notifyError(commandCode, SKConstant.RESULT_CODE_ERROR_APP_DISABLED);
            return;
        }

        fwdIntent.setClassName(fwdIntent.getPackage(), transActivityClass);
        fwdIntent.setAction(Intent.ACTION_VIEW);
        context.startActivity(fwdIntent);
    }

    /**
     * Starts the service and arms the timeout. Each failure path reports through notifyError with
     * request code -1 and returns before the timeout starts.
     */
    void startIntentService(Intent serviceIntent) {
        if (!isPackageInstalled()) {
            notifyError(-1, SKConstant.RESULT_CODE_ERROR_NOT_INSTALL);
            return;
        }
        if (!isPackageEnabled()) {
            notifyError(-1, SKConstant.RESULT_CODE_ERROR_APP_DISABLED);
            return;
        }

        // The action and the class name are both the service class string, so the intent is
        // explicit.
        serviceIntent.setAction(intentServiceClass);
        serviceIntent.setClassName(serviceIntent.getPackage(), intentServiceClass);

        ComponentName cn = null;
        try {
            // From Android O on, the service is started as a foreground service; older versions
            // use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cn = context.startForegroundService(serviceIntent);
            }
            else {
                cn = context.startService(serviceIntent);
            }
        }
        catch (IllegalStateException e) {
            Log.e(logTag, "startService throws an exception.");
            Log.e(logTag, e.toString());
            notifyError(-1, -1);
            return;
        }
        // A null component means no matching service was found in the package, which is reported
        // as needing an update.
        if (null == cn) {
            notifyError(-1, SKConstant.RESULT_CODE_ERROR_NEED_UPDATE);
            return;
        }
        startTimeoutWatch();
    }

    /**
     * Stops the service only when context is an Activity. It matches by package and action, the
     * same values startIntentService sets.
     */
    private void stopIntentService() {
        Intent stopIntent = new Intent();
        stopIntent.setPackage(servicePackage);
        stopIntent.setAction(intentServiceClass);
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).stopService(stopIntent);
        }
        else if (context instanceof Activity) {
            ((Activity) context).stopService(stopIntent);
        }
    }

    /**
     * Only the not-installed and timeout codes get specific text; every other code gets a generic
     * message. Delivery goes to the first non-null slot in the order message, sign, OTP,
     * cert-list.
     */
    void notifyError(int requestCode, int resultCode) {
        String resultMessage = "";
        switch (resultCode) {
            case SKConstant.RESULT_CODE_ERROR_NOT_INSTALL:
                resultMessage = "MyPass 앱 미설치";
                break;
            case SKConstant.RESULT_CODE_ERROR_TIME_OUT:
                resultMessage = "MyPass 서비스 응답 없음";
                break;
            default:
                resultMessage = "오류";
        }

        Bundle bundle = new Bundle();
        bundle.putInt("resultCode", resultCode);
        bundle.putString("resultMessage", resultMessage);

        if (null != SKCallback.messageCallback) {
            SKCallback.messageCallback.onResult(requestCode, resultCode, resultMessage);
        } else if (null != SKCallback.signCallback) {
            SKCallback.signCallback.onResult(requestCode, resultCode, resultMessage, null, null, false);
        } else if (null != SKCallback.otpCallback) {
            SKCallback.otpCallback.onResult(requestCode, resultCode, resultMessage, null, null, null);
        } else if (null != SKCallback.certListCallback) {
            SKCallback.certListCallback.onResult(requestCode, resultCode, resultMessage, null);
        }
    }

    /**
     * CERT and OTP both create the shared CertRequester, so calling both creates it twice and the
     * second replaces the first.
     */
    private void createClient(AuthType authType) {
        switch (authType) {
            case FIDO:
                fidoClient = new FidoClient(context);
                break;
            case CERT:
            case OTP:
                certOtpClient = new CertRequester(context);
                break;
        }
    }

    /**
     * Resetting the count gives the newest request a full window. Because the watcher is shared,
     * this also restarts the window of any request already waiting.
     */
    private void startTimeoutWatch() {
        retryCount = 0;
        Message msg = new Message();
        msg.what = 0;
        retryHandler.sendMessage(msg);
    }
    /**
     * Called for every reply, so one reply stops the watch for all outstanding requests.
     */
    void cancelTimeout() {
        retryCount = 0;
        retryHandler.removeMessages(0);
    }

    /**
     * With no context nothing is shown. "Yes" opens the store page for servicePackage and shows
     * the guide text as a long toast; "No" only closes the dialog.
     */
    public void showPromptDialog(OpenPassClient.PromptType status) {
        if (null == context) {
            return;
        }
        String bodyMessage;
        String guideMessage;
        switch (status) {
            case INSTALL:
                bodyMessage = "MyPass의 설치가 필요합니다.\n구글 플레이 스토어로 이동하시겠습니까?";
                guideMessage = "설치 버튼을 눌러주세요.";
                break;
            case UPDATE:
                bodyMessage = "MyPass의 업데이트가 필요합니다.\n구글 플레이 스토어로 이동하시겠습니까?";
                guideMessage = "업데이트 버튼을 눌러주세요.";
                break;
            case ENABLING:
                bodyMessage = "MyPass가 비활성화 되어 있습니다.\n구글 플레이 스토어에서 재설정하시겠습니까?";
                guideMessage = "사용 버튼을 눌러 활성화하여 주세요.";
                break;
            default:
                bodyMessage = "";
                guideMessage = "";
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("안내");
        builder.setMessage(bodyMessage);
        builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openMarket();
                Toast.makeText(context, guideMessage, Toast.LENGTH_LONG).show();
            } });
        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            } });
        builder.show();
    }

    /**
     * Returns the last encoded license passed in, whether or not it verified.
     */
    public String getLicenseData() {
        return licenseData;
    }

    /**
     * Returns 0 on success, 1100 for an unknown mode and 1201 for a bad signature or a bound-mode
     * package mismatch. The license fields are overwritten only after the signature check passes.
     */
    private int validateLicense(String encodedLicense, int mode) {
        if (MODE_UNBOUND != mode && MODE_PACKAGE_BOUND != mode) {
            return 1100;
        }

        this.licenseData = encodedLicense;
        SKLicense license = new SKLicense();
        // 공개키 선택과 패키지 검사는 전달된 mode 값을 따른다.
        if (!license.isValidLicense(encodedLicense, (MODE_PACKAGE_BOUND == mode ? boundLicensePublicKey : unboundLicensePublicKey))) {
            return 1201;
        }
        appId = license.getAppID();
        appName = license.getAppName();
        companyId = license.getCompanyID();
        companyName = license.getCompanyName();

        // The package comparison reads the context field, so in bound mode a context must already
        // be stored.
        if (MODE_PACKAGE_BOUND == mode && !appId.equals(context.getPackageName())) {
            return 1201;
        }

        return 0;
    }

    /**
     * Routes a service reply by request code. It returns false only for codes it does not know;
     * cert and OTP codes take their return value from certOtpClient.handleResult.
     */
    private boolean handleResult(int requestCode, Bundle resultBundle) {
        // A missing bundle is reported as -1 and still counts as handled, so nothing extra is
        // logged by resultCallback.
        if (resultBundle == null) {
            Log.e("SKResultReceiver", "SKCoreService : resultBundle is null");
            if (null != SKCallback.messageCallback) {
                SKCallback.messageCallback.onResult(requestCode, -1, "Result Data from OpenPass is null");
            }
            return true;
        }

        int resultCode = resultBundle.getInt("resultCode");
        String resultMessage = resultBundle.getString("resultMessage");
        boolean useTrustZone = resultBundle.getBoolean("useTrustZone");

        // An expired session clears the cipher environment before dispatch, whatever the request
        // was, so a later isInitialized reports false.
        if (resultCode == SKConstant.RESULT_CODE_ERROR_SESSION_EXPIRED && context != null) {
            SKAppE2E.getInstance().clearCipherEnv(context, servicePackage);
        }

        switch (requestCode) {
            case SKConstant.REQUEST_CODE_INIT: {
                if (0 == resultCode) {
                    String resultNonce = resultBundle.getString("openpassNonce");
                    String clientPublickey = resultBundle.getString("openpassPublicKey");
                    uiResourceVersion = resultBundle.getString("uiResourceVersion");
                    Log.v(logTag, "UI Version is " + uiResourceVersion);

                    // Result Nonce를 이용해 암호화 세션을 생성한다.
                    if (0 > SKAppE2E.getInstance().makeCipherEnv(clientPublickey, resultNonce, clientNonce)) {
                        resultCode = SKConstant.RESULT_CODE_FAIL_TO_MAKE_SECURE_SESSION;
                        resultMessage = "MyPass 암호화 세션 생성에 실패했습니다.";

                        SKCallback.messageCallback.onResult(requestCode, resultCode, resultMessage);

                        break;
                    }

                    byte[] cipherText = resultBundle.getByteArray("encryptedPlainText");

                    // 전달받아 복호화된 메시지가 정상인지 확인한다.
                    if (cipherText != null) {
                        byte[] plainText = SKAppE2E.getInstance().decrypt(cipherText);
                        if (plainText == null) {
                            resultCode = -1;
                            resultMessage = "메시지 복호화에 실패했습니다.";

                            SKCallback.messageCallback.onResult(requestCode, resultCode, resultMessage);

                            break;
                        }
                        String data = new String(plainText);

                        if (!data.equalsIgnoreCase("ExampleVendor")) {
                            resultCode = -1;
                            resultMessage = "메시지 복호화에 실패했습니다.";

                            SKCallback.messageCallback.onResult(requestCode, resultCode, resultMessage);

                            break;
                        }
                        resultCode = 0;
                        resultMessage = "MyPass 암호화 세션을 생성했습니다.";

                        SKCallback.messageCallback.onResult(requestCode, resultCode, resultMessage);
                    }
                } else {
                    // Service-side INIT failures are forwarded with the service's own code and
                    // message.
                    if (null != SKCallback.messageCallback) {
                        SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_INIT, resultCode, resultMessage);
                    }
                }
                break;
            }

            case SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE: {
                // Any other result, including success, is passed to messageCallback unchanged.
                if (resultCode == 1400 && null != pendingUiIntent) {  // 1400이면 보관해 둔 요청을 Activity로 다시 보낸다.
                    startActivityRequest(pendingUiIntent, requestCode);
                } else {
                    if (null != SKCallback.messageCallback) {
                        SKCallback.messageCallback.onResult(SKConstant.REQUEST_CODE_SET_UI_RESOURCE_FILE, resultCode, resultMessage);
                    }
                }
                break;
            }

            case SKConstant.REQUEST_CODE_GET_CERTIFICATE_LIST:
            case SKConstant.REQUEST_CODE_KOSCOM_FULL_SIGN:
            case SKConstant.REQUEST_CODE_CMS_FULL_SIGN:
            case SKConstant.REQUEST_CODE_CMS_COMPACT_SIGN:
            case SKConstant.REQUEST_CODE_RANDOM_KOSCOM:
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
            case SKConstant.REQUEST_CODE_ISSUE_CERT_WITH_INFO:
            case SKConstant.REQUEST_CODE_RANDOM_CMS:
            case SKConstant.REQUEST_CODE_SIGN_HASH_KOSCOM:
            case SKConstant.REQUEST_CODE_SIGN_HASH_CMS:
            case SKConstant.REQUEST_CODE_RANDOM_HASH_KOSCOM:
            case SKConstant.REQUEST_CODE_RANDOM_HASH_CMS:
            case SKConstant.REQUEST_CODE_COMPACT_SIGN_WITH_CERT:
            case SKConstant.REQUEST_CODE_REGISTER_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_CHANGE_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_REMOVE_PATTERN_CERT:
            case SKConstant.REQUEST_CODE_COMPACT_SIGN_HASH:
            case SKConstant.REQUEST_CODE_COMPACT_SIGN_HASH_WITH_CERT:
                // The cert client's return value becomes handleResult's, so its false is logged by
                // resultCallback.
                return certOtpClient.handleResult(requestCode, resultCode, resultMessage, resultBundle, useTrustZone);

            case SKConstant.REQUEST_CODE_GET_MYPASS_VERSION:
            {
                if (null != SKCallback.messageCallback) {
                    SKCallback.messageCallback.onResult(requestCode, resultCode, resultMessage);
                }
                break;
            }

            // OTP replies are also handled by certOtpClient, the same client that serves CERT.
            case SKConstant.REQUEST_CODE_USE_HISTORY_OTP:
            case SKConstant.REQUEST_CODE_REGISTER_PIN_OTP:
            case SKConstant.REQUEST_CODE_CHANGE_PIN_OTP:
            case SKConstant.REQUEST_CODE_REGISTER_FINGER_OTP:
            case SKConstant.REQUEST_CODE_REMOVE_FINGER_OTP:
            case SKConstant.REQUEST_CODE_OTP_DETAIL:
            case SKConstant.REQUEST_CODE_ISSUE_OTP:
            case SKConstant.REQUEST_CODE_REMOVE_OTP:
            case SKConstant.REQUEST_CODE_REGISTER_PATTERN_OTP:
            case SKConstant.REQUEST_CODE_CHANGE_PATTERN_OTP:
            case SKConstant.REQUEST_CODE_REMOVE_PATTERN_OTP:
            case SKConstant.REQUEST_CODE_MAKE_OTP_VALUE:
                return certOtpClient.handleResult(requestCode, resultCode, resultMessage, resultBundle, useTrustZone);

            default:
                return false;
        }
        return true;
    }

    /**
     * CERT and OTP map to one client in createClient, release and isServiceBound.
     */
    public enum AuthType {
        CERT, FIDO, OTP,
    }

    /**
     * Selects the message and guide text of showPromptDialog.
     */
    public enum PromptType {
        INSTALL, UPDATE, ENABLING,
    }

    private interface ZipTaskListener {
        void onZipProgress(int progress);
        /**
         * The second argument holds the error text on failure and the zip path on success.
         */
        void onZipResult(boolean isSuccess, String errorMessage);
    }

    /**
     * Asset으로부터 Zip 파일을 생성하기 위한 비동기 Task
     * */
    private class AssetZipTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Dropped after completion or cancellation so the task does not keep the context alive.
         */
        private Context context = null;
        /**
         * Set on the worker thread and read in onPostExecute: an error text on failure, the zip
         * path on success.
         */
        private String errorMessage = null;

        private ZipTaskListener listener = null;

        public AssetZipTask(Context context, ZipTaskListener listener) {
            super();
            this.context = context;
            this.listener = listener;
        }

        /**
         * Runs on a worker thread. Missing parameters or a missing context produce false with an
         * explanatory message; otherwise the result of ResourceExtractor decides.
         */
        protected Boolean doInBackground(String... params) {
            // 1번째는 companyId, 2번째는 appName
            if (params != null && null != params[0] && null != params[1]) {

                if (null == context) {
                    errorMessage = "Context가 설정되지 않았습니다."; // Context가 설정되지 않았을때
                    return false;
                }

                ResourceExtractor re = new ResourceExtractor();
                boolean result = re.extractResources(context, params[0], params[1]);

                if (!result) {
                    errorMessage = "Asset으로부터 Zip 파일 생성 도중 에러가 발생하였습니다.";
                } else {
                    errorMessage = re.getZipPath();
                }

                return result;
            } else {
                errorMessage = "파라미터가 부족합니다.";
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (listener != null) {
                listener.onZipResult(result, errorMessage);
            }
            context = null;
        }

        /**
         * Forwards the first progress value to the listener.
         */
        @Override
        protected void onProgressUpdate(Integer... value) {
            super.onProgressUpdate(value);
            if (listener != null) {
                listener.onZipProgress(value[0]);
            }
        }

        /**
         * A cancelled task never calls the listener, so the UI load reports no result.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            context = null;
        }

    }
}
