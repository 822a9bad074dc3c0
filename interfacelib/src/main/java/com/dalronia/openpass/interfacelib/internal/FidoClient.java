/*
 * Starts FIDO operations for a user and passes their request messages on to the external FIDO app.
 * The request methods all call startFidoRequest. It checks the inputs and the server URL, stores
 * the caller's callback in the static SKCallback.messageCallback, records userId and operation,
 * and launches FIDOActivity or the configured host activity with the request details as extras.
 * Later, sendRequestToHost forwards a server request message and its session to the FIDO app. It
 * uses the operation and userId recorded here and the Activity given to setActivity.
 */
package com.dalronia.openpass.interfacelib.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalronia.openpass.interfacelib.SKCallback;
import com.dalronia.openpass.interfacelib.SKConstant;
import com.dalronia.openpass.interfacelib.SKFidoManager;
import com.dalronia.openpass.interfacelib.internal.fido.FIDOActivity;
import com.dalronia.openpass.interfacelib.internal.fido.FidoConstants;
import com.dalronia.openpass.interfacelib.internal.fido.request.PublicKeyEncoder;
import com.dalronia.openpass.sksystemcrypto.SKSystemCrypto;

public class FidoClient {
    private static final String TAG = "SKFido";
    /**
     * Set for each request by startFidoRequest and read by sendRequestToHost; clearState resets it
     * and operation to null.
     */
    private String userId;
    private Context context;
    private String operation;
    /**
     * Typed as Context, but setActivity stores only Activity instances or null, so the cast in
     * sendRequestToHost holds.
     */
    private Context activity;

    /**
     * Holds the key pair of the latest compact-sign request. clearState leaves it in place, so
     * getPublicKey can still export it after later requests of other kinds.
     */
    private SKSystemCrypto crypto;
    private Class hostActivityClass;

    public FidoClient(Context context){
        this.context = context;
    }

    public boolean isUrlSet() {
        return !TextUtils.isEmpty(SKFidoManager.getUrl());
    }

    public void setActivityClass(Class cls) {
        this.hostActivityClass = cls;
    }

    /**
     * Null clears the stored activity; a non-Activity context is only logged, and the earlier
     * value stays.
     */
    public void setActivity(Context activity){
        if(activity == null) {
            this.activity = null;
            return;
        }

        if(activity instanceof Activity) {
            this.activity = activity;
        } else {
            Log.e(TAG, "Invalid parameter: context is not instance of Activity");
        }
    }

    public int validate(Context context, String userId, int scope) {
        int res = OpenPassClient.getInstance().restoreSession(context, userId, scope);
        if(res != 0)
            return res;
        return 0;
    }

    /**
     * Inputs and the server URL are checked before any state changes, so a rejected call leaves
     * the previous request's state and callback untouched. Parameter errors report
     * RESULT_CODE_ERROR_PARAM and a missing URL reports -1; with a null callback nothing is
     * reported.
     */
    private void startFidoRequest(Context context, String operation, String strUserid, String tcMessage, SKCallback.MessageCallback callback) {
        if (context == null || TextUtils.isEmpty(strUserid) || callback == null) {
            if (callback != null) {
                callback.onResult(SKConstant.REQUEST_CODE_FIDO, SKConstant.RESULT_CODE_ERROR_PARAM, "One ore more parameters are empty.");
            }
            return;
        }

        if (!isUrlSet()) {
            callback.onResult(SKConstant.REQUEST_CODE_FIDO, -1, "MyPass FIDO is not ready. Please initialize first and set server url.");
            return;
        }

        // From here the earlier request's userId and operation are dropped, and the callback below
        // replaces the shared static one that FIDOActivity reports through.
        clearState();  // clear pre-request data

        /* set result listener to handle FIDO result */
        SKCallback.messageCallback = callback;

        this.userId = strUserid;
        this.operation = operation;

        // create compact sign key
        if(operation.equals(FidoConstants.FIDO_TYPE_SSIGN)) {
            // Only compact sign makes a 256-bit EC key pair (ECr1, SHA-256, DER); if generation
            // fails, -1 is reported and no activity starts.
            crypto = new SKSystemCrypto(SKSystemCrypto.KeyAlgorithm.ECr1, SKSystemCrypto.HashAlgorithm.SHA256, SKSystemCrypto.FormatType.DER);
            if(!crypto.generateKey(256)) {
                callback.onResult(SKConstant.REQUEST_CODE_FIDO, -1, "Cannot generate key pair for compact sign.");
                return;
            }
            Log.d(TAG, "Key pair generated.");
        }

        Intent i;
        if(this.hostActivityClass == null) {
            i = new Intent(this.context.getApplicationContext(), FIDOActivity.class);
        } else {
            i = new Intent(this.context.getApplicationContext(), this.hostActivityClass);
        }
        // AUTHTYPE carries the operation's activity code, which FIDOActivity uses to choose the
        // request to build; TCMSG is null except for transaction confirmation.
        i.putExtra(FidoConstants.USERID, strUserid);
        i.putExtra("b64LicenseData", OpenPassClient.getInstance().getLicenseData());
        i.putExtra(FidoConstants.AUTHTYPE, FidoConstants.toActivityCode(operation));

        i.putExtra(FidoConstants.TCMSG, tcMessage);
        // The launch uses the constructor's context; the context argument is only checked for
        // null.
        this.context.startActivity(i);
    }

    void register(Context context, String strUserid, SKCallback.MessageCallback callback){
        Log.d(TAG, "=== register ===");
        startFidoRequest(context, FidoConstants.FIDO_TYPE_REG, strUserid, null, callback);
    }

    void authenticate(Context context, String strUserid, boolean isCompactSign, SKCallback.MessageCallback callback) {
        Log.d(TAG, "=== authenticate ===");
        if(isCompactSign)
            startFidoRequest(context, FidoConstants.FIDO_TYPE_SSIGN, strUserid, null, callback);
        else
            startFidoRequest(context, FidoConstants.FIDO_TYPE_AUTH, strUserid, null, callback);
    }

    void transactionConfirm(Context context, String strUserid, String tcMessage, SKCallback.MessageCallback callback){
        Log.d(TAG, "=== transactionConfirm ===");
        startFidoRequest(context, FidoConstants.FIDO_TYPE_TC, strUserid, tcMessage, callback);
    }

    void deregister(Context context, String strUserid, SKCallback.MessageCallback callback){
        Log.d(TAG, "=== deregistration ===");
        startFidoRequest(context, FidoConstants.FIDO_TYPE_DEREG, strUserid, null, callback);
    }

    /**
     * Needs an Activity from setActivity and the state recorded by startFidoRequest, and the
     * bundle must carry REQMSG and SESSION. The FIDO app is started for a result with the
     * operation's activity code as request code, so its answer reaches that activity's
     * onActivityResult.
     */
    void sendRequestToHost(Bundle data) {
        if (this.activity == null){
            Log.e(TAG, "FIDO progress activity is not found.");
            return;
        }

        Log.d(TAG, "deliver request message to host");

        Intent toFido = new Intent();
        toFido.setClassName(FidoConstants.FIDO_PKG, FidoConstants.FIDO_CLASS);

        toFido.putExtra(FidoConstants.OPERATION, operation);
        toFido.putExtra(FidoConstants.APPID, SKFidoManager.getAppID());
        toFido.putExtra(FidoConstants.USERID, userId);
        toFido.putExtra(FidoConstants.REQMSG, data.getString(FidoConstants.REQMSG));
        toFido.putExtra(FidoConstants.SESSION, data.getString(FidoConstants.SESSION));
        toFido.putExtra("b64LicenseData", OpenPassClient.getInstance().getLicenseData());

        ((Activity)this.activity).startActivityForResult(toFido, FidoConstants.toActivityCode(operation));
    }

    /**
     * Returns the compact-sign public key as encoded by PublicKeyEncoder, or null when no key
     * exists or export or encoding throws.
     */
    String getPublicKey() {
        try {
            if(crypto == null) return null;
            byte[] pubbuf = crypto.exportPublicKey();
            return PublicKeyEncoder.encode(pubbuf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void reset() {
        clearState();
    }
    private void clearState() {
        this.userId = null;
        this.operation = null;
    }
}
