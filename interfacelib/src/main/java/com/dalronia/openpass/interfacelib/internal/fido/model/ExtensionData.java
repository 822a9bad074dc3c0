/*
 * Jackson model for one extension entry with "id", "data" and "fail_if_unknown" fields.
 * failIfUnknown is a primitive boolean, so it reads false when the JSON omits it, while id and
 * data stay null.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtensionData {

	@JsonProperty("id")
	String id;

	@JsonProperty("data")
	String data;

	@JsonProperty("fail_if_unknown")
	boolean failIfUnknown;
 
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isFailIfUnknown() {
		return failIfUnknown;
	}

	public void setFailIfUnknown(boolean failIfUnknown) {
		this.failIfUnknown = failIfUnknown;
	}

}
