package com.dalronia.openpass.interfacelib.internal.fido.request;

import com.dalronia.openpass.sksystemcrypto.SKUtil;

/**
 * The b64pk value sent to the FIDO server: the base64 text of the exported compact-sign public key.
 */
public class PublicKeyEncoder {
    public static String encode(byte[] publicKey) {
        return SKUtil.bin2b64(publicKey);
    }
}
