/*
 * Front end over the RSA, EC, hash, random and AES helpers, set up with a key algorithm, a hash
 * algorithm and an encoding format at construction. generateKey or importKey places a key pair in
 * rsa or ecc, and sign, exportPublicKey, secret and the ECDH cipher calls then use that pair.
 * loadKey stores a peer public key, which verify prefers over the object's own pair. The format
 * decides whether keys and RSA signatures travel as DER structures or as raw bytes. Symmetric work
 * always uses AES/CBC/PKCS5Padding through a fresh SKSystemCipher per call.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.util.Arrays;

public class SKSystemCrypto {

    public enum FormatType {
        DER,
        RAW,
    }

    public enum KeyAlgorithm {
        RSA,
        ECr1,
        ECk1,
    }
    public enum HashAlgorithm {
        SHA256,
    }

    private KeyAlgorithm keyAlgorithm = null;
    private FormatType formatType = null;
    private HashAlgorithm hashAlgorithm = null;

    private byte[] loadedKey = null;

    private SKSystemRSA rsa = null;
    private SKSystemECC ecc = null;

    private int reservedCounter = 0;
    private byte[] reservedBytes = null;

    /**
     * Defaults are RSA keys, SHA-256 hashing and DER encoding.
     */
    public SKSystemCrypto() {
        keyAlgorithm = KeyAlgorithm.RSA;
        hashAlgorithm = HashAlgorithm.SHA256;
        formatType = FormatType.DER;
    }

    public SKSystemCrypto(KeyAlgorithm ka, HashAlgorithm ha, FormatType ft) {
        keyAlgorithm = ka;
        hashAlgorithm = ha;
        formatType = ft;
    }

    /*
    인자값을 기반으로 새로운 키를 생성하고 SKSystemCrypto 객채의 내부에 세션을 만듭니다.
     */
    public boolean generateKey(int length) {
        // The length must suit the chosen algorithm: RSA accepts 1024, 2048 or 4096, and ECr1
        // accepts 256, 384 or 521. So generateKey(256) on an RSA object returns false. ECk1 and
        // any other length also return false. A successful call replaces any earlier pair of that
        // kind.
        if(keyAlgorithm.compareTo(KeyAlgorithm.RSA) == 0) {
            switch(length) {
                case 1024:
                    rsa = new SKSystemRSA(SKSystemRSA.RSA1024);
                    break;
                case 2048:
                    rsa = new SKSystemRSA(SKSystemRSA.RSA2048);
                    break;
                case 4096:
                    rsa = new SKSystemRSA(SKSystemRSA.RSA4096);
                    break;
                default:
                    return false;
            }
        } else if(keyAlgorithm.compareTo(KeyAlgorithm.ECr1) == 0) {
            switch(length) {
                case 256:
                    ecc = new SKSystemECC(SKSystemECC.CURVE_SECP256R1);
                    break;
                case 384:
                    ecc = new SKSystemECC(SKSystemECC.CURVE_SECP384R1);
                    break;
                case 521:
                    ecc = new SKSystemECC(SKSystemECC.CURVE_SECP521R1);
                    break;
                default:
                    return false;
            }
        } else {
            return false;
        }
        return true;
    }
    /*
    개인키 내보내기는 지원하지 않으며 항상 null을 반환합니다.
     */
    public byte[] exportPrivateKey(String keyPassword) {
        return null;
    }
    /*
    SKSystemCrypto 객체 내 키페어 공개키를 DER 혹은 RAW 포맷으로 가져옵니다.
     */
    public byte[] exportPublicKey() {
        // RSA output ignores formatType; only the EC branch chooses, giving SPKI for DER and a
        // bare public key otherwise. generateKey or importKey must have run for the matching
        // algorithm first.
        if(keyAlgorithm.compareTo(KeyAlgorithm.RSA) == 0) {
            return rsa.getBinPublicKey();
        } else if(keyAlgorithm.compareTo(KeyAlgorithm.ECr1) == 0) {
            if (formatType.compareTo(FormatType.DER) == 0)
                return ecc.getPublicKeyInfo();
            else
                return ecc.getPublicKey();
        } else {
            return null;
        }
    }

    /*
    인자값
        importedKey : PKCS#5 포맷의 암호화 된 SKSystemCrypto 객체의 개인키
        keyPassword : 개인키를 복호화 하기 위한 키 패스워드

    리턴값
        항상 true -> SKSystem객체 내에 ECC 객체에 개인키/공개키 활성화
     */
    public boolean importKey(byte[] importedKey, byte[] keyPassword) {
        SKPKCS5 pkcs5 = new SKPKCS5();
        pkcs5.parse(importedKey);
        // The PKCS#5 blob is parsed first, then decrypted with the password to give the private
        // key bytes.
        byte[] priKey = pkcs5.decrypt(keyPassword);

        // The key always goes into ecc, whatever keyAlgorithm says, and a missing ecc is created
        // on secp256r1.
        if(ecc == null) ecc = new SKSystemECC(SKSystemECC.CURVE_SECP256R1);
        ecc.importKeyPair(priKey);
        // The plaintext private key bytes are zeroed as soon as the import is done.
        Arrays.fill(priKey, (byte)0);
        return true;
    }

    /*
    인자값
        loadPubKeyInfo : Subject Public Key Info 키를 로드한다.
    */
    public boolean loadKey(byte[] loadPubKeyInfo) {
        // Copies the bytes, so later changes to the caller's array do not affect verification; a
        // second call replaces the first key.
        this.loadedKey = new byte[loadPubKeyInfo.length];
        System.arraycopy(loadPubKeyInfo, 0, this.loadedKey, 0, loadPubKeyInfo.length);
        return true;
    }

    /*
    인자값
        data : 해시값을 만들고자하는 데이터

    리턴값
        해시 데이터 (바이트 배열)

    추가설명
        SKSystemCrypto 객체 init시 선언된 해시 알고리즘(hashAlgorithm)을 이용해서 해시값을 만들어냅니다.
     */
    public byte[] hash(byte[] data) {
        if(hashAlgorithm.compareTo(HashAlgorithm.SHA256) == 0) {
            return new SKSystemHash(SKSystemHash.ALGORITHM_SHA256).doHash(data);
        } else {
            return null;
        }
    }

    /*
    인자값
        hash : 서명을 만들고자하는 해시 데이터

    리턴값
        서명 결과 (바이트 배열)

    추가설명
        SKSystemCrypto 객체 init시 선언된 키 알고리즘(keyAlgorithm)에 따라 서명합니다.
     */
    public byte[] sign(byte[] hash) {
        // The argument goes to the key object unchanged, so the caller hashes first, for example
        // with hash. For RSA in DER format the signature is wrapped in one OCTET STRING TLV, while
        // RAW returns it bare. With no key pair for the configured algorithm, the result is null.
        if(keyAlgorithm.compareTo(KeyAlgorithm.ECr1) == 0 && this.ecc != null) {
            return ecc.sign(hash);
        } else if(keyAlgorithm.compareTo(KeyAlgorithm.RSA) == 0 && this.rsa != null) {
            if (formatType.compareTo(FormatType.RAW) == 0)
                return rsa.sign(hash);
            else
                return SKDERBase.encodeTLV(SKDERBase.TAG_OCTET_STRING, rsa.sign(hash));
        } else {
            return null;
        }
    }

    /*
    인자값
        data : 서명 검증하고자 하는 데이터
        sign : 서명 결과 값

    리턴값
        true : 검증 성공
        false : 검증 실패

    추가설명
        SKSystemCrypto 객체 init시 선언된 키 알고리즘(keyAlgorithm)에 따라
        sign 값을 이용하여 data에 대한 서명 검증을 수행합니다.
     */
    public boolean verify(byte[] data, byte[] sign) {

        if(keyAlgorithm.compareTo(KeyAlgorithm.ECr1) == 0) {
            if (loadedKey != null) {
                // A loaded key needs no key pair of this object's own; a raw point is read on
                // secp256r1, as importKey assumes.
                SKSystemECC verifier = (ecc != null) ? ecc : new SKSystemECC(SKSystemECC.CURVE_SECP256R1);
                if (formatType.compareTo(FormatType.RAW) == 0) {
                    if(verifier.verifyWithPublicKey(data, sign, loadedKey) == 0) return true;
                } else if (formatType.compareTo(FormatType.DER) == 0) {
                    if(verifier.verifyWithPublicKeyInfo(data, sign, loadedKey) == 0) return true;
                }
                return false;

            } else if (ecc != null) {
                // Reached only when no key is loaded, so verification then uses ecc's own key
                // pair.
                if(ecc.verify(data, sign) == 0) return true;
            }
        } else if(keyAlgorithm.compareTo(KeyAlgorithm.RSA) == 0) {
            // Example: a 32-byte SHA-256 digest becomes a 34-byte DER TLV (tag, one length byte,
            // digest). Input that starts with the tag and whose encoded total length equals its
            // size is used as is.
            byte[] hash = null;
            // 하나의 OCTET STRING TLV가 아니면 TLV로 감싼다
            if(data[0] != SKDERBase.TAG_OCTET_STRING || SKDERBase.getTotalLength(data) != data.length) {
                hash = SKDERBase.encodeTLV(SKDERBase.TAG_OCTET_STRING, data);
            } else hash = data;

            if (loadedKey != null) {
                // A loaded key needs no key pair of this object's own, so a bare SKSystemRSA is
                // created just to verify. loadedKey wins over rsa's own key whenever both exist.
                SKSystemRSA verifier = (rsa != null) ? rsa : new SKSystemRSA();
                if (formatType.compareTo(FormatType.RAW) == 0) {
                    if(verifier.verifyWithPublicKey(hash, sign, loadedKey) == 0) return true;

                } else if (formatType.compareTo(FormatType.DER) == 0) {
                    if(verifier.verifyWithPublicKeyInfo(hash, sign, loadedKey) == 0) return true;
                }
                return false;

            } else if(rsa != null) {
                if(rsa.verify(hash, sign) == 0) return true;
            }
        }
        // ECk1, and ECr1 or RSA with no key available, end here as a failure.
        return false;
    }

    /*
    인자값
        bitSize : 생성할 바이트 배열의 크기

    리턴값
        난수 (바이트 배열)

    추가설명
        입력한 바이트 배열의 크기만큼 난수를 만들어 냅니다.
     */
    public byte[] random(int bitSize) {
        // The argument goes straight to nextBytes as its size, and each call creates a new
        // SKSystemRandom.
        return new SKSystemRandom().nextBytes(bitSize);
    }

    /*
    인자값
        data : 암호화할 데이터
        key : 암호화할 대칭키
        iv : IV 벡터

    리턴값
        암호화 된 데이터

    추가설명
        SKSystemCrypto 객체에서는 대칭키 알고리즘으로 AES/CBC/PKCS5 패딩을 사용합니다.
     */
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        SKSystemCipher cipher = new SKSystemCipher("AES/CBC/PKCS5Padding");
        // Key and iv are both set before encrypt, so SKSystemCipher uses them instead of
        // generating random ones. A cipher failure, such as a key that is not 16, 24 or 32 bytes,
        // gives null.
        cipher.setIV(iv);
        cipher.setKey(key);
        return cipher.encrypt(data);
    }
    /*
    인자값
        data : 복호화할 데이터
        key : 복호화할 대칭키
        iv : IV 벡터

    리턴값
        복호화 된 데이터

    추가설명
        SKSystemCrypto 객체에서는 대칭키 알고리즘으로 AES/CBC/PKCS5 패딩을 사용합니다.
     */
    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        SKSystemCipher cipher = new SKSystemCipher("AES/CBC/PKCS5Padding");
        // Decryption generates nothing, so the key and iv used for encryption must be given again;
        // a wrong key typically surfaces as a padding failure and a null result.
        cipher.setIV(iv);
        cipher.setKey(key);
        return cipher.decrypt(data);
    }
    /*
    인자값
        data : 암호화할 데이터

    리턴값
        암호화 된 데이터 (바이트 배열)

    추가설명
        SKSystemCrypto 객체에 생성되어있는 ecc 객체를 대상으로 ECDH 키를 이용하여 암호화를 진행합니다.
        ECDH 키 길이는 ECC 알고리즘 타입에 의해 결정됩니다.
     */
    public byte[] encryptWithECDH(byte[] data) {
        if (ecc == null) return null;
        // The shared value comes from ecc.getECDH. secret is the method here that computes it, so
        // secret must run before this call.
        byte[] ecdh = ecc.getECDH();
        if(ecdh == null || ecdh.length < 32) return null;

        SKSystemCipher cipher = new SKSystemCipher("AES/CBC/PKCS5Padding");
        // The first 16 bytes become an AES-128 key and the next 16 the IV. A 32-byte value is used
        // in full; in longer values, bytes from 32 on are ignored.
        cipher.setKey(Arrays.copyOfRange(ecdh, 0, 16));
        cipher.setIV(Arrays.copyOfRange(ecdh, 16, 32));
        return cipher.encrypt(data);
    }
    /*
    인자값
        data : 복호화할 데이터

    리턴값
        복호화 된 데이터 (바이트 배열)

    추가설명
        SKSystemCrypto 객채에 생성되어있는 ecc 객체를 대상으로 ECDH 키를 이용하여 복호화를 진행합니다.
        ECDH 키 길이는 ECC 알고리즘 타입에 의해 결정됩니다.
     */
    public byte[] decryptWithECDH(byte[] data) {
        if (ecc == null) return null;
        byte[] ecdh = ecc.getECDH();
        if(ecdh == null || ecdh.length < 32) return null;

        SKSystemCipher cipher = new SKSystemCipher("AES/CBC/PKCS5Padding");
        // Uses the same split as encryptWithECDH, so two sides holding the same shared value
        // derive the same key and IV.
        cipher.setKey(Arrays.copyOfRange(ecdh, 0, 16));
        cipher.setIV(Arrays.copyOfRange(ecdh, 16, 32));
        return cipher.decrypt(data);
    }

    /*
    인자값
        pubKeyInfo : 키 합의(Secret)를 위한 공개키

    리턴값
        합의된 ECDH 키 (바이트 배열)

    추가설명
        SKSystemCrypto 객체에 생성되어 있는 ecc 객체를 대상으로 인자값으로 들어온 공개키를 이용하여
        ECDH 키를 만들고 이 키를 리턴합니다. ( formatType이 DER이면 pubKeyInfo 는 Subject Public Key Info 포맷,
        그 외에는 RAW 포맷의 공개키를 의미합니다)
     */
    public byte[] secret(byte[] pubKeyInfo) {
        if(keyAlgorithm.compareTo(KeyAlgorithm.ECr1) == 0) {
            // Needs an ECr1 pair in ecc. DER input is read as SubjectPublicKeyInfo and RAW input
            // as a bare public key. The computed value stays in ecc for the ECDH cipher calls.
            if(formatType.compareTo(FormatType.DER) == 0)
                ecc.makeECDHWithPublicKeyInfo(pubKeyInfo);
            else
                ecc.makeECDHWithPublicKey(pubKeyInfo);
            return ecc.getECDH();
        } else {
            return null;
        }
    }

    /*
    리턴값
        SPKI(Subject Public Key Info) 방식으로 공개키를 내보냄

    추가설명
        SKSystemCrypto 객체에 생성되어 있는 rsa 또는 ecc 객체 중 사용가능한 객체의 공개키를 내보냅니다.
        이 때 키는 DER 포맷입니다.
     */
    public byte[] getPublicKeyInfo() {
        // rsa is checked before ecc regardless of keyAlgorithm, and the output is always SPKI DER,
        // unlike exportPublicKey, which follows formatType.
        if(rsa != null) {
            return rsa.getBinPublicKeyInfo();
        } else if (ecc != null) {
            return ecc.getPublicKeyInfo();
        } else {
            return null;
        }
    }
}
