/*
 * Holds a major and minor protocol version number mapped to the JSON keys major and minor; a new
 * instance starts at 1.1, which Jackson or the setters then overwrite.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Describes version of protocol message.
 */
@SuppressWarnings("ALL")
public class Version {
    @JsonProperty("major")
    short   major;
    @JsonProperty("minor")
    short   minor;

    public Version() {
        this.major = 1;
        this.minor = 1;
    }

    public short getMajor() {
        return major;
    }

    public void setMajor(short major) {
        this.major = major;
    }

    public short getMinor() {
        return minor;
    }

    public void setMinor(short minor) {
        this.minor = minor;
    }
}
