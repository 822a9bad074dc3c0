/*
 * Jackson-bound pair of an authenticator's aaid and key ID, read from the JSON fields "aaid" and
 * "keyID"; unknown fields are ignored when deserializing.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticatorKey {

	@JsonProperty("aaid")
	String aaid;
	@JsonProperty("keyID")
	String keyId;
 	
	public String getAaid() {
		return aaid;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	public String getKeyId() {
		return keyId;
	}
	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
 
}
