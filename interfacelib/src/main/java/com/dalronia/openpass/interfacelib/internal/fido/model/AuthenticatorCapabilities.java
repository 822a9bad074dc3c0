/*
 * Jackson-bound model of an authenticator's capabilities: a user-verification value plus up to
 * three descriptor objects, each read into its own model type from the JSON key named on its
 * field.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unrecognized JSON keys are skipped instead of failing the whole parse, so extra capability
 * entries do not stop the object from being read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticatorCapabilities {
    /**
     * userVerification is a Long here, but an Integer in AuthenticatorMetadata. Each descriptor
     * below is null when its key ("caDesc", "baDesc" or "paDesc") is absent.
     */
    @JsonProperty("userVerification")
    Long                  userVerification;

    @JsonProperty("caDesc")
    PinPolicy             caDescriptor;

    @JsonProperty("baDesc")
    BiometricMetrics      baDescriptor;

    @JsonProperty("paDesc")
    PatternPolicy         paDescriptor;

    /**
     * Jackson needs this no-argument constructor to create the object before filling the annotated
     * fields.
     */
    public AuthenticatorCapabilities()
    {
    }

    public Long getUserVerification() {
        return userVerification;
    }

    public void setUserVerification(Long userVerification) {
        this.userVerification = userVerification;
    }

    public PinPolicy getCaDescriptor() {
        return caDescriptor;
    }

    public void setCaDescriptor(PinPolicy caDescriptor) {
        this.caDescriptor = caDescriptor;
    }

    public BiometricMetrics getBaDescriptor() {
        return baDescriptor;
    }

    public void setBaDescriptor(BiometricMetrics baDescriptor) {
        this.baDescriptor = baDescriptor;
    }

    public PatternPolicy getPaDescriptor() {
        return paDescriptor;
    }

    public void setPaDescriptor(PatternPolicy paDescriptor) {
        this.paDescriptor = paDescriptor;
    }
}
