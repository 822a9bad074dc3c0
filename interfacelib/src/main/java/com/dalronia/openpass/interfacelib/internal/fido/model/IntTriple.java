/*
 * Serializable holder of three int values, with no equality, hashing or validation of its own.
 */
package com.dalronia.openpass.interfacelib.internal.fido.model;

import java.io.Serializable;

@SuppressWarnings("KlpLintMemberAccessInspection")
public class IntTriple implements Serializable {
    /**
     * Fields are public and mutable.
     */
    public int first = 0;
    public int second = 0;
    public int third = 0;

    /**
     * Each argument goes to the field of the same name, so new IntTriple(1, 2, 3) gives first 1
     * and third 3.
     */
    public IntTriple(int first, int second, int third) {
        this.third = third;
        this.second = second;
        this.first = first;
    }

}
