/*
 * Computes an HMAC over data with a caller-supplied key, using the algorithm name fixed at
 * construction (HMAC_SHA1 or HMAC_SHA256). An unknown algorithm or a rejected key is printed and
 * reported as a null result.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SKSystemHashMac {

    /**
     * SHA1 HMAC 방식을 설정
     */
    static public final String HMAC_SHA1 = "HmacSHA1";
    /**
     * SHA256 HMAC 방식을 설정
     */
    static public final String HMAC_SHA256 = "HmacSHA256";

    private String algorithm = null;
    private Mac mac = null;
    private SecretKeySpec sck = null;

    /**
     * Package-private. The name is not checked here; Mac.getInstance resolves it on every
     * getHashMac call.
     */
    SKSystemHashMac(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * HMAC 연산을 수행
     *
     * @param key 키 정보
     * @param data HMAC연산을 수행할 데이터
     * @return 입력된 키와 데이터에 대한 HMAC연산 결과값이 리턴, 에러가 발생시 null이 리턴
     */
    public byte[] getHashMac(byte[] key, byte[] data) {
        try {
            // A new Mac and key spec are built on each call, so the fields hold only the last
            // call's objects. A null or empty key makes SecretKeySpec throw
            // IllegalArgumentException, which reaches the caller.
            mac = Mac.getInstance(algorithm);
            sck = new SecretKeySpec( key, algorithm );
            mac.init( sck );
            return mac.doFinal( data );
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return null;
    }
}
