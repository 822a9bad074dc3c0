/*
 * Keeps one SKECDHWithKeyStore behind a process-wide instance so callers can set up and use
 * end-to-end message encryption. prepareCipherEnv must run first: it creates the store that the
 * other methods delegate to. Most methods called before it set ERR_ENV_NOT_PREPARED or
 * ERR_NO_ECDH_INSTANCE and return an error code or null. makeCipherEnv or restoreCipherEnv then
 * decides whether the environment is active. Whenever the store reports a failure, its error code
 * and message are copied into the inherited last-error fields.
 */
package com.dalronia.openpass.sksystemcrypto;

import android.content.Context;

public class SKAppE2E  extends SKDefine {

    private static SKAppE2E sInstance = null;
    private SKECDHWithKeyStore ecdhStore = null;
    private boolean cipherEnvActive = false;

    /**
     * Created lazily on the first call and reused afterwards, so the store and the active flag
     * persist across callers.
     */
    public static SKAppE2E getInstance() {
        if (sInstance == null) {
            sInstance = new SKAppE2E();
        }

        return sInstance;
    }

    /**
     * Each call replaces any earlier store, so an environment made before is no longer used;
     * isCipherEnvActive then rechecks haveKEYIV on the new store.
     */
    public int prepareCipherEnv(Context context, String curve, String alias, boolean createIfMissing) {
        ecdhStore = new SKECDHWithKeyStore(context, curve);
        return ecdhStore.prepareCipherEnv(alias, createIfMissing);
    }

    public int makeCipherEnv(String serverPublicKeyInfo, String sessionSalt, String nonce) {
        if (ecdhStore == null) {
            mLastErrorCode = ERR_ENV_NOT_PREPARED;
            mLastErrorString = "ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다.";
            cipherEnvActive = false;
            return mLastErrorCode;
        }

        int rc = ecdhStore.makeCipherEnv(serverPublicKeyInfo, sessionSalt, nonce);
        // Only negative results are treated as failures for error copying. A positive rc copies
        // nothing, but it still leaves the environment inactive below, because only exactly
        // RESULT_SUCCESS activates it.
        if (RESULT_SUCCESS > rc) {
            mLastErrorCode = ecdhStore.getLastErrorCode();
            mLastErrorString = ecdhStore.getLastErrorString();
        }

        cipherEnvActive = (RESULT_SUCCESS == rc);
        return rc;
    }

    public int restoreCipherEnv(String alias) {
        if (ecdhStore == null) {
            mLastErrorCode = ERR_ENV_NOT_PREPARED;
            mLastErrorString = "prepareCipherEnv() 함수를 먼저 호출하십시오.";
            return mLastErrorCode;
        } else {
            cipherEnvActive = (RESULT_SUCCESS == ecdhStore.restoreCipherEnv(alias));
        }

        // Goes through isCipherEnvActive, so a restore also requires the store to report
        // haveKEYIV.
        if (!isCipherEnvActive()) {
            mLastErrorCode = ecdhStore.getLastErrorCode();
            // The message names the alias instead of using the store's own text, while the code
            // returned is still the store's.
            mLastErrorString = alias + "에 해당하는 통신암호화 키가 존재하지 않습니다.";
            return ecdhStore.getLastErrorCode();
        } else {
            return RESULT_SUCCESS;
        }
    }

    public boolean clearCipherEnv(Context context, String alias) {
        return SKECDHWithKeyStore.clearCipherEnv(context, alias);
    }

    public String getCurrentCipherEnvPackageName() {
        if (ecdhStore == null) {
            return null;
        } else {
            return ecdhStore.getPackageName();
        }
    }

    public boolean isCipherEnvActive() {
        // The flag is sticky at false: once cleared it stays false until a later makeCipherEnv or
        // restoreCipherEnv succeeds.
        cipherEnvActive=  cipherEnvActive && (ecdhStore != null) && (ecdhStore.haveKEYIV());
        return cipherEnvActive;
    }

    public String getB64MyPublicKeyInfo() {
        if (ecdhStore == null) {
            mLastErrorCode = ERR_ENV_NOT_PREPARED;
            mLastErrorString = "ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다.";
            return null;
        } else {
            return ecdhStore.getB64MyPublicKeyInfo();
        }
    }

    public String createB64Nonce() {
        if (ecdhStore == null) {
            // Without a prepared store, a throwaway store with a null context and the SECP256R1
            // curve is built only to generate the nonce.
            SKECDHWithKeyStore defaultStore = new SKECDHWithKeyStore(null, SKECDHWithKeyStore.CURVE_SECP256R1);
            return defaultStore.createB64Nonce();
        } else {
            return ecdhStore.createB64Nonce();
        }
    }

    public byte[] decrypt(byte[] ciphermsg) {
        if (ecdhStore == null) {
            mLastErrorCode = ERR_NO_ECDH_INSTANCE;
            mLastErrorString = "ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다.";
            return null;
        }

        byte[] clearmsg = ecdhStore.decrypt(ciphermsg);
        // A null result means failure; the store's error details are copied so that
        // getLastErrorCode reflects it.
        if (null == clearmsg) {
            mLastErrorCode = ecdhStore.getLastErrorCode();
            mLastErrorString = ecdhStore.getLastErrorString();
        }

        return clearmsg;
    }

    public byte[] encrypt(byte[] clearmsg) {
        if (ecdhStore == null) {
            mLastErrorCode = ERR_NO_ECDH_INSTANCE;
            mLastErrorString = "ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다.";
            return null;
        }

        byte[] ciphermsg = ecdhStore.encrypt(clearmsg);
        if (null == ciphermsg) {
            mLastErrorCode = ecdhStore.getLastErrorCode();
            mLastErrorString = ecdhStore.getLastErrorString();
        }

        return ciphermsg;
    }

    public String getB64HashOfECDH(String algorithm) {
        // Unlike the other delegates, this records no error state and expects prepareCipherEnv to
        // have run.
        return ecdhStore.getB64HashOfECDH(algorithm);
    }

}  //-- class SKAppE2E
