/*
 * Runs Bouncy Castle's SEED engine in CBC mode, block by block, to encrypt or decrypt data the
 * caller has already padded. Both directions go through process, which calls the inherited reset
 * first and, on failure, records an error code and name in the SKDefine fields.
 */
package com.dalronia.openpass.sksystemcrypto;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED-128 in CBC mode without padding: the caller (SKSecureChannel) pads the data itself.
 * Returns null when the data is not a whole number of blocks or the key or IV is unusable.
 */
public class SKSeed extends SKDefine {

    public byte[] CBCEncrypt(byte[] data, byte[] key, byte[] iv) {
        return process(true, data, key, iv);
    }

    public byte[] CBCDecrypt(byte[] data, byte[] key, byte[] iv) {
        return process(false, data, key, iv);
    }

    private byte[] process(boolean encrypt, byte[] data, byte[] key, byte[] iv) {
        reset();
        try {
            CBCModeCipher cipher = CBCBlockCipher.newInstance(new SEEDEngine());
            // The engine checks the key and IV during init. A wrong length throws, and the catch
            // below handles it.
            cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
            int blockSize = cipher.getBlockSize();
            // SEED blocks are 16 bytes. For example, 33 bytes are refused here, while 32 bytes are
            // processed as two blocks.
            if (data.length % blockSize != 0) {
                mLastErrorCode = ERR_INVALID_INPUT;
                mLastErrorString = "ERROR_InvalidDataLength";
                return null;
            }
            byte[] out = new byte[data.length];
            // The cipher keeps the CBC chaining state itself, so the blocks must be fed in order
            // from the start.
            for (int i = 0; i < data.length; i += blockSize) {
                cipher.processBlock(data, i, out, i);
            }
            return out;
        } catch (RuntimeException e) {
            e.printStackTrace();
            mLastErrorCode = ERR_INVALID_INPUT;
            mLastErrorString = "ERROR_" + e.getClass().getSimpleName();
            return null;
        }
    }
}
