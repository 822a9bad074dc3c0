package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Fields are primitives, so a key missing from the JSON leaves 0, which cannot be told apart from
 * an explicit 0. maxRetries and blockSlowdown cannot hold values above 32767.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatternPolicy {
    @JsonProperty("minComplexity")
    long minComplexity;

    @JsonProperty("maxRetries")
    short maxRetries;

    @JsonProperty("blockSlowdown")
    short blockSlowdown;

    public long getMinComplexity() {
        return minComplexity;
    }

    public void setMinComplexity(long minComplexity) {
        this.minComplexity = minComplexity;
    }

    public short getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(short maxRetries) {
        this.maxRetries = maxRetries;
    }

    public short getBlockSlowdown() {
        return blockSlowdown;
    }

    public void setBlockSlowdown(short blockSlowdown) {
        this.blockSlowdown = blockSlowdown;
    }
}
