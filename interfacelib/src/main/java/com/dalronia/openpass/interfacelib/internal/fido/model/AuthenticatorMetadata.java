/*
 * Holds one authenticator's description as a Jackson-mapped bean, where each field is bound to a
 * fixed JSON key and any key not listed is skipped when reading. Objects are filled either by
 * Jackson through the field annotations or in one call through populate, which routes every
 * argument through its setter. Getters and setters pass stored references straight through, so
 * vectors handed in or read out are shared with the caller rather than duplicated.
 * AuthenticatorPolicy groups these objects into accepted and disallowed lists.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Vector;

/**
 * Describes an {@code Authenticator}'s capabilities.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticatorMetadata {
    /**
     * The JSON key is the singular "aaid" while the field holds a list; renaming either side
     * changes what is read and written.
     */
    @JsonProperty("aaid")
    Vector<String>              aaids;

    @JsonProperty("vendorID")
    Vector<String>              vendorIds;

    @JsonProperty("keyIDs")
    Vector<String>              keyIds;

    /**
     * Boxed types let a missing JSON key stay null instead of defaulting to zero, so callers must
     * check for null before unboxing the numeric fields.
     */
    @JsonProperty("userVerification")
    Integer                      userVerification;

    @JsonProperty("keyProtection")
    Short                       keyProtection;

    @JsonProperty("matcherProtection")
    Short                       matcherProtection;

    @JsonProperty("attachmentHint")
    Integer                      attachmentHint;

    @JsonProperty("tcDisplay")
    Short                       tcDisplay;

    @JsonProperty("authenticationAlgorithms")
    Vector<Short>               authenticationAlgorithms;

    @JsonProperty("assertionSchemes")
    Vector<String>              assertionSchemes;

    @JsonProperty("attestationTypes")
    Vector<Short>               attestationTypes; 

    @JsonProperty("authenticatorVersion")
    Short                       authenticatorVersion;

    /**
     * Stored under the JSON key "exts", the same key OperationHeader uses for its own extension
     * list.
     */
    @JsonProperty("exts")
    Vector<ExtensionData>       extensions;

    /**
     * Kept out of JSON mapping. Sets all thirteen fields in argument order and boxes the primitive
     * int and short arguments, so the numeric fields never come back null from this call; only the
     * vector arguments can, if null is passed. Example: populate(a, v, k, 2, (short) 1, ...)
     * leaves userVerification as Integer 2 and keyProtection as Short 1.
     */
    @JsonIgnore
    public void populate(Vector<String> aaid,Vector<String> v,Vector<String> k
                        ,int u,short kp,short mp,int att,short td
                        ,Vector<Short> aa,Vector<String> as,Vector<Short> at,short ver,Vector<ExtensionData> e)
    {
        setAaids(aaid);
        setVendorIds(v);
        setKeyIds(k);
        setUserVerification(u);
        setKeyProtection(kp);
        setMatcherProtection(mp);
        setAttachmentHint(att);
        setTcDisplay(td);
        setAuthenticationAlgorithms(aa);
        setAssertionSchemes(as);
        setAttestationTypes(at);
        setAuthenticatorVersion(ver);
        setExtensions(e);
    }

    public Vector<String> getAaids() {
        return aaids;
    }

    public void setAaids(Vector<String> aaids) {
        this.aaids = aaids;
    }

    public Vector<String> getVendorIds() {
        return vendorIds;
    }

    public void setVendorIds(Vector<String> vendorIds) {
        this.vendorIds = vendorIds;
    }

    public Vector<String> getKeyIds() {
        return keyIds;
    }

    public void setKeyIds(Vector<String> keyIds) {
        this.keyIds = keyIds;
    }

    public Integer getUserVerification() {
        return userVerification;
    }

    /**
     * Accepts null, which the primitive parameters of populate cannot pass.
     */
    public void setUserVerification(Integer userVerification) {
        this.userVerification = userVerification;
    }

    public Short getKeyProtection() {
        return keyProtection;
    }

    public void setKeyProtection(Short keyProtection) {
        this.keyProtection = keyProtection;
    }

    public Short getMatcherProtection() {
        return matcherProtection;
    }

    public void setMatcherProtection(Short matcherProtection) {
        this.matcherProtection = matcherProtection;
    }

    public Integer getAttachmentHint() {
        return attachmentHint;
    }

    public void setAttachmentHint(Integer attachmentHint) {
        this.attachmentHint = attachmentHint;
    }

    public Short getTcDisplay() {
        return tcDisplay;
    }

    public void setTcDisplay(Short tcDisplay) {
        this.tcDisplay = tcDisplay;
    }

    public Vector<Short> getAuthenticationAlgorithms() {
        return authenticationAlgorithms;
    }

    public void setAuthenticationAlgorithms(Vector<Short> authenticationAlgorithms) {
        this.authenticationAlgorithms = authenticationAlgorithms;
    }

    public Vector<String> getAssertionSchemes() {
        return assertionSchemes;
    }

    public void setAssertionSchemes(Vector<String> assertionSchemes) {
        this.assertionSchemes = assertionSchemes;
    }

    public Vector<Short> getAttestationTypes() {
        return attestationTypes;
    }

    public void setAttestationTypes(Vector<Short> attestationTypes) {
        this.attestationTypes = attestationTypes;
    }

    public Short getAuthenticatorVersion() {
        return authenticatorVersion;
    }

    public void setAuthenticatorVersion(Short authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
    }

    public Vector<ExtensionData> getExtensions() {
        return extensions;
    }

    public void setExtensions(Vector<ExtensionData> extensions) {
        this.extensions = extensions;
    }
}
