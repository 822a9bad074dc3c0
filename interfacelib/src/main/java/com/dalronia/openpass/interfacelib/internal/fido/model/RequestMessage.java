/*
 * Jackson model for a FIDO request message: a header, a challenge, a Vector of transaction display
 * contents and an authenticator policy, serialized under "header", "challenge", "transaction" and
 * "policy". initHeader replaces the header with a new OperationHeader built from the version pair,
 * operation, app ID and server data. setHeaderDetail changes only the server data of the existing
 * header. It needs initHeader or setHeader to have run first, or it throws NullPointerException.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Vector;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestMessage extends SessionState {
    @JsonCreator
    public RequestMessage() {
        super();
    }

    @JsonProperty("header")
    OperationHeader header;
    @JsonProperty("challenge") 	    
    String challenge;
    @JsonProperty("transaction")
    Vector<DisplayContent> transaction;
    @JsonProperty("policy")
    AuthenticatorPolicy policy;

    @JsonIgnore
    public void initHeader(short major, short minor, String operation, String appId, String serverData) {
        header = new OperationHeader();
        header.setVersion(major, minor);
        header.setOperation(operation);
        header.setAppId(appId);
        header.setServerData(serverData);
    }

    @JsonIgnore
    public void setHeaderDetail(String serverData) {
        header.setServerData(serverData);
    }

	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public String getChallenge() {
		return challenge;
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public Vector<DisplayContent> getTransaction() {
		return transaction;
	}

	public void setTransaction(Vector<DisplayContent> transaction) {
        this.transaction = transaction;
	}

	public AuthenticatorPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(AuthenticatorPolicy policy) {
		this.policy = policy;
	}
    
 
    
}
