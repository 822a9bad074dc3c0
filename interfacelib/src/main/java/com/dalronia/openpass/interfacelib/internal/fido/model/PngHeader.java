/*
 * Jackson model that holds PNG header fields under JSON keys of the same names. width and height
 * are long, while the other five fields are Java byte, which is signed and ranges from -128 to
 * 127.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class PngHeader {
        @JsonProperty("width")
        public long     width;
        @JsonProperty("height")
        public long     height;
        @JsonProperty("bitDepth")
        public byte     bitDepth;
        @JsonProperty("colorType")
        public byte     colorType;
        @JsonProperty("compression")
        public byte     compression;
        @JsonProperty("filter")
        public byte     filter;
        @JsonProperty("interlace")
        public byte     interlace;
    }
