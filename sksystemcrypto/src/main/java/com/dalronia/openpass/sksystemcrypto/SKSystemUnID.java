/*
 * Derives an identifier from an authentication id and a phone number. It concatenates their UTF-8
 * bytes with SALT, hashes ROUNDS times with SHA256 through SKSystemHash, and Base64-encodes the
 * last digest. The same inputs always give the same string, and intermediate buffers are zeroed
 * once used.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.io.UnsupportedEncodingException;

public class SKSystemUnID extends SKDefine{

    // placeholder salt
    private static final byte[] SALT = {0, 0, 0, 0, 0};
    private static final int ROUNDS = 1;

    public static String makeUnID(String authId, String authPhoneNo) {
        SKSystemHash hash = new SKSystemHash("SHA256");
        try {
            byte[] dataLeftA = authId.getBytes("utf-8");
            byte[] dataLeftB = authPhoneNo.getBytes("utf-8");
            // Layout is authId bytes, then phone bytes, then SALT. For example, "ab" and "12"
            // occupy offsets 0-1 and 2-3, and SALT starts at offset 4. A null argument throws
            // before this point.
            byte[] dataRight = new byte[dataLeftA.length + dataLeftB.length + SALT.length];

            System.arraycopy(dataLeftA, 0, dataRight, 0, dataLeftA.length);
            System.arraycopy(dataLeftB, 0, dataRight, dataLeftA.length, dataLeftB.length);
            System.arraycopy(SALT, 0, dataRight, dataLeftA.length + dataLeftB.length, SALT.length);

            wipe(dataLeftA);
            wipe(dataLeftB);

            // Each round hashes the previous buffer and then zeroes it. With ROUNDS of 1 the
            // result is a single digest of the concatenation.
            for( int i=0; i<ROUNDS; i++) {
                byte[] out = hash.doHash(dataRight);
                wipe(dataRight);
                dataRight = out;
            }
            // Base64 without line wraps, through SKUtil.bin2b64.
            return SKUtil.bin2b64(dataRight);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void wipe(byte[] data) {
        for(int i=0; i<data.length; i++) {
            data[i] = 0;
        }
    }

}
