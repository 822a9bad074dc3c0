/*
 * Wraps one javax.crypto Cipher built from an "algorithm/mode/padding" string and keeps its key
 * and IV between calls. setKey and setIV turn raw bytes into the specs that process hands to
 * Cipher.init. When none was set, encrypt generates a random key, and for any mode except ECB a
 * random IV as well. decrypt generates nothing, so both must be set before it. Failures are caught
 * and reported as a null result plus the inherited error code and string.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SKSystemCipher extends SKDefine {

    private Cipher cipher = null;

    private byte[] key = null;
    private byte[] iv = null;

    private int blockSize = 0;

    private String algorithm = null;
    private String mode = null;
    private String padding = null;

    SecretKeySpec keySpec = null;
    IvParameterSpec ivSpec = null;

    /*
    인자값 : cipherType
        "AES/CBC/PKCS5Padding"
        (AES, CBC, PKCS5Padding)
     */
    public SKSystemCipher(String cipherType) {
        reset();
        try {
            // getInstance runs before the split, so an unsupported type lands in a catch with
            // cipher still null. For "AES/CBC/PKCS5Padding" the block size is 16.
            cipher = Cipher.getInstance(cipherType);
            String[] words = cipherType.split("/");
            algorithm = words[0];
            mode = words[1];
            padding = words[2];
            blockSize = cipher.getBlockSize();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            mLastErrorCode = -10001;
            mLastErrorString = "ERROR_NoSuchAlgorithmException";
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            mLastErrorCode = -10005;
            mLastErrorString = "ERROR_NoSuchPaddingException";
        }
    }

    /*
    대칭키를 SKSystemCipher 객체 세션에 로드한다.
     */
    public int setKey(byte[] key) {
        // The array is kept by reference, so a later clear zeroes the caller's own array.
        this.key = key;
        keySpec = new SecretKeySpec(this.key, algorithm);
        return 0;
    }

    /*
    IV 값을 SKSystemCipher 객체 세션에 로드한다.
     */
    public int setIV(byte[] iv) {
        this.iv = iv;
        ivSpec = new IvParameterSpec(this.iv);
        return 0;
    }

    /*
    SKSystemCipher 객체 세션에 로드된 대칭키 정보를 이용하여 암호화 진행한다.
     */
    public byte[] encrypt(byte[] data) {
        reset();
        SKSystemRandom rand = new SKSystemRandom();
        if (key == null) {
            // The generated key is blockSize bytes long, so AES gets a 16-byte key. It stays in
            // the key field and is reused by every later call on this object.
            key = rand.nextBytes(blockSize);
            setKey(key);
        }
        // ECB takes no IV, so none is generated for it; init then gets whatever ivSpec holds,
        // which is null if setIV was never called.
        if (!mode.equalsIgnoreCase("ECB")) {
            if (iv == null) {
                iv = rand.nextBytes(blockSize);
                setIV(iv);
            }
        }
        return process(Cipher.ENCRYPT_MODE, data);
    }
    /*
    SKSystemCipher 객체 세션에 로드된 대칭키 정보를 이용하여 복호화 진행한다.
     */
    public byte[] decrypt(byte[] data) {
        reset();
        return process(Cipher.DECRYPT_MODE, data);
    }
    /*
    SKSystemCipher 객체 세션에 로드된 대칭키 정보를 이용하여 암호화/복호화 진행한다. (내부함수)
     */
    public byte[] process(int opmode, byte[] data) {
        reset();

        try {
            // init runs on every call, so one object can switch between encrypting and decrypting.
            // Each failure path records its own code and falls through to return null.
            cipher.init(opmode, keySpec, ivSpec);
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            mLastErrorCode = -10003;
            mLastErrorString = "ERROR_InvalidKeyException";
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            mLastErrorCode = -10009;
            mLastErrorString = "ERROR_InvalidAlgorithmParameterException";
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            mLastErrorCode = -10007;
            mLastErrorString = "ERROR_IllegalBlockSizeException";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            mLastErrorCode = -10006;
            mLastErrorString = "ERROR_BadPaddingException";
        }
        return null;
    }

    /*
    SKSystemCipher 객체에서 설정한 알고리즘의 블럭크기를 반환합니다.
     */
    public int getBlockSize() {
        return blockSize;
    }

    /*
    SKSystemCipher 객채에서 사용한 Key, IV 메모리를 클리어합니다.
     */
    public void clear() {
        // Zeroes the stored arrays in place, which also wipes the arrays passed to setKey and
        // setIV, since they are the same objects.
        int i;
        if (iv != null)
            for(i=0; i<iv.length; i++) iv[i] = 0;
        if (key != null)
            for(i=0; i<key.length; i++) key[i] = 0;
        keySpec = null;
    }
}
