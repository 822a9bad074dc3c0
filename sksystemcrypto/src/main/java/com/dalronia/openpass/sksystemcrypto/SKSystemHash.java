/*
 * Wraps one MessageDigest chosen by name at construction; a failed lookup is kept as -10001, and
 * every later doHash then returns null.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SKSystemHash extends SKDefine
{
    public static final String ALGORITHM_SHA256 = "SHA256";

    MessageDigest messageDigest = null;

    public SKSystemHash(String algorithm)
    {
        reset();
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        }
    }

    public byte[] doHash(byte[] message)
    {
        if( mLastErrorCode == -10001 )
            return null;

        // digest hashes the whole input and resets the digest, so repeated calls on one instance
        // are independent.
        return messageDigest.digest(message);
    }
}
