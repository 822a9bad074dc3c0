/*
 * Models a protocol request as a header, challenge, username and authenticator policy, mapped to
 * JSON with unknown keys skipped. All four start null; Jackson uses the no-argument constructor
 * and fills fields from the matching keys, while code building a request calls initHeader to
 * create the header from its parts.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UafRequest {
    @JsonProperty("header")
    OperationHeader             header;

    @JsonProperty("challenge")
    String                      challenge;

    @JsonProperty("username")
    String                      username;

    @JsonProperty("policy")
    AuthenticatorPolicy         policy;

    @JsonCreator
    public UafRequest() {
        header      = null;
        challenge   = null;
        username    = null;
        policy      = null;
    }

    /*
     * header
     */

    public OperationHeader getHeader() {
        return header;
    }

    public void setHeader(OperationHeader header) {
        this.header = header;
    }

    @JsonIgnore
    public void initHeader(short major,short minor,String operationId,String appId,String serverData) {
        this.header = new OperationHeader();
        this.header.setVersion(major,minor);
        this.header.setOperation(operationId);
        this.header.setAppId(appId);
        this.header.setServerData(serverData);
    }

    /**
     * Writes through to the header, so initHeader or setHeader must have run first; on a null
     * header this throws NullPointerException.
     */
    @JsonIgnore
    public void setServerData(String data)
    {
        this.header.setServerData(data);
    }

    /*
     *  challenge
     */

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    /*
     *  username
     */

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /*
     *  policy
     */

    public AuthenticatorPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(AuthenticatorPolicy policy) {
        this.policy = policy;
    }
}
