/*
 * Holds which authenticators a request accepts and which it rules out: accepted is a list of
 * groups, each group a list of AuthenticatorMetadata, and disallowed is a flat list. Index helpers
 * return 0 or null rather than throwing when a list is null, empty or too short, so callers can
 * probe past the end.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Vector;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticatorPolicy {
    @JsonProperty("accepted")
    Vector<Vector<AuthenticatorMetadata>>      accepted;

    @JsonProperty("disallowed")
    Vector<AuthenticatorMetadata>              disallowed;

    /**
     * Default constructor.
     */
    public AuthenticatorPolicy() {
        // Starting with empty vectors means a fresh policy reports zero counts; the setters may
        // still put null back, which the count helpers also treat as zero.
        this.accepted   = new Vector<>();
        this.disallowed = new Vector<>();
    }

    /*
     *  accepted
     */

    public Vector<Vector<AuthenticatorMetadata>> getAccepted() {
        return accepted;
    }

    public int acceptedGroupCount()
    {
        if (this.accepted == null) return 0;
        return accepted.size();
    }

    /**
     * Indices must be non-negative: an index at or past the group count yields 0, but a negative
     * one reaches elementAt and throws. With two groups, index 2 gives 0 and index 1 gives that
     * group's size.
     */
    public int acceptedGroupSize(int groupIndex)
    {
        if (acceptedGroupCount() <= groupIndex) return 0;
        Vector<AuthenticatorMetadata> group = accepted.elementAt(groupIndex);
        if (group == null) return 0;
        return group.size();
    }

    public Vector<AuthenticatorMetadata> getAcceptedGroup(int groupIndex)
    {
        int count = acceptedGroupCount();
        if (count < 1) return null;
        if (count <= groupIndex) return null;
        return accepted.elementAt(groupIndex);
    }

    /**
     * Returns null when either index is out of range, the group is empty or the group itself is
     * null; a negative index still reaches elementAt and throws.
     */
    public AuthenticatorMetadata getAcceptedAuthenticator(int groupIndex,int authIndex)
    {
        Vector<AuthenticatorMetadata> group = getAcceptedGroup(groupIndex);
        if (group == null) return null;

        int size = group.size();
        if (size < 1) return null;
        if (size <= authIndex) return null;

        return group.elementAt(authIndex);
    }

    public void setAccepted(Vector<Vector<AuthenticatorMetadata>> accepted) {
        this.accepted = accepted;
    }

    /*
     *  disallowed
     */

    public Vector<AuthenticatorMetadata> getDisallowed() {
        return disallowed;
    }

    public int disallowedCount()
    {
        if (this.disallowed == null) return 0;
        return disallowed.size();
    }

    public AuthenticatorMetadata getDisallowedAuthenticator(int authIndex)
    {
        int count = disallowedCount();
        if (count < 1) return null;
        if (count <= authIndex) return null;
        return disallowed.elementAt(authIndex);
    }

    public void setDisallowed(Vector<AuthenticatorMetadata> disallowed) {
        this.disallowed = disallowed;
    }
}
