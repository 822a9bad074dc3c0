/*
 * Sends the client's FIDO response message to the server off the UI thread and reports the outcome
 * as a Bundle through the ResultListener. doInBackground puts the message and session into a JSON
 * map keyed by operation type. It posts that map to the host URL plus the matching endpoint and
 * parses the reply into responseMap; failure is recorded by setting status to 0. onPostExecute
 * then reads status and responseMap on the UI thread and builds a Bundle with resultCode 0 or -1
 * and a resultMessage.
 */
package com.dalronia.openpass.interfacelib.internal.fido.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dalronia.openpass.interfacelib.SKFidoManager;
import com.dalronia.openpass.interfacelib.internal.fido.FIDOActivity;
import com.dalronia.openpass.interfacelib.internal.fido.FidoConstants;
import com.dalronia.openpass.interfacelib.internal.fido.model.FidoMessageKeys;
import com.dalronia.openpass.interfacelib.internal.fido.request.HttpConnector;
import com.dalronia.openpass.interfacelib.internal.fido.request.JsonEncoder;

import java.util.HashMap;
import java.util.Map;

public class ResponseTask extends AsyncTask<String,Void,Void> {

	private final String TAG ="FIDOResp";
    private String operationType;
	/**
	 * Starts at 100000 and is set to 0 on each failure path in doInBackground. onPostExecute
	 * treats only 0 as failure, so any other value there means responseMap was parsed.
	 */
	private int status = 100000;
	private FIDOActivity.ResultListener callback;
    
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in order, so the
     * UI thread sees the background write.
     */
    private Map<String, Object> responseMap = null;
    
    public ResponseTask(String operationType, FIDOActivity.ResultListener callback) {
        this.operationType = operationType;
        this.callback = callback;
    }
    
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected Void doInBackground(String... responseParams) {
        
        Log.d(TAG,"Connect Response");
        
        // Expects index 0 to be the response message and index 1 the session ID, which is sent
        // back under sessionIdKey.
        String responseMessage = responseParams[0];
        String session = responseParams[1];
        
        Map<String, Object> response = new HashMap<String, Object>();
        
        String endpoint = "";
        
        // tc and ssign responses are labelled auth under the operation key and use
        // authResponseMsgKey. They differ from auth only in endpoint: MTSTCRES or MTSSIMPLERES
        // instead of MTSAUTHRES. Any other type, dereg included, adds neither entry and leaves
        // endpoint empty, so the post goes to the bare host URL.
        switch (operationType) {
            case FidoConstants.FIDO_TYPE_REG:
                response.put(FidoConstants.MSG_KEY_OPERATION, FidoConstants.FIDO_TYPE_REG);
                response.put(FidoMessageKeys.regResponseMsgKey, responseMessage);
                endpoint = FidoConstants.MTSREGRES;
                break;
            case FidoConstants.FIDO_TYPE_AUTH:
                response.put(FidoConstants.MSG_KEY_OPERATION, FidoConstants.FIDO_TYPE_AUTH);
                response.put(FidoMessageKeys.authResponseMsgKey, responseMessage);
                endpoint = FidoConstants.MTSAUTHRES;
                break;
            case FidoConstants.FIDO_TYPE_TC:
                response.put(FidoConstants.MSG_KEY_OPERATION, FidoConstants.FIDO_TYPE_AUTH);
                response.put(FidoMessageKeys.authResponseMsgKey, responseMessage);
                endpoint = FidoConstants.MTSTCRES;
                break;
            case FidoConstants.FIDO_TYPE_SSIGN:
                response.put(FidoConstants.MSG_KEY_OPERATION, FidoConstants.FIDO_TYPE_AUTH);
                response.put(FidoMessageKeys.authResponseMsgKey, responseMessage);
                endpoint = FidoConstants.MTSSIMPLERES;
                break;
        }
        
        // Every response carries authtype "2" whatever the operation, together with the app ID
        // from SKFidoManager and the session.
        response.put("authtype", "2");
        response.put(FidoConstants.MSG_KEY_APP_ID, SKFidoManager.getAppID());
        response.put(FidoMessageKeys.sessionIdKey, session);
        
        String json = JsonEncoder.toJson(response);
        Log.i(TAG, "strSendJson : " + json);
        // A null encoding result counts as failure; status 0 makes onPostExecute report a network
        // error without touching responseMap.
        if (json == null) {
            status = 0;
            return null;
        }
        
        String strRetJson = null;
        try {
            // The response goes to the server SKFidoManager.setUrl named, where RequestTask sent the
            // request, for example hostUrl + "/MtsAuthResponse" for auth.
            String hostUrl = SKFidoManager.getUrl();
            String targetUrl = hostUrl + endpoint;
            
            Log.d(TAG, "targetUrl_request : " + targetUrl);
            HttpConnector connector = new HttpConnector();
            
            // An https URL goes through sendHttps, any other through sendHttp.
            if (targetUrl.startsWith("https")) {
                strRetJson = connector.sendHttps(targetUrl, json, null);
            } else {
                strRetJson = connector.sendHttp(targetUrl, json);
            }
            Log.d(TAG, "strRetJson : " + strRetJson);
            // A null reply and an unparseable reply both set status 0 and return. The parsed
            // branch also returns null, because the result travels through responseMap, not the
            // return value.
            if (strRetJson == null) {
                status = 0;
                Log.d(TAG, "strRetJson is null");
                return null;
            } else {
                Log.d(TAG, "strRetJson : " + strRetJson);
                responseMap = JsonEncoder.toMap(strRetJson);

                if (responseMap == null) {
                    status = 0;
                    Log.d(TAG, "mMap is null");
                    return null;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            // Exceptions from the URL lookup, the connector or parsing also set status 0, so
            // onPostExecute reports the same Network Error! text for all of them.
            status = 0;
            e.printStackTrace();
            return null;
        }
    }
    
    @Override
    protected void onPostExecute(Void result) {
        
        Log.i(TAG, "mResult : " + status);
        Bundle resultBundle = new Bundle(3);
        if (status == 0) {
            resultBundle.putInt("resultCode", -1);
            resultBundle.putString("resultMessage", "Network Error!");
        } else {

            // Reached only when status is not 0, which doInBackground leaves that way only after
            // responseMap parsed.
            String errorCode = (String) responseMap.get(FidoMessageKeys.errorCodeKey);
            Log.i(TAG, "ErrorCode : " + errorCode);
            String errorMessage = (String) responseMap.get(FidoMessageKeys.errorMessageKey);
            Log.i(TAG, "ErrorMessage : " + errorMessage);
            
            // Success needs the exact text "00000000" as the error code. A missing code or any
            // other value, for example "00000001", gives resultCode -1 with the server's
            // errorMessage, which may itself be null.
            if ("00000000".equals(errorCode)) {
                resultBundle.putInt("resultCode", 0);
                resultBundle.putString("resultMessage", "성공");
            } else {
                resultBundle.putInt("resultCode", -1);
                resultBundle.putString("resultMessage", errorMessage);
            }
        }
        callback.deliver(resultBundle);
    }
}
