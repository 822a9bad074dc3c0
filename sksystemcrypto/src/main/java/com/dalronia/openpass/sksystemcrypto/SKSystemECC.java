/*
 * Holds one EC key pair and uses it for ECDH key agreement and SHA256withECDSA signing and
 * verification. Failures are reported through the mLastErrorCode and mLastErrorString fields
 * inherited from SKDefine. A pair is generated for a named curve by makeKeyPair, or loaded by
 * importKeyPair, which reuses the curve parameters of the pair already held, so a generated pair
 * must exist first. A peer key arrives as a certificate, as DER public key info, or as a raw
 * point; a raw point becomes key info by prepending a fixed header chosen from curveName. Each
 * peer form ends in makeECDHWithPublicKeyInfo or verifyWithPublicKeyInfo, and a derived secret
 * stays in mECDH for getECDH and getB64HashOfECDH.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.KeyAgreement;

public class SKSystemECC extends SKDefine
{
    /**
     * The generated pair. importKeyPair reads only its curve parameters and never replaces it, so
     * after an import publicKey and privateKey no longer match this pair.
     */
    private KeyPair keyPair = null;

    private ECPublicKey publicKey = null;
    private ECPrivateKey privateKey = null;

    /**
     * Set by makeKeyPair even when generation fails. prependSpkiHeader picks its header by an
     * exact, case-sensitive match against the three CURVE constants.
     */
    private String curveName;
    private int coordinateLength = 0;

    /**
     * Last shared secret. It is assigned only on a successful agreement, so a failed call leaves
     * the previous secret here; check the returned code before reading it.
     */
    protected byte[] mECDH = null;

    public final static String CURVE_SECP256R1 = "secp256r1";
    public final static String CURVE_SECP384R1 = "secp384r1";
    public final static String CURVE_SECP521R1 = "secp521r1";

    /**
     * Fixed prefix for secp256r1. prependSpkiHeader puts it in front of a raw point so that
     * X509EncodedKeySpec can parse the result.
     */
    private final byte[] SPKI_HEADER_SECP256R1 = new byte[]{
            (byte) 0x30, (byte) 0x59, (byte) 0x30, (byte) 0x13, (byte) 0x06, (byte) 0x07, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0xCE, (byte) 0x3D, (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x08, (byte) 0x2A,
            (byte) 0x86, (byte) 0x48, (byte) 0xCE, (byte) 0x3D, (byte) 0x03, (byte) 0x01, (byte) 0x07, (byte) 0x03, (byte) 0x42, (byte) 0x00};

    /**
     * Same role as the secp256r1 header, selected when curveName is secp384r1.
     */
    private final byte[] SPKI_HEADER_SECP384R1 = new byte[]{
            (byte) 0x30, (byte) 0x76, (byte) 0x30, (byte) 0x10, (byte) 0x06, (byte) 0x07, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0xCE, (byte) 0x3D, (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x05, (byte) 0x2B,
            (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x22, (byte) 0x03, (byte) 0x62, (byte) 0x00};

    /**
     * Same role as the secp256r1 header, selected when curveName is secp521r1.
     */
    private final byte[] SPKI_HEADER_SECP521R1 = new byte[]{
            (byte) 0x30, (byte) 0x81, (byte) 0x9B, (byte) 0x30, (byte) 0x10, (byte) 0x06, (byte) 0x07, (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0xCE, (byte) 0x3D, (byte) 0x02, (byte) 0x01, (byte) 0x06, (byte) 0x05,
            (byte) 0x2B, (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x23, (byte) 0x03, (byte) 0x81, (byte) 0x86, (byte) 0x00};


    /**
     * Leaves every key and curveName null. The key getters then report -11101,
     * makeECDHWithPublicKeyInfo reports -11102, prependSpkiHeader returns null, and importKeyPair
     * fails with -1 because it needs keyPair.
     */
    public SKSystemECC(){}

    // constructor with new keypair
    public SKSystemECC(String curveName)
    {
        // A constructor cannot return the code, so check mLastErrorCode after construction to see
        // whether generation failed.
        makeKeyPair(curveName);
    }

    /* KEY PAIR :: generate a new EC key pair on the given curve */
    public int makeKeyPair(String curveName)
    {
        // reset() runs first, so on success the method returns whatever code reset() leaves rather
        // than an error from an earlier call.
        reset();
        this.curveName = curveName;

        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // An unknown curve name throws InvalidAlgorithmParameterException here. The keys from
            // any earlier pair stay in place, but curveName already holds the new name.
            generator.initialize(new ECGenParameterSpec(curveName));

            keyPair = generator.generateKeyPair();
            publicKey = (ECPublicKey)keyPair.getPublic();
            privateKey = (ECPrivateKey)keyPair.getPrivate();

            coordinateLength = (int) Math.ceil(publicKey.getW().getAffineX().bitLength() / 8);
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10009;
            mLastErrorString = "ERROR_InvalidAlgorithmParameterException";
        }

        return mLastErrorCode;
    }



    /* PRIVATE HELPER FUNCTION */
    private byte[] prependSpkiHeader(byte[] data)
    {
        byte[] header = null;
        byte[] spki = null;

        if (curveName == null)
        {
            return null;
        }

        if (curveName.equals(CURVE_SECP256R1))
        {
            header = SPKI_HEADER_SECP256R1;
        }
        else if (curveName.equals(CURVE_SECP384R1))
        {
            header = SPKI_HEADER_SECP384R1;
        }
        else if (curveName.equals(CURVE_SECP521R1))
        {
            header = SPKI_HEADER_SECP521R1;
        }
        else
        {
            return null;
        }

        spki = new byte[header.length + data.length];
        System.arraycopy(header, 0, spki, 0, header.length);
        System.arraycopy(data, 0, spki, header.length, data.length);

        return spki;
    }


    /* PUBLIC KEY INFO */
    public byte[] getPublicKeyInfo()
    {
        reset();

        if (publicKey == null)
        {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }

        // Returns the provider's X.509 encoding of the key, which is the same key info format that
        // makeECDHWithPublicKeyInfo and verifyWithPublicKeyInfo accept.
        return publicKey.getEncoded();
    }

    /* PUBLIC KEY POINT */
    public byte[] getPublicKey()
    {
        reset();

        if (publicKey == null)
        {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }

        byte[] pki = publicKey.getEncoded();
        int pki_len = pki.length;

        // compute key bytelen by key bitlen
        int fieldSize = publicKey.getParams().getCurve().getField().getFieldSize();
        // Rounds bits up to whole bytes: 256 gives 32, 384 gives 48 and 521 gives 66.
        int fieldSizeBytes = (fieldSize + 7) / 8;

        // The point sits at the end of the encoding, so the last 1 + 2 * fieldSizeBytes bytes are
        // the prefix byte followed by X and Y. For a 256-bit field that is 1 + 64 = 65 bytes, the
        // raw form makeECDHWithPublicKey and verifyWithPublicKey expect.
        return Arrays.copyOfRange(pki, pki_len - (1 + (fieldSizeBytes * 2)), pki_len);
    }

    public byte[] getPublicKeyX()
    {
        reset();
        if (publicKey == null)
        {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }

        // BigInteger.toByteArray is minimal and signed. A set top bit adds a 0x00 byte, which is
        // removed below, and leading zero bytes of the coordinate are dropped. The result can
        // therefore be shorter than the field size, for example under 32 bytes on secp256r1.
        byte[] pubKeyX = publicKey.getW().getAffineX().toByteArray();

        if( pubKeyX[0] == 0x00 )
        {
            return Arrays.copyOfRange(pubKeyX, 1, pubKeyX.length);
        }

        return pubKeyX;
    }

    public byte[] getPublicKeyY()
    {
        reset();

        if (publicKey == null)
        {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }

        // Trimmed the same way as getPublicKeyX, so X and Y can differ in length and cannot be
        // joined into a point without padding.
        byte[] pubKeyY = publicKey.getW().getAffineY().toByteArray();

        if( pubKeyY[0] == 0x00 )
        {
            return Arrays.copyOfRange(pubKeyY, 1, pubKeyY.length);
        }

        return pubKeyY;
    }


    /* DERIVE ECDH */
    public int makeECDHWithCertificate(byte[] certificate)
    {
        // No reset() here, because makeECDHWithPublicKeyInfo resets. If the certificate yields
        // null key info, that method reports -11301.
        SKSystemCertInfo cert = new SKSystemCertInfo(certificate);
        byte[] peerPublicKeyInfo = cert.getPublicKeyInfo();

        return makeECDHWithPublicKeyInfo(peerPublicKeyInfo);
    }
    public int makeECDHWithPublicKey(byte[] publicKey)
    {
        byte[] peerPublicKeyInfo;

        reset();
        if( publicKey == null )
        {
            mLastErrorCode = -11301;
            mLastErrorString = "ERROR_InvalidArguement";
            return mLastErrorCode;
        }

        // For an unset or unsupported curve the header step returns null, and
        // makeECDHWithPublicKeyInfo then reports -11301.
        peerPublicKeyInfo = prependSpkiHeader(publicKey);
        return makeECDHWithPublicKeyInfo(peerPublicKeyInfo);
    }
    public int makeECDHWithPublicKeyInfo(byte[] publicKeyInfo)
    {
        reset();

        ECPublicKey serverPublicKey = null;

        // Checked before the argument, so with no private key the result is -11102 even for null
        // input.
        if (privateKey == null)
        {
            mLastErrorCode = -11102;
            mLastErrorString = "ERROR_NoPrivateKey";
            return mLastErrorCode;
        }

        if (publicKeyInfo == null)
        {
            mLastErrorCode = -11301;
            mLastErrorString = "ERROR_InvalidArguement";
            return mLastErrorCode;
        }

        try
        {
            X509EncodedKeySpec serverPublicKeySpec = new X509EncodedKeySpec(publicKeyInfo);
            // Bytes that are not EC key info fail here with InvalidKeySpecException, reported as
            // -10002.
            serverPublicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(serverPublicKeySpec);

            KeyAgreement clientKeyAgreement = KeyAgreement.getInstance("ECDH");
            clientKeyAgreement.init(privateKey);
            clientKeyAgreement.doPhase(serverPublicKey, true);
            // The raw agreed value is stored unhashed; getB64HashOfECDH hashes it only on request.
            mECDH = clientKeyAgreement.generateSecret();

            // Set explicitly, so unlike makeKeyPair a successful agreement always returns 0.
            mLastErrorCode = 0;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10002;
            mLastErrorString = "ERROR_InvalidKeySpecException";
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        }

        return mLastErrorCode;
    }
    public byte[] getECDH()
    {
        // Returns the stored array itself, so a caller that changes it also changes mECDH.
        return mECDH;
    }
    public String getB64HashOfECDH(String algorithm)
    {
        // Null until an agreement has succeeded on this object.
        if (mECDH == null)
            return null;

        // The name goes to MessageDigest.getInstance, for example SKSystemHash.ALGORITHM_SHA256.
        // An unknown name makes doHash return null.
        SKSystemHash hasher = new SKSystemHash(algorithm);

        byte[] hashedECDH = hasher.doHash(mECDH);
        return SKUtil.bin2b64(hashedECDH);
    }


    /* SIGN & VERIFY with SHA256ECDSA */
    public byte[] sign(byte[] message)
    {
        reset();
        byte[] signature = null;

        try
        {
            // Uses this object's own privateKey. If an exception is caught, the method returns
            // null and the cause is left in mLastErrorCode.
            Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
            ecdsaSign.initSign(privateKey);
            ecdsaSign.update(message);
            signature = ecdsaSign.sign();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        }
        catch (SignatureException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10004;
            mLastErrorString = "ERROR_SignatureException";
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        }

        return signature;
    }
    public int verify(byte[] message, byte[] signature)
    {
        // Checks against this object's own publicKey, which may be an imported one. 0 means valid,
        // -1 means the signature did not match, and other negative values are the error codes set
        // below.
        reset();

        try
        {
            Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA");
            ecdsaVerify.initVerify(publicKey);
            ecdsaVerify.update(message);

            if (ecdsaVerify.verify(signature))
            {
                return 0;
            } else
            {
                return -1;
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        }
        catch (SignatureException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10004;
            mLastErrorString = "ERROR_SignatureException";
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        }

        return mLastErrorCode;
    }
    public int verifyWithCertificate(byte[] message, byte[] signature, byte[] certificate)
    {
        byte[] publicKeyInfo;

        // Unlike the ECDH paths, nothing on this path resets or sets the error fields; the outcome
        // is only in the return value.
        SKSystemCertInfo certInfo = new SKSystemCertInfo(certificate);
        publicKeyInfo = certInfo.getPublicKeyInfo();

        return verifyWithPublicKeyInfo(message, signature, publicKeyInfo);
    }
    public int verifyWithPublicKey(byte[] message, byte[] signature, byte[] publicKey)
    {
        byte[] publicKeyInfo;

        // Needs the curveName set by makeKeyPair, so the peer's raw point must be on this object's
        // own curve. Otherwise the key info is null and the result is -10002.
        publicKeyInfo = prependSpkiHeader(publicKey);
        return verifyWithPublicKeyInfo(message, signature, publicKeyInfo);
    }
    /**
     * Unlike verify, this neither calls reset() nor sets mLastErrorCode; the result is only in the
     * return value. Missing key info, as from a raw key without a curve or an unreadable
     * certificate, gives -10002.
     */
    public int verifyWithPublicKeyInfo(byte[] message, byte[] signature, byte[] publicKeyInfo)
    {
        if (publicKeyInfo == null)
            return -10002;
        try
        {
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyInfo);
            ECPublicKey publicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(pubKeySpec);

            Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA");
            ecdsaVerify.initVerify(publicKey);
            ecdsaVerify.update(message);

            // -1 means the signature did not match. Each exception below maps to the same code
            // that the other methods store in mLastErrorCode.
            if (!ecdsaVerify.verify(signature))
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
            return -10002;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return -10001;
        }
        catch (SignatureException e)
        {
            e.printStackTrace();
            return -10004;
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            return -10003;
        }
    }




    // import a DER-encoded EC key pair (private key and public point)
    public int importKeyPair(byte[] myKeyPairDER)
    {
        try
        {
            // Parses the outer sequence, then parses the value of its element 2 as a second
            // sequence. In that inner sequence, element 1 holds the private scalar and element 2
            // the tagged public point. A missing element or malformed DER throws here, and the
            // method returns -1.
            Vector<byte[]> octets = SKDERSequence.parse(myKeyPairDER);
            octets = SKDERSequence.parse(SKDERBase.getValue(octets.get(2)));

            byte[] privKey = octets.get(1);
            byte[] attrib = octets.get(2);
            byte[] encPubKey = null;

            //set tag[BitString]
            if( (0x0f & attrib[0]) == 1 )
            {
                // The two getValue calls unwrap the tag first and then the bit string.
                byte[] bitString = SKDERBase.getValue(SKDERBase.getValue(attrib));

                // strip the leading unused-bits byte
                if(bitString[0] == 0x00 )
                {
                    encPubKey = new byte[bitString.length-1];
                    System.arraycopy(bitString, 1, encPubKey, 0, bitString.length-1);
                }
            }

            // reuse the curve parameters of the current key pair
            ECParameterSpec params = ((ECKey) keyPair.getPublic()).getParams();

            // Signum 1 reads the bytes as unsigned, so a first byte of 0x80 or more still gives a
            // positive scalar.
            ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(
                    new BigInteger(1, SKDERBase.getValue(privKey)), params);
            // Both keys are set only once both are read, so a failed import keeps the old pair.
            ECPrivateKey newPrivateKey = (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(privateKeySpec);

            // A 65-byte point gives (65 - 1) / 2 = 32 bytes per coordinate. If encPubKey was never
            // set because the tag or the leading byte did not match, reading its length throws and
            // the import returns -1.
            int coordLength = (encPubKey.length - 1) / 2;
            byte[] pt_x = new byte[coordLength];
            byte[] pt_y = new byte[coordLength];
            System.arraycopy(encPubKey, 1, pt_x, 0, coordLength);
            System.arraycopy(encPubKey, 1 + coordLength, pt_y, 0, coordLength);

            ECPoint w = new ECPoint(new BigInteger(1, pt_x), new BigInteger(1, pt_y));

            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(w, params);
            publicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(publicKeySpec);
            privateKey = newPrivateKey;

            // Neither mLastErrorCode nor mLastErrorString is touched, so success and failure show
            // only in the return value.
            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

}
