/*
 * Maps one display prompt entry from JSON through public fields, skipping unknown keys; the image
 * characteristics arrive under the key tcDisplayPNGCharacteristics rather than the field's own
 * name.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Describes displayed content of a transaction confirmation display prompt.
 */
@SuppressWarnings("KlpLintMemberAccessInspection")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DisplayContent {
    @JsonProperty("contentType")
    public String contentType;

    @JsonProperty("content")
    public String content;

    @JsonProperty("tcDisplayPNGCharacteristics")
    public PngHeader pngCharacteristics;
}
