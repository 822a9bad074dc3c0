package com.dalronia.openpass.interfacelib.internal.fido.request;

import android.os.Build;

import com.dalronia.openpass.interfacelib.internal.fido.FidoConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the JSON request for the FIDO server under the FidoConstants.MSG_KEY_* names. With
 * withDeviceInfo the device's mobile type, version and model are added.
 */
public class RequestBuilder {
    private final Map<String, Object> message = new LinkedHashMap<>();
    private final List<Map<String, Object>> deregAuthenticators = new ArrayList<>();

    public RequestBuilder(boolean withDeviceInfo) {
        if (withDeviceInfo) {
            message.put(FidoConstants.MSG_KEY_MOBILE_TYPE, "android");
            message.put(FidoConstants.MSG_KEY_MOBILE_VERSION, Build.VERSION.RELEASE);
            message.put(FidoConstants.MSG_KEY_MOBILE_MODEL, Build.MODEL);
        }
    }

    public RequestBuilder setOperation(String operation) {
        message.put(FidoConstants.MSG_KEY_OPERATION, operation);
        return this;
    }

    public RequestBuilder setUserId(String userId) {
        message.put(FidoConstants.MSG_KEY_USER_ID, userId);
        return this;
    }

    public RequestBuilder setAppId(String appId) {
        message.put(FidoConstants.MSG_KEY_APP_ID, appId);
        return this;
    }

    public RequestBuilder setRequestType(String requestType) {
        message.put(FidoConstants.MSG_KEY_AUTHENTICATION_MODE, requestType);
        return this;
    }

    public RequestBuilder setTransaction(String content, String contentType, String encodingType) {
        message.put(FidoConstants.MSG_KEY_CONTENT, content);
        message.put(FidoConstants.MSG_KEY_CONTENT_TYPE, contentType);
        message.put(FidoConstants.MSG_KEY_CONTENT_ENCODING_TYPE, encodingType);
        return this;
    }

    public RequestBuilder setPublicKey(String b64PublicKey) {
        message.put(FidoConstants.MSG_KEY_COMPACT_SIGN_PUBKEY, b64PublicKey);
        return this;
    }

    public RequestBuilder addDeregAuthenticator(String aaid, String keyId) {
        Map<String, Object> authenticator = new LinkedHashMap<>();
        authenticator.put(FidoConstants.MSG_KEY_AAID, aaid);
        authenticator.put(FidoConstants.MSG_KEY_KEYID, keyId);
        deregAuthenticators.add(authenticator);
        message.put(FidoConstants.MSG_KEY_KEYID_LIST, deregAuthenticators);
        return this;
    }

    public String build() {
        return JsonEncoder.toJson(message);
    }
}
