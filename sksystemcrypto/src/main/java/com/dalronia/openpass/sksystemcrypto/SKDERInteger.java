/*
 * Wraps big-endian two's-complement bytes, such as BigInteger.toByteArray returns, in a DER
 * INTEGER element.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.math.BigInteger;

public class SKDERInteger extends SKDERBase {

    /** Integer ASN.1 DER 인코딩 */
    public static byte[] encode(BigInteger value) {
        return encode(value.toByteArray());
    }

    public static byte[] encode(byte[] value) {
        return encodeTLV(TAG_INTEGER, value);
    }



}   //-- class SKDERInteger
