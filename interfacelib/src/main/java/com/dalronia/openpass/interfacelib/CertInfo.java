package com.dalronia.openpass.interfacelib;

/**
 * One certificate of the MyPass certificate list, as CertRequester reads it from the reply and
 * SKCallback.CertListCallback hands it to the app.
 */
public class CertInfo {
    private String policy;
    private String issuerCn;
    private String issuerDn;
    private String subjectDn;
    private String version;
    private String serialNumberInt;
    private String signatureAlgorithm;
    private boolean isExpired;
    private int lastAuthType;
    private boolean passwordYn;
    private boolean pinYn;
    private boolean fingerYn;

    public CertInfo(String policy, String issuerCn, String issuerDn, String subjectDn, String version, String serialNumberInt, String signatureAlgorithm,
                    boolean isExpired, int lastAuthType, boolean passwordYn, boolean pinYn, boolean fingerYn) {
        this.policy = policy;
        this.issuerCn = issuerCn;
        this.issuerDn = issuerDn;
        this.subjectDn = subjectDn;
        this.version = version;
        this.serialNumberInt = serialNumberInt;
        this.signatureAlgorithm = signatureAlgorithm;
        this.isExpired = isExpired;
        this.lastAuthType = lastAuthType;
        this.passwordYn = passwordYn;
        this.pinYn = pinYn;
        this.fingerYn = fingerYn;
    }

    public String getPolicy() {
        return policy;
    }

    public String getIssuerCn() {
        return issuerCn;
    }

    public String getIssuerDn() {
        return issuerDn;
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public String getVersion() {
        return version;
    }

    public String getSerialNumberInt() {
        return serialNumberInt;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public int getLastAuthType() {
        return lastAuthType;
    }

    public boolean isPasswordYn() {
        return passwordYn;
    }

    public boolean isPinYn() {
        return pinYn;
    }

    public boolean isFingerYn() {
        return fingerYn;
    }
}
