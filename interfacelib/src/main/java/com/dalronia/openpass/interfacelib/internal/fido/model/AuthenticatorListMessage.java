/*
 * Jackson model for a message that carries an operation header and a Vector of authenticator keys,
 * serialized under "header" and "authenticators". initHeader builds a new OperationHeader from the
 * version pair, operation, app ID and server data. setHeaderDetail replaces only the server data
 * of the current header. It therefore needs initHeader or setHeader to have run first; otherwise
 * the null header throws NullPointerException.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Vector;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticatorListMessage {

    @JsonCreator
    public AuthenticatorListMessage() {
        super();
    }

    @JsonProperty("header")
    OperationHeader header;
    @JsonProperty("authenticators")
    Vector<AuthenticatorKey> authenticators;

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
    
    public Vector<AuthenticatorKey> getAuthenticators() {
		return authenticators;
	}

	public void setAuthenticators(Vector<AuthenticatorKey> authenticators) {
		this.authenticators = authenticators;
	}

}
