/*
 * Models the header of a protocol message as a Jackson-mapped bean: protocol version, operation
 * name, application id, server data and an optional extension list, with unknown JSON keys
 * skipped. The sequence number and label live only in memory, since their accessors are marked to
 * stay out of JSON. The extension list is created lazily by addExtension, and countExtensions
 * reports zero while it is still null.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Vector;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OperationHeader {
    @JsonProperty("upv")
    Version             protocolVersion;

    @JsonProperty("op")
    String              operation;

    /**
     * Unlike the other mapped fields this one is public, so code in other packages can change it
     * without going through the setter.
     */
    @JsonProperty("appID") public String appId;

    @JsonProperty("serverData")
    String              serverData;

    /**
     * Null until a setter or addExtension runs; readers must use countExtensions or check for
     * null.
     */
    @JsonProperty("exts")
    Vector<ExtensionData> extensions = null;

    private int sequence;
    private String label;

    @JsonIgnore
    public int getSequence() {
        return sequence;
    }

    @JsonIgnore
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @JsonIgnore
    public String getLabel() {
        return label;
    }

    @JsonIgnore
    public void setLabel(String label) {
        this.label = label;
    }

    public Version getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(Version protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Set the Header's {@code Version} from major and minor.
     * @param major version
     * @param minor version
     */
    public void setVersion(short major,short minor)
    {
        // Replaces the Version object rather than editing it, so a Version earlier obtained from
        // getProtocolVersion keeps its old numbers; the new object's 1.1 defaults are overwritten
        // at once.
        protocolVersion = new Version();
        protocolVersion.setMajor(major);
        protocolVersion.setMinor(minor);
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServerData() {
        return serverData;
    }

    public void setServerData(String serverData) {
        this.serverData = serverData;
    }

    public Vector<ExtensionData> getExtensions() {
        return extensions;
    }

    public void setExtensions(Vector<ExtensionData> extensions) {
        this.extensions = extensions;
    }

    /**
     * Adds an extension to the list.
     * @param ext {@link ExtensionData} to add
     */
    public void addExtension(ExtensionData ext)
    {
        if (this.extensions == null)
            this.extensions = new Vector<>();
        this.extensions.add(ext);
    }

    /**
     * Size of extensions list.
     * @return size
     */
    @JsonIgnore
    public int countExtensions()
    {
        int result = 0;
        if (this.extensions == null)
            return result;
        return this.extensions.size();
    }
}
