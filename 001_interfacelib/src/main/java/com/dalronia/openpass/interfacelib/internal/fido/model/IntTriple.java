package com.dalronia.openpass.interfacelib.internal.fido.model;

import java.io.Serializable;

@SuppressWarnings("KlpLintMemberAccessInspection")
public class IntTriple implements Serializable {
    /**
     * Fields are public and mutable. Values must be assigned after construction, because the
     * constructor always leaves all three at zero.
     */
    public int first = 0;
    public int second = 0;
    public int third = 0;

    // The arguments are ignored; all values start at zero.
    public IntTriple(int first, int second, int third) {
        this.third = 0;
        this.second = 0;
        this.first = 0;
    }

}
