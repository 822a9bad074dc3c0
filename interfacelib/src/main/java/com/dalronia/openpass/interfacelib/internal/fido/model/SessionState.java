/*
 * Keeps the current session's identifiers, challenge, counter and capability entries in static
 * fields, so every caller in the process reads and writes one shared copy and an instance holds no
 * state of its own. The accessors are static too and just pass values through; nothing here resets
 * the fields, so a value stays until it is overwritten.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionState {
    @JsonProperty("AAID")
    public static String aaid;

    @JsonProperty("KeyID")
    public static String keyId;

    @JsonProperty("ServerChallenge")
    public static String serverChallenge;

    @JsonProperty("Number")
    public static int number;

    /**
     * Carries no JSON key annotation, unlike the other fields.
     */
    public static AuthenticatorCapabilities[] sessionEntries;

    public static String getAaid() {
        return aaid;
    }

    public static void setAaid(String aaid) {
        SessionState.aaid = aaid;
    }

    public static String getKeyId() {
        return keyId;
    }

    public static void setKeyId(String keyId) {
        SessionState.keyId = keyId;
    }

    public static String getServerChallenge() {
        return serverChallenge;
    }

    public static void setServerChallenge(String serverChallenge) {
        SessionState.serverChallenge = serverChallenge;
    }

    public static int getNumber() {
        return number;
    }

    public static void setNumber(int number) {
        SessionState.number = number;
    }

    public static AuthenticatorCapabilities[] getSessionEntries() {
        return sessionEntries;
    }

    public static void setSessionEntries(AuthenticatorCapabilities[] sessionEntries) {
        SessionState.sessionEntries = sessionEntries;
    }
}
