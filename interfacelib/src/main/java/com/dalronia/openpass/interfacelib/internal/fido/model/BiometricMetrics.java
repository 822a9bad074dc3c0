/*
 * Jackson model for an authenticator's biometric accuracy and retry figures. It maps the
 * upper-case JSON keys "FAR", "FRR", "EER" and "FAAR", plus maxReferenceDataSets, maxRetries and
 * blockSlowdown. Every field is a boxed Double or Short, so a key missing from the JSON leaves its
 * field null rather than zero. A caller that unboxes a getter result must therefore check for null
 * first. Unknown JSON fields are ignored.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BiometricMetrics {

		
	 
	public Double getFar() {
		return far;
	}
	public void setFar(Double far) {
		this.far = far;
	}
	public Double getFrr() {
		return frr;
	}
	public void setFrr(Double frr) {
		this.frr = frr;
	}
	public Double getEer() {
		return eer;
	}
	public void setEer(Double eer) {
		this.eer = eer;
	}
	public Double getFaar() {
		return faar;
	}
	public void setFaar(Double faar) {
		this.faar = faar;
	}
	public Short getMaxReferenceDataSets() {
		return maxReferenceDataSets;
	}
	public void setMaxReferenceDataSets(Short maxReferenceDataSets) {
		this.maxReferenceDataSets = maxReferenceDataSets;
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
	@JsonProperty("FAR")
	Double far;
	@JsonProperty("FRR")
	Double frr;
	@JsonProperty("EER")
	Double eer;
	@JsonProperty("FAAR")
	Double faar;
	@JsonProperty("maxReferenceDataSets")
	Short maxReferenceDataSets;
	@JsonProperty("maxRetries")
	Short maxRetries;
	@JsonProperty("blockSlowdown")
	Short blockSlowdown;
 
}
