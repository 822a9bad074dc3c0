/*
 * Plain holder for the values a FIDO server response can carry. These include device and app
 * details, challenge, key and signature, session and result, the tc fields, authenticator details,
 * error code and message, and a list of named entries. Each field is private and reached only
 * through its own getter and setter, with no checks or conversions, so a getter returns exactly
 * what was last set. statusCode, retryCount and timeout are boxed Integer, so they start null, and
 * unboxing an unset one throws NullPointerException. The class has no Jackson annotations, so if
 * Jackson maps it, property names come from the getters and setters.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import java.util.Vector;

public class ServerResponse {

    /**
     * Calls only Object's constructor and leaves every field null, so a bean mapper can create an
     * instance and fill it through the setters.
     */
    public ServerResponse() {
        super();
    }
    
    private String          serverId;
    private Integer         statusCode;
    private Integer         retryCount;
    private String          userId;
    private String          deviceModel;
    private String          deviceOs;
    private String          appVersion;
    private Integer         timeout;
    private String          challenge;
    private String          keyId;
    private String          appId;
    private String          facetId;
    private String          transactionText;
    private String          transactionId;
    private String          signature;
    private String          publicKey;
    /**
     * pinLength is held as a String, not a number, so a caller needing its numeric value must
     * parse it and handle text that is not numeric.
     */
    private String          pinLength;
    private String          session;
    private String          result;
    private String          extension;
    private String          contentType;
    /**
     * policyJson keeps the policy as raw JSON text; nothing here parses or validates it.
     */
    private String          policyJson;
    private String          authenticatorName;
    private String          authenticatorIcon;
    private String          aaid;
    private String          attestation;
    /**
     * createdAt and updatedAt are plain strings; no date parsing or format check happens here.
     */
    private String          createdAt;
    private String          updatedAt;
    private String          tcUrl;
    private String          tcId;
    private String          tcVersion;
    private String          tcContent;
    /**
     * setEntries stores the given Vector reference without copying, so the caller and this object
     * share one list, and a change made through either is seen by both.
     */
    private Vector<NamedValue>   entries;
    private String          errorCode;
    private String          errorMessage;
    /**
     * operation and version are free text here; nothing checks operation against the FidoConstants
     * type strings.
     */
    private String          operation;
    private String          version;
    private String          authType;
    
    

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Vector<NamedValue> getEntries() {
		return entries;
	}

	public void setEntries(Vector<NamedValue> entries) {
		this.entries = entries;
	}

	public String getTcContent() {
        return tcContent;
    }
    
    public void setTcContent(String tcContent) {
        this.tcContent = tcContent;
    }
    
    public String getTcVersion() {
        return tcVersion;
    }
    
    public void setTcVersion(String tcVersion) {
        this.tcVersion = tcVersion;
    }
    
    public String getTcId() {
        return tcId;
    }
    
    public void setTcId(String tcId) {
        this.tcId = tcId;
    }
    
    public String getCreatedAt() {
        return createdAt;
    }
    
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    
    public String getUpdatedAt() {
        return updatedAt;
    }
    
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
    
    public String getTcUrl() {
        return tcUrl;
    }
    
    public void setTcUrl(String tcUrl) {
        this.tcUrl = tcUrl;
    }
    
    public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getAuthenticatorName() {
        return authenticatorName;
    }
    
    public void setAuthenticatorName(String authenticatorName) {
        this.authenticatorName = authenticatorName;
    }
    
    public String getAuthenticatorIcon() {
        return authenticatorIcon;
    }
    
    public void setAuthenticatorIcon(String authenticatorIcon) {
        this.authenticatorIcon = authenticatorIcon;
    }
    
    public String getAaid() {
        return aaid;
    }
    
    public void setAaid(String aaid) {
        this.aaid = aaid;
    }
    
    public String getAttestation() {
        return attestation;
    }
    
    public void setAttestation(String attestation) {
        this.attestation = attestation;
    }
    
    public String getPolicyJson() {
        return policyJson;
    }
    
    public void setPolicyJson(String policyJson) {
        this.policyJson = policyJson;
    }
    
    public String getChallenge() {
        return challenge;
    }
    
    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }
    
    public String getServerId() {
        return serverId;
    }
    
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    /**
     * Returns the boxed Integer. Comparing two Integers with == compares references, which agree
     * only within the small cached range, so use equals or unbox after a null check.
     */
    public Integer getStatusCode() {
        return statusCode;
    }
    
    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }
    
    public Integer getRetryCount() {
        return retryCount;
    }
    
    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    
    public String getDeviceModel() {
        return deviceModel;
    }
    
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }
    
    public String getDeviceOs() {
        return deviceOs;
    }
    
    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }
    
    public String getAppVersion() {
        return appVersion;
    }
    
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    
    public Integer getTimeout() {
        return timeout;
    }
    
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
    
    public String getKeyId() {
        return keyId;
    }
    
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }
    
    public String getAppId() {
        return appId;
    }
    
    public void setAppId(String appId) {
        this.appId = appId;
    }
    
    public String getFacetId() {
        return facetId;
    }
    
    public void setFacetId(String facetId) {
        this.facetId = facetId;
    }
    
    public String getTransactionText() {
        return transactionText;
    }
    
    public void setTransactionText(String transactionText) {
        this.transactionText = transactionText;
    }
    
    public String getTransactionId() {
        return transactionId;
    }
    
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
    
    public String getSignature() {
        return signature;
    }
    
    public void setSignature(String signature) {
        this.signature = signature;
    }
    
    public String getPublicKey() {
        return publicKey;
    }
    
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPinLength() {
        return pinLength;
    }
    
    public void setPinLength(String pinLength) {
        this.pinLength = pinLength;
    }
    
    public String getSession() {
        return session;
    }
    
    public void setSession(String session) {
        this.session = session;
    }
    
    /**
     * result is set independently of statusCode and errorCode; no rule in this class keeps them
     * consistent.
     */
    public String getResult() {
        return result;
    }
    
    public void setResult(String result) {
        this.result = result;
    }

    public String getExtension() {
        return extension;
    }
    
    public void setExtension(String extension) {
        this.extension = extension;
    }
}
