/*
 * Performs ECDH key agreement between one own key pair and a peer public key, and can move an own
 * pair between parties wrapped with RSA. The own pair comes from generateKeyPair through the curve
 * constructor, from setKeyPair, or from setEncrytptedKeyPair, which RSA-decrypts a DER blob and
 * imports it on secp256r1. A peer key is given as Base64 or binary key info, as a raw point, or as
 * separate X and Y coordinates. Each form becomes key info and is parsed into mOppositePublicKey,
 * after which the makeECDH methods call computeSecret to fill mBinECDH from it and mMyPrivateKey.
 * The raw forms depend on curveName and coordinateLength, which only generateKeyPair sets.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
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

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

public class SKSystemECDH extends SKDefine
{

    private KeyPair keyPair = null;
    protected PublicKey mMyPublicKey = null;
    /**
     * Replaced only when parsing succeeds. The makeECDH methods stop on a parse error, so a
     * leftover key from an earlier call is never combined.
     */
    protected PublicKey mOppositePublicKey = null;
    protected PrivateKey mMyPrivateKey = null;
    /**
     * Only generateKeyPair sets this; setKeyPair and importKeyPairDer leave it unchanged. Raw peer
     * keys therefore still use the header of the curve generated earlier, and with no generated
     * pair they are rejected with -1.
     */
    private String curveName;
    /**
     * Stays 0 without generateKeyPair, so setBinOppositePublicKeyPoint then rejects any coordinate
     * of nonzero length.
     */
    private int coordinateLength = 0;

    /**
     * Assigned only when computeSecret succeeds, so a failed agreement keeps the previous secret.
     */
    protected byte[] mBinECDH = null;

    /**
     * Fixed prefix for secp256r1. setBinOppositePublicKey puts it in front of a raw point so that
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

    public final static String CURVE_SECP256R1 = "secp256r1";
    public final static String CURVE_SECP384R1 = "secp384r1";
    public final static String CURVE_SECP521R1 = "secp521r1";

    public SKSystemECDH() {}

    // constructor with new keypair
    public SKSystemECDH(String curveType)
    {
        // The constructor cannot return the code, so generation errors are visible only in
        // mLastErrorCode.
        generateKeyPair(curveType);
    }

    /* GENERATE KEY PAIR */
    protected void generateKeyPair(String curveType)
    {
        reset();
        curveName = curveType;

        try
        {
            //generating key pair
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");

            // An unknown curve name throws InvalidAlgorithmParameterException here, reported as
            // -10009. Any earlier keys remain, but curveName already holds the new name.
            kpg.initialize(new ECGenParameterSpec(curveType));
            keyPair = kpg.generateKeyPair();

            mMyPublicKey = keyPair.getPublic();
            mMyPrivateKey = keyPair.getPrivate();
            // The curve's field size, whatever this key's X is: a 256-bit field gives ceil(256/8.0)
            // = 32, and setBinOppositePublicKeyPoint then requires exactly 32 bytes per coordinate.
            coordinateLength = (int) Math.ceil(((ECPublicKey) keyPair.getPublic()).getParams().getCurve().getField().getFieldSize() / 8.0);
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
    }

    /* MY PUBLIC KEY */
    public PublicKey getPublicKey()
    {
        // Returns the held key object itself, or null if no pair was generated or set.
        return mMyPublicKey;
    }
    /**
     * Nothing checks that the two keys belong together or are EC keys. getBinMyPublickKey and its
     * X and Y variants cast mMyPublicKey to ECPublicKey and throw ClassCastException otherwise.
     */
    public void setKeyPair(PublicKey publicKey, PrivateKey privateKey)
    {
        mMyPrivateKey = privateKey;
        mMyPublicKey = publicKey;
    }


    /* PEER PUBLIC KEY INFO */
    public int setB64OppositePublicKey(String publicKey)
    {
        return setBinOppositePublicKey(SKUtil.b642bin(publicKey));
    }
    /**
     * Returns -1 for a missing or unsupported curve without touching mLastErrorCode; otherwise it
     * returns the result of parseOppositePublicKey. A null array throws NullPointerException,
     * since only the makeECDH callers check for null.
     */
    public int setBinOppositePublicKey(byte[] publicKey)
    {
        byte[] header = null;
        byte[] spki = null;

        if (curveName == null)
        {
            return -1;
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
            return -1;
        }

        spki = new byte[header.length + publicKey.length];
        System.arraycopy(header, 0, spki, 0, header.length);
        System.arraycopy(publicKey, 0, spki, header.length, publicKey.length);

        return parseOppositePublicKey(spki);
    }

    /**
     * Each coordinate must be exactly coordinateLength bytes, so the shorter trimmed values
     * getBinMyPublickKeyX can return are rejected. On secp256r1, two 32-byte arrays become a
     * 65-byte point whose first byte is 0x04. Null arrays throw NullPointerException.
     */
    public int setBinOppositePublicKeyPoint(byte[] pub_x_bin, byte[] pub_y_bin)
    {
        int len_x_bin = pub_x_bin.length;
        int len_y_bin = pub_y_bin.length;

        // check error
        if (len_x_bin != coordinateLength || len_y_bin != coordinateLength)
        {
            mLastErrorCode = -11301;
            mLastErrorString = "ERROR_InvalidArguement";
            return -11301;
        }

        byte[] publicKey = new byte[1 + len_x_bin + len_y_bin];
        publicKey[0] = 0x04;
        System.arraycopy(pub_x_bin, 0, publicKey, 1, len_x_bin);
        System.arraycopy(pub_y_bin, 0, publicKey, 1 + len_x_bin, len_y_bin);

        return setBinOppositePublicKey(publicKey);
    }

    private int parseOppositePublicKey(byte[] publicKeyInfo)
    {
        reset();

        try
        {
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyInfo);
            // The parsed key is not checked against curveName here.
            mOppositePublicKey = KeyFactory.getInstance("EC").generatePublic(pubKeySpec);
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

        return mLastErrorCode;
    }


    /* MY PUBLIC KEY INFO */
    public String getB64MyPublicKeyInfo()
    {
        // Errors from getBinMyPublicKeyInfo stay in mLastErrorCode after the Base64 step.
        return SKUtil.bin2b64(getBinMyPublicKeyInfo());
    }
    public byte[] getBinMyPublicKeyInfo()
    {
        reset();
        if (mMyPublicKey == null)
        {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }

        return mMyPublicKey.getEncoded();
    }

    /* MY PUBLIC KEY POINT */
    public String getB64MyPublicKey()
    {
        return SKUtil.bin2b64(getBinMyPublickKey());
    }

    public byte[] getBinMyPublickKey()
    {
        reset();
        if (mMyPublicKey == null)
        {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }

        byte[] pki = mMyPublicKey.getEncoded();
        int pki_len = pki.length;

        // compute key bytelen by key bitlen
        int fieldSize = ((ECPublicKey) mMyPublicKey).getParams().getCurve().getField().getFieldSize();
        // Rounds bits up to whole bytes: 256 gives 32 and 521 gives 66.
        int fieldSizeBytes = (fieldSize + 7) / 8;

        // The last 1 + 2 * fieldSizeBytes bytes of the encoding are the point, 65 bytes on
        // secp256r1. This is the raw form that setBinOppositePublicKey and
        // makeECDHWithBinPublicKey accept on the other side.
        return Arrays.copyOfRange(pki, pki_len - (1 + (fieldSizeBytes * 2)), pki_len);
    }

    public byte[] getBinMyPublickKeyX()
    {
        reset();
        if (mMyPublicKey == null)
        {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }

        // toByteArray adds a 0x00 sign byte when the top bit is set, which is stripped below, and
        // it drops leading zero bytes. The result may therefore be shorter than coordinateLength.
        byte[] pubKeyX = ((ECPublicKey) mMyPublicKey).getW().getAffineX().toByteArray();

        if (pubKeyX[0] == 0x00)
        {
            return Arrays.copyOfRange(pubKeyX, 1, pubKeyX.length);
        }

        return pubKeyX;
    }

    public byte[] getBinMyPublickKeyY()
    {
        reset();
        if (mMyPublicKey == null)
        {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }

        // Trimmed the same way as X, so it may also be shorter than coordinateLength.
        byte[] pubKeyY = ((ECPublicKey) mMyPublicKey).getW().getAffineY().toByteArray();
        if (pubKeyY[0] == 0x00)
        {
            return Arrays.copyOfRange(pubKeyY, 1, pubKeyY.length);
        }

        return pubKeyY;
    }

    /* DERIVE SECRET WITH PEER PUBLIC KEY */
    public int makeECDHWithB64PublicKey(String b64PubKey)
    {
        return makeECDHWithBinPublicKey(SKUtil.b642bin(b64PubKey));
    }
    public int makeECDHWithBinPublicKey(byte[] binPubKey)
    {
        reset();
        if (binPubKey == null)
        {
            mLastErrorCode = -11301;
            mLastErrorString = "ERROR_InvalidArguement";
            return mLastErrorCode;
        }

        // Needs curveName from generateKeyPair. binPubKey must be a whole point, such as the 65
        // bytes getBinMyPublickKey returns on secp256r1.
        int errorCode = setBinOppositePublicKey(binPubKey);
        if( errorCode != 0 )
            return errorCode;

        return computeSecret();
    }
    public int makeECDHWithB64PublicKeyInfo(String b64PubKeyInfo)
    {
        return makeECDHWithBinPublicKeyInfo(SKUtil.b642bin(b64PubKeyInfo));
    }
    public int makeECDHWithBinPublicKeyInfo(byte[] binPubKeyInfo)
    {
        reset();

        if (binPubKeyInfo == null)
        {
            mLastErrorCode = -11301;
            mLastErrorString = "ERROR_InvalidArguement";
            return mLastErrorCode;
        }

        // Any parse error code is returned before computeSecret runs, so the secret is never
        // derived from a failed parse.
        int errorCode = parseOppositePublicKey(binPubKeyInfo);
        if( errorCode != 0 )
            return errorCode;

        return computeSecret();
    }

    private int computeSecret()
    {
        // Callers reach this only right after a successful parse, so only the own private key
        // needs checking here.
        reset();

        if (mMyPrivateKey == null)
        {
            mLastErrorCode = -11102;
            mLastErrorString = "ERROR_NoPrivateKey";
            return mLastErrorCode;
        }

        try
        {
            KeyAgreement clientKeyAgreement = KeyAgreement.getInstance("ECDH");
            clientKeyAgreement.init(mMyPrivateKey);
            clientKeyAgreement.doPhase(mOppositePublicKey, true);
            // The raw agreed value is stored unhashed; getB64HashOfECDH hashes it on request.
            mBinECDH = clientKeyAgreement.generateSecret();

            // Set explicitly, so a successful agreement always returns 0.
            mLastErrorCode = 0;
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        }

        return mLastErrorCode;
    }
    public String getB64HashOfECDH(String algorithm)
    {
        // Null until an agreement has succeeded on this object.
        if (mBinECDH == null)
            return null;

        // An unknown algorithm name makes doHash return null.
        SKSystemHash hasher = new SKSystemHash(algorithm);

        byte[] hashedECDH = hasher.doHash(mBinECDH);
        return SKUtil.bin2b64(hashedECDH);
    }

    protected String encryptPrivateKeyWith(PublicKey peerPublicKey)
    {
        SKSystemRSA rsa = new SKSystemRSA();
        // getEncoded on a null mMyPrivateKey or peerPublicKey throws NullPointerException.
        byte[] encKey = rsa.encryptWithPublicKeyInfo(mMyPrivateKey.getEncoded(), peerPublicKey.getEncoded());
        return SKUtil.bin2b64(encKey);
    }

    public int setEncrytptedKeyPair(PrivateKey peerPrivateKey, String b64CipherKeyPair, String password)
    {
        // Decrypts with RSA/ECB/PKCS1Padding using peerPrivateKey and imports the result. Any
        // decryption failure returns -2, an import failure -1.
        byte[] binKeyPair = SKUtil.b642bin(b64CipherKeyPair);

        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, peerPrivateKey);

            // Decrypting with the wrong RSA key or a damaged input usually throws
            // BadPaddingException, which is caught below as -2.
            byte[] binDecryptedKeyPair = cipher.doFinal(binKeyPair);
            if (binDecryptedKeyPair == null)
            {
                return -2;
            }

            if (0 != importKeyPairDer(binDecryptedKeyPair))
            {
                return -1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -2;
        }

        return 0;
    }

    // import a DER-encoded secp256r1 key pair (private key and public point)
    private int importKeyPairDer(byte[] myKeyPairDER)
    {
        try
        {
            // Parses the outer sequence, then parses the value of its element 2 as a second
            // sequence. In that inner sequence, element 1 holds the private scalar and element 2
            // the tagged public point. Malformed DER or a missing element throws and returns -1.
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

            // get default param
            KeyPairGenerator ecKeyPairGenerator = KeyPairGenerator.getInstance("EC");
            // Generates a throwaway secp256r1 pair only to obtain its curve parameters, so
            // imported keys are always read as secp256r1, whatever curve this object was created
            // with. curveName and coordinateLength are not updated.
            ecKeyPairGenerator.initialize(new ECGenParameterSpec(CURVE_SECP256R1));
            KeyPair defaultKeyPair = ecKeyPairGenerator.generateKeyPair();
            ECParameterSpec params = ((ECKey) defaultKeyPair.getPublic()).getParams();

            ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(
                    new BigInteger(1, SKDERBase.getValue(privKey)), params);
            // Both keys are set only once both are read, so a failed import keeps the old pair.
            PrivateKey newPrivateKey = KeyFactory.getInstance("EC").generatePrivate(privateKeySpec);

            // A 65-byte point gives (65 - 1) / 2 = 32 bytes per coordinate. If encPubKey was never
            // set, reading its length throws and the import returns -1.
            int coordLength = (encPubKey.length - 1) / 2;
            byte[] pt_x = new byte[coordLength];
            byte[] pt_y = new byte[coordLength];
            System.arraycopy(encPubKey, 1, pt_x, 0, coordLength);
            System.arraycopy(encPubKey, 1 + coordLength, pt_y, 0, coordLength);

            ECPoint w = new ECPoint(new BigInteger(1, pt_x), new BigInteger(1, pt_y));

            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(w, params);
            mMyPublicKey = KeyFactory.getInstance("EC").generatePublic(publicKeySpec);
            mMyPrivateKey = newPrivateKey;

            return 0;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }
}
