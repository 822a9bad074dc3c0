/*
 * Thin wrapper around one SecureRandom instance for random byte arrays and ints.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.security.SecureRandom;

public class SKSystemRandom {
    SecureRandom random = new SecureRandom();

    public byte[] nextBytes(int byteNum) {
        byte bytes[] = new byte[byteNum];
        random.nextBytes(bytes);
        return bytes;
    }

    public int getInt() {
        return random.nextInt();
    }

    public int getInt(int val) {
        // val must be positive; the result lies in 0 to val - 1.
        return random.nextInt(val);
    }

    /**
     * Package-private; fills the caller's array in place instead of allocating a new one.
     */
    void fillBytes(byte[] in) {
        random.nextBytes(in);
    }
}
