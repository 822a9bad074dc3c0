/*
 * Jackson model for a PIN policy read from the JSON keys "base", "minLength", "maxRetries" and
 * "blockSlowdown". Each is a boxed Short, so an omitted key gives null rather than zero, and only
 * values from -32768 to 32767 fit. Unknown keys are ignored.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PinPolicy {

	@JsonProperty("base")
	Short base;
	public Short getBase() {
		return base;
	}
	public void setBase(Short base) {
		this.base = base;
	}
	public Short getMinLength() {
		return minLength;
	}
	public void setMinLength(Short minLength) {
		this.minLength = minLength;
	}
	public Short getMaxRetries() {
		return maxRetries;
	}
	public void setMaxRetries(Short maxRetries) {
		this.maxRetries = maxRetries;
	}
	public Short getBlockSlowdown() {
		return blockSlowdown;
	}
	public void setBlockSlowdown(Short blockSlowdown) {
		this.blockSlowdown = blockSlowdown;
	}
	@JsonProperty("minLength")
	Short minLength;
	@JsonProperty("maxRetries")
	Short maxRetries;
	@JsonProperty("blockSlowdown")
	Short blockSlowdown;
 
}
