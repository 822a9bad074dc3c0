/*
 * Holds one RSA key pair and uses it for signing, verification, encryption and decryption; the
 * pair is either generated in memory or created in and loaded from the Android keystore under
 * KEY_ALIAS. Other methods take an external public key as bytes and convert between a bare DER
 * sequence of modulus and exponent and the SubjectPublicKeyInfo form that X509EncodedKeySpec
 * parses. Cipher transformations are built from the mode and padding fields, so setMode and
 * setPadding affect only later calls. A pair must be made or loaded before the methods that use
 * the instance keys. Failures come back as null or negative codes, and most catch blocks also set
 * mLastErrorCode and mLastErrorString from SKDefine.
 */
package com.dalronia.openpass.sksystemcrypto;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class SKSystemRSA extends SKDefine {

    /**
     * Null until makeKeyPair, generateKeyStoreKeyPair or loadKeyStoreKeyPair assigns it; encrypt
     * checks it for null before use.
     */
    private PublicKey publicKey = null;
    /**
     * Null until a pair is made or loaded; decrypt checks it for null before use.
     */
    private PrivateKey privateKey = null;
    /**
     * Overwritten by every sign(String, byte[]) and verify(String, ...) call, so it holds only the
     * most recent algorithm name.
     */
    private String signAlgorithm = null;
    /**
     * Joined with mode as "RSA/" + mode + "/" + padding. The defaults give "RSA/ECB/PKCS1Padding".
     */
    private String padding = "PKCS1Padding";
    private String mode = "ECB";

    /**
     * RSA 1024 Bit 암호화 방식을 설정
     */
    static public final String RSA1024 = "RSA1024";
    /**
     * RSA 2048 Bit 암호화 방식을 설정
     */
    static public final String RSA2048 = "RSA2048";
    /**
     * RSA 4096 Bit 암호화 방식을 설정
     */
    static public final String RSA4096 = "RSA4096";

    /**
     * One alias shared by every instance, so generating a keystore pair replaces the pair any
     * earlier instance stored.
     */
    private static final String KEY_ALIAS = "OPENPASS_CLIENT_KEYSTORE_RSA_KEY_ALIAS";
    /**
     * Needed only by KeyPairGeneratorSpec.Builder; it is set by the three-argument constructor and
     * by sign(Context, byte[]).
     */
    private Context context = null;

    /**
     * Leaves both keys null. The methods that take an external key or certificate still work.
     */
    public SKSystemRSA() {
    }

    /**
     * 자동으로 RSA KeyPair생성
     *
     * @param keyLength RSA 암호화 형태를 지정
     */
    public SKSystemRSA(String keyLength) {
        // The result code is dropped. An unrecognised keyLength leaves both keys null.
        makeKeyPair(keyLength);
    }

    /**
     * 자동으로 RSA KeyPair생성
     *
     * @param keyLength RSA 암호화 형태를 지정
     * @param storeOnKeyStore true로경우 KeyPair를 KeyStore상에 저장
     * @param context KeyStore를 사용하기 위한 Context 입력
     */
    public SKSystemRSA(String keyLength, boolean storeOnKeyStore, Context context) {
        // context must be stored before generateKeyStoreKeyPair runs, because the spec builder
        // reads it. The boolean result is ignored.
        if ( storeOnKeyStore ) {
            this.context = context;
            generateKeyStoreKeyPair( keyLength );
        }
        else
            makeKeyPair(keyLength);
    }

    /**
     * RSA암호의 입력 데이터의 블록의 패딩 방식장을 지정
     *
     * @param padding PKCS1Padding 또는 NoPadding
     */
    public void setPadding(String padding) {
        this.padding = padding;
    }

    /**
     * RSA암호의 블록 암호 모드를 지정
     *
     * @param mode 암호 모드 (예: ECB)
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * RSA key Pair생성, 키페어에 의해 public/private key가 생성
     *
     * @param keyLength RSA 암호화 형태, RSA1024, RSA2048, RSA4096
     * @return 성공의 경우 0 실패시 에러코드
     */
    public int makeKeyPair(String keyLength) {
        // Only "RSA1024", "RSA2048" and "RSA4096" are accepted; RSA2048, for example, leads to
        // initialize(2048).
        reset();

        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // A null or unknown length returns -10010 without touching the existing keys or
            // mLastErrorCode.
            if (keyLength == null)
                return -10010;
            else if (keyLength.equals(RSA1024))
                keyGen.initialize(1024);
            else if (keyLength.equals(RSA2048))
                keyGen.initialize(2048);
            else if (keyLength.equals(RSA4096))
                keyGen.initialize(4096);

            else
                return -10010;

            KeyPair keyPair = keyGen.generateKeyPair();

            publicKey = keyPair.getPublic();
            privateKey = keyPair.getPrivate();
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        }
        // Reached only through the catch above, so the value returned is -10001.
        return mLastErrorCode;
    }

    /**
     * RSA key Pair생성후 KeyStore에 저장
     *
     * @param keyLength RSA 암호화 형태, RSA1024, RSA2048, RSA4096
     * @return 성공의 경우 true 실패시 false
     */
    private boolean generateKeyStoreKeyPair(String keyLength) {
        // Clears any entry under KEY_ALIAS first, so the alias ends up holding only the pair
        // generated below.
        deleteKeyPairOnKeyStore();

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance has to be loaded with null before its entries can be
            // read or changed.
            ks.load(null);

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate for the pair is valid from now until ten years later.
            end.add(Calendar.YEAR, 10);

            // The key size comes from dropping the first three characters of keyLength, so
            // "RSA4096" becomes "4096" and then 4096. A null or differently shaped string throws,
            // and the catch below turns that into false.
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setKeySize(Integer.parseInt(keyLength.substring(3)))
                    .build();

            // Using the AndroidKeyStore provider makes the generated pair persist under the spec's
            // alias instead of existing only in memory.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(spec);
            KeyPair kp = kpg.generateKeyPair();

            publicKey = kp.getPublic();
            privateKey = kp.getPrivate();
            return true;
        } catch (Exception e) {
            // The earlier entry is already deleted at this point, and the fields keep whatever
            // keys they held before.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 기존에 KeyStore에 저장된 KeyPair를 삭제
     */
    public void deleteKeyPairOnKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // Repeats deletion until the alias no longer exists. Any exception is printed and
            // swallowed.
            while( ks.containsAlias(KEY_ALIAS) ) {
                ks.deleteEntry(KEY_ALIAS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 현재 KeyPair의 PublicKey를 Binary형태로 얻어오기 위함
     *
     * @return byte[] 형태의 Public Key
     */
    public byte[] getBinPublicKey() {
        // Returns SEQUENCE { INTEGER modulus, INTEGER exponent } built by encodeRsaPublicKey, or
        // null when no pair exists.
        reset();

        return encodeRsaPublicKey(publicKey);
    }

    /**
     * 현재 KeyPair의 Public Key의 ASN.1 표준 형태의 데이터를 얻어오기 위함
     *
     * @return ASN.1 구조의 byte[] 형태의 Public Key Info
     */
    public byte[] getBinPublicKeyInfo() {
        // Unlike getBinPublicKey this makes no reset call. It returns the key's standard X.509
        // encoding, which X509EncodedKeySpec accepts again.
        if (publicKey == null)
            return null;
        else
            return publicKey.getEncoded();
    }

    /**
     * Binary형태의 Public Key를 DER 인코딩 된 PublicKeyInfo 형태로 변환
     *
     * @param publicKey Binary형태의 입력된 Public Key 데이터
     * @return ASN.1 구조의 형태의 Public Key Info
     */
    public byte[] PublicKey2PublicKeyInfo(byte[] publicKey) {
        // The reverse of encodeRsaPublicKey's output: the bare key bytes are wrapped in a DER BIT
        // STRING and placed after the fixed algOID bytes in an outer SEQUENCE. The input is not
        // checked to be a valid key.
        reset();

        byte[] pubKeyInfo = null;
        byte[] algOID = { 0x30, 0x0D,
                0x06, 0x09,
                (byte)0x2A, (byte)0x86, (byte)0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01, 0x01, 0x01,
                0x05, 0x00 };

        byte[] bit_pubkey = SKDERBitString.encode(publicKey);

        Vector<byte[]> items = new Vector<byte[]>();
        items.add(algOID);
        items.add(bit_pubkey);

        pubKeyInfo = SKDERSequence.encode(items);
        return pubKeyInfo;
    }

    /**
     * ASN.1 구조의 형태의 PublicKeyInfo를 Plain한 형태의 Public Key로 변환
     *
     * @param publicKeyInfo ASN.1 구조의 형태의 Public Key Info
     * @return Binary형태의 Public Key
     */
    public byte[] PublicKeyInfo2PublicKey(byte[] publicKeyInfo) {
        // Parses the SubjectPublicKeyInfo and re-encodes it as the bare modulus and exponent
        // sequence. A round trip through PublicKey2PublicKeyInfo gives back the same form.
        X509EncodedKeySpec ks = new X509EncodedKeySpec(publicKeyInfo);
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
            PublicKey pubKey = kf.generatePublic(ks);
            return encodeRsaPublicKey(pubKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return null;
    }

    private byte[] encodeRsaPublicKey(PublicKey pubKey) {
        if (pubKey == null)
            return null;

        // The cast requires an RSA key. toByteArray gives minimal two's-complement bytes, so a
        // 2048-bit modulus with its top bit set yields 257 bytes with a leading zero, keeping the
        // DER INTEGER positive; an exponent of 65537 gives the three bytes 01 00 01.
        BigInteger n = ((RSAPublicKey) pubKey).getModulus();
        BigInteger e = ((RSAPublicKey) pubKey).getPublicExponent();

        Vector<byte[]> vecRSAPublicKeyInfo = new Vector<byte[]>();
        vecRSAPublicKeyInfo.add(SKDERInteger.encode(n.toByteArray()));
        vecRSAPublicKeyInfo.add(SKDERInteger.encode(e.toByteArray()));

        return SKDERSequence.encode(vecRSAPublicKeyInfo);
    }

    /**
     * RSA 개인 키를 이용하여 전자 서명을 수행
     *
     * @param data 전자 서명을 수행할 데이터
     * @return 전자서명값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] sign(byte[] data) {
        // Signs with the in-memory privateKey using SHA-256 with RSA.
        reset();

        return sign("SHA256WithRSA", data);
    }

    /**
     * KeyStore에 저장된 RSA Private 키를 이용하여 전자 서명을 수행
     *
     * @param data 전자 서명을 수행할 데이터
     * @return 전자서명값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] sign(Context context, byte[] data) {
        reset();

        // Replaces both instance keys with the keystore pair before signing. A missing alias or a
        // load failure returns null, and the -1 or -3 code is not passed on.
        this.context = context;
        if( loadKeyStoreKeyPair() != 0 )
            return null;
        else
            return sign("SHA256WithRSA", data);
    }

    /**
     * KeyStore에 저장된 KeyPair를 조사하여 현재 KeyPair로 불러옴
     *
     * @return int 형태의 결과값, 성공시 0 실패시 에러코드
     */
    private int loadKeyStoreKeyPair() {
        // Returns -1 when no entry exists under KEY_ALIAS and -3 on any exception. The public key
        // is taken from the certificate stored alongside the private key.
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if( !ks.containsAlias(KEY_ALIAS))
                return -1;

            privateKey = (PrivateKey) ks.getKey(KEY_ALIAS, null);
            publicKey = ks.getCertificate(KEY_ALIAS).getPublicKey();
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
        return 0;
    }

    /**
     * RSA 개인 키를 이용하여 전자 서명을 수행
     *
     * @param algorithm 전자 서명을 수행할 알고리즘을 적용
     * NONEwithRSA, SHA256withRSA, SHA512withRSA, RSASSA-PSS, ...
     * @param data 전자 서명을 수행할 데이터
     * @return 연산 결과값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] sign(String algorithm, byte[] data) {
        reset();
        // The algorithm name is kept in the field and then resolved through Signature.getInstance.
        // Any failure maps to the matching -1000x code and a null result.
        signAlgorithm = algorithm;

        try {
            Signature rsa = Signature.getInstance(signAlgorithm);
            rsa.initSign(privateKey);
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
        }
        return null;
    }

    /**
     * RSA 키페어의 공개키로 전자서명을 검증 수행
     *
     * @param data 전자 서명을 검증을 수행할 데이터
     * @param signature 전자 서명을 검증을 수행할 전자서명 값
     * @return 성공의 경우 0, 검증 실패시 -1, 그 외 에러가 발생시 에러 코드가 리턴
     */
    public int verify(byte[] data, byte[] signature) {
        // Uses SHA-256 with RSA against the instance publicKey.
        return verify("SHA256withRSA", data, signature);
    }

    /**
     * RSA 키페어의 공개키로 전자서명을 검증 수행
     *
     * @param algorithm 전자서명값을 생성하기 위한 전자서명 알고리즘 명시
     * NONEwithRSA, SHA256withRSA, SHA512withRSA, RSASSA-PSS, ...
     * @param data 전자 서명을 검증을 수행할 데이터
     * @param signature 전자 서명을 검증을 수행할 전자서명 값
     * @return 성공의 경우 0, 검증 실패시 -1, 그 외 에러가 발생시 에러 코드가 리턴
     */
    public int verify(String algorithm, byte[] data, byte[] signature) {
        reset();
        signAlgorithm = algorithm;

        try {
            Signature rsa = Signature.getInstance(signAlgorithm);
            rsa.initVerify(publicKey);
            rsa.update(data);
            // A mismatch returns -1, which is kept apart from the -1000x codes returned from the
            // catch blocks.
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
        }
        return mLastErrorCode;
    }

    /**
     * 인증서 공개키로 전자서명을 검증 수행
     *
     * @param data 전자 서명을 검증을 수행할 데이터
     * @param signature 전자 서명을 검증을 수행할 전자서명 값
     * @param certificate 인증서 데이터
     * @return 성공의 경우 0, 검증 실패시 -1, 그 외 에러가 발생시 에러 코드가 리턴
     */
    public int verifyWithCertificate(byte[] data, byte[] signature, byte[] certificate) {
        // Checks the signature with the public key from the certificate, through
        // verifyWithPublicKeyInfo and therefore always with SHA256withRSA.
        SKSystemCertInfo info = new SKSystemCertInfo(certificate);

        return verifyWithPublicKeyInfo(data, signature, info.getPublicKeyInfo());
    }

    /**
     * Binary형태의 Public 키로 전자서명을 검증 수행
     *
     * @param data 전자 서명을 검증을 수행할 데이터
     * @param signature 전자 서명을 검증을 수행할 전자서명 값
     * @param publicKey Binary형태의 Public 키 데이터
     * @return 성공의 경우 0, 검증 실패시 -1, 그 외 에러가 발생시 에러 코드가 리턴
     */
    public int verifyWithPublicKey(byte[] data, byte[] signature, byte[] publicKey) {
        // The bare key is first converted to SubjectPublicKeyInfo so the shared path can parse it.
        byte[] publicKeyInfo = PublicKey2PublicKeyInfo(publicKey);
        return verifyWithPublicKeyInfo(data, signature, publicKeyInfo);
    }

    /**
     * ASN.1 구조의 형태의 PublicKeyInfo로 전자서명을 검증 수행
     *
     * @param data 전자 서명을 검증을 수행할 데이터
     * @param signature 전자 서명을 검증을 수행할 전자서명 값
     * @param publicKeyInfo ASN.1 구조의 형태의 Public Key Info 데이터
     * @return 성공의 경우 0, 검증 실패시 -1, 그 외 에러가 발생시 에러 코드가 리턴
     */
    public int verifyWithPublicKeyInfo(byte[] data, byte[] signature, byte[] publicKeyInfo) {
        // Null and unparsable key info both give -10002. This path always uses SHA256withRSA,
        // leaves the instance keys alone and sets no last-error fields.
        if (publicKeyInfo == null) return -10002;
        try {
            X509EncodedKeySpec ks = new X509EncodedKeySpec(publicKeyInfo);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pbKey = kf.generatePublic(ks);

            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initVerify(pbKey);
            rsa.update(data);
            if (!rsa.verify(signature))
                return -1;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return -10002;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return -10001;
        } catch (SignatureException e) {
            e.printStackTrace();
            return -10004;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return -10003;
        }

        return 0;
    }

    /**
     * 인증서 공개키로 암호화
     *
     * @param data 암호화 처리할 데이터를 입력
     * @param certificate 암호화 처리할 데이터를 암호화시 사용할 Public 키를 담고 있는 인증서 데이터
     * @return 연산 결과값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] encryptWithCertificate(byte[] data, byte[] certificate) {
        SKSystemCertInfo info = new SKSystemCertInfo(certificate);
        return encryptWithPublicKeyInfo(data, info.getPublicKeyInfo());
    }

    /**
     * Binary Public Key로 암호화
     *
     * @param data 암호화 처리할 데이터를 입력
     * @param publicKey 암호화 처리할 데이터를 암호화시 사용할 Binary 형태의 Public 키
     * @return 연산 결과값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] encryptWithPublicKey(byte[] data, byte[] publicKey) {
        byte[] publicKeyInfo = PublicKey2PublicKeyInfo(publicKey);

        return encryptWithPublicKeyInfo(data, publicKeyInfo);
    }

    /**
     * ASN.1 형태의 Public Key Info로 암호화
     *
     * @param data 암호화 처리할 데이터를 입력
     * @param publicKeyInfo 암호화 처리할 데이터를 암호화시 사용할 ASN.1 형태의 Public Key Info
     * @return 연산 결과값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] encryptWithPublicKeyInfo(byte[] data, byte[] publicKeyInfo) {
        // The transformation follows mode and padding. With PKCS1Padding a 2048-bit key accepts at
        // most 256 - 11 = 245 bytes of data; longer input ends in one of the catch blocks and a
        // null result.
        reset();

        try {
            X509EncodedKeySpec ks = new X509EncodedKeySpec(publicKeyInfo);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pbKey = kf.generatePublic(ks);

            Cipher cipher = Cipher.getInstance("RSA/" + mode + "/" + padding);
            cipher.init(Cipher.ENCRYPT_MODE, pbKey);

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            mLastErrorCode = -10002;
            mLastErrorString = "ERROR_InvalidKeySpecException";
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            mLastErrorCode = -10005;
            mLastErrorString = "ERROR_NoSuchPaddingException";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            mLastErrorCode = -10006;
            mLastErrorString = "ERROR_BadPaddingException";
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            mLastErrorCode = -10007;
            mLastErrorString = "ERROR_IllegalBlockSizeException";
        }
        return null;
    }

    /**
     * 생성된 KeyPair 중 Public Key로 암호화
     *
     * @param data 암호화를 수행할 데이터를 명시
     * @return 연산 결과값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] encrypt(byte[] data) {
        reset();

        // Its own code -11101 tells a missing key apart from the cipher failures inside doCipher.
        if (publicKey == null) {
            mLastErrorCode = -11101;
            mLastErrorString = "ERROR_NoPublicKey";
            return null;
        }
        return doCipher(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * 생성된 KeyPair 중 Private Key로 복호화
     *
     * @param data 복호화를 수행할 데이터를 명시
     * @return 연산 결과값이 리턴. 에러가 발생시 null이 리턴
     */
    public byte[] decrypt(byte[] data) {
        reset();

        // Its own code -11102 signals that no private key is present.
        if (privateKey == null) {
            mLastErrorCode = -11102;
            mLastErrorString = "ERROR_NoPrivateKey";
            return null;
        }

        return doCipher(Cipher.DECRYPT_MODE, data);
    }

    /**
     * The parameter mode only chooses encrypt or decrypt, while this.mode is the block mode in the
     * transformation string. Encryption uses publicKey and decryption uses privateKey.
     */
    private byte[] doCipher(int mode, byte[] data) {
        reset();

        try {
            Cipher cipher = Cipher.getInstance("RSA/" + this.mode + "/" + padding);

            switch( mode ) {
                case Cipher.ENCRYPT_MODE:
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    break;

                case Cipher.DECRYPT_MODE:
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    break;

                default:
                    mLastErrorCode = -10008;
                    mLastErrorString = "ERROR_InvalidMode";
                    break;
            }
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            mLastErrorCode = -10005;
            mLastErrorString = "ERROR_NoSuchPaddingException";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            mLastErrorCode = -10006;
            mLastErrorString = "ERROR_BadPaddingException";
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            mLastErrorCode = -10007;
            mLastErrorString = "ERROR_IllegalBlockSizeException";
        }
        // Reached only from a catch block, after mLastErrorCode has been set.
        return null;
    }
}
