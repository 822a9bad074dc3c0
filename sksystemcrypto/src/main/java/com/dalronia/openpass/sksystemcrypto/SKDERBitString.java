/*
 * Concatenates already-encoded TLVs in list order and wraps them, or a raw byte array, as one DER
 * BIT STRING with a zero unused-bits byte.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.util.Vector;

public class SKDERBitString extends SKDERBase {

    public static byte[] encode(Vector<byte[]> tlvValues) {
        int totalLen = 0;
        // Sizes the buffer first so that each element is copied once.
        for (int i = 0; i < tlvValues.size(); i++) {
            totalLen += tlvValues.get(i).length;
        }

        byte[] buffer = new byte[totalLen];
        int offset = 0;
        for (int i = 0; i < tlvValues.size(); i++) {
            byte[] tlv = tlvValues.get(i);
            System.arraycopy(tlv, 0, buffer, offset, tlv.length);
            offset += tlv.length;
        }

        return encode(buffer);
    }

    public static byte[] encode(byte[] value) {
        return encodeTLV(TAG_BIT_STRING, value);
    }

}   //-- class SKDERBitString
