/*
 * Stateless RSA signing and verification with keys supplied as encoded bytes per call: X.509
 * SubjectPublicKeyInfo for verify and PKCS#8 PrivateKeyInfo for sign. Results follow the same
 * convention as SKSystemRSA. verify returns 0 on a match, -1 on a mismatch and a -1000x code on
 * failure, and sign returns null on failure. The failure code is also kept in mLastErrorCode and
 * mLastErrorString from SKDefine.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class SKSystemSign extends SKDefine {
    /**
     * RSA 키페어의 공개키로 전자서명을 검증 수행
     *
     * @param data 전자 서명을 검증을 수행할 데이터
     * @param signature 전자 서명을 검증을 수행할 전자서명 값
     * @param publicKeyInfo ASN.1 구조의 형태의 Public Key Info 데이터
     * @return 성공의 경우 0, 검증 실패시 -1, 그 외 에러가 발생시 에러 코드가 리턴
     */
    public int verify(byte[] data, byte[] signature, byte[] publicKeyInfo) {
        // Defaults the algorithm to SHA256withRSA, matching SKSystemRSA's default.
        return verify("SHA256withRSA", data, signature, publicKeyInfo);
    }

    /**
     * RSA 키페어의 공개키로 전자서명을 검증 수행
     *
     * @param algorithm 전자서명값을 생성하기 위한 전자서명 알고리즘 명시
     * NONEwithRSA, SHA256withRSA, SHA512withRSA, RSASSA-PSS, ...
     * @param data 전자 서명을 검증을 수행할 데이터
     * @param signature 전자 서명을 검증을 수행할 전자서명 값
     * @param publicKeyInfo ASN.1 구조의 형태의 Public Key Info 데이터
     * @return 성공의 경우 0, 검증 실패시 -1, 그 외 에러가 발생시 에러 코드가 리턴
     */
    public int verify(String algorithm, byte[] data, byte[] signature, byte[] publicKeyInfo) {
        // The algorithm name is resolved before the key is parsed, so an unknown name gives -10001
        // even when the key bytes are also bad.
        reset();

        try {
            Signature rsa = Signature.getInstance(algorithm);
            // The key bytes must be DER SubjectPublicKeyInfo; a bare modulus and exponent sequence
            // fails here with -10002.
            X509EncodedKeySpec ks = new X509EncodedKeySpec(publicKeyInfo);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pbKey = kf.generatePublic(ks);

            rsa.initVerify(pbKey);
            rsa.update(data);
            // A clean mismatch returns -1 and does not set mLastErrorCode.
            if (rsa.verify(signature))
                return 0;
            else
                return -1;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        } catch (SignatureException e) {
            e.printStackTrace();
            mLastErrorCode = -10004;
            mLastErrorString = "ERROR_SignatureException";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            mLastErrorCode = -10002;
            mLastErrorString = "ERROR_InvalidKeySpecException";
        }
        // Reached only from a catch block, so the code returned equals the one just stored.
        return mLastErrorCode;
    }

    /**
     * RSA 개인 키를 이용하여 전자 서명을 수행
     *
     * @param algorithm 전자서명값을 생성하기 위한 전자서명 알고리즘 명시
     * NONEwithRSA, SHA256withRSA, SHA512withRSA, RSASSA-PSS, ...
     * @param data 전자 서명을 수행할 데이터
     * @param privateKeyInfo ASN.1 구조의 형태의 PrivateKeyInfo 데이터
     * @return 전자서명값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] sign(String algorithm, byte[] data, byte[] privateKeyInfo) {
        // The caller must use an algorithm that matches the key. The same algorithm name has to be
        // passed to verify for the result to check out.
        reset();

        try {
            Signature rsa = Signature.getInstance(algorithm);
            // The key bytes must be a DER PKCS#8 PrivateKeyInfo; any other layout fails with
            // -10002.
            PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(privateKeyInfo);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey pbKey = kf.generatePrivate(ks);

            rsa.initSign(pbKey);
            rsa.update(data);
            return rsa.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        } catch (SignatureException e) {
            e.printStackTrace();
            mLastErrorCode = -10004;
            mLastErrorString = "ERROR_SignatureException";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            mLastErrorCode = -10002;
            mLastErrorString = "ERROR_InvalidKeySpecException";
        }
        // Reached only after a catch block has recorded the failure code.
        return null;
    }
}
