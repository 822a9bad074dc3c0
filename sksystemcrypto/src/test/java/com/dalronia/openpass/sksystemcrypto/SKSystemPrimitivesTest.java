/*
 * Known-answer and round-trip checks for the small wrappers: SKSystemCipher, SKSystemHash,
 * SKSystemHashMac, SKSystemRandom, SKSystemUnID and SKUtil's hex and base64 conversions. The
 * expected digests are the standard SHA-256 value for "abc" and the HMAC-SHA256 result for the
 * "Jefe" case. An unknown hash name yields null, and a truncated ciphertext yields null with a
 * pinned error code.
 */
package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SKSystemPrimitivesTest {

    @Test
    public void cipherHashMacRandomAndUnIdGiveKnownResults() {
        SKSystemCipher cipher = new SKSystemCipher("AES/CBC/PKCS5Padding");
        byte[] plain = "twenty bytes of data".getBytes(StandardCharsets.UTF_8);
        // Encrypts before any setKey call, with the key the cipher holds from construction.
        byte[] encrypted = cipher.encrypt(plain);
        // 20 bytes pad to the next 16-byte block boundary, giving 32 ciphertext bytes.
        assertEquals(32, encrypted.length);
        assertArrayEquals(plain, cipher.decrypt(encrypted));
        cipher.setKey(new byte[16]);
        // 31 bytes is not a multiple of the block size, so decrypt returns null and records
        // -10007.
        assertNull(cipher.decrypt(Arrays.copyOf(encrypted, 31)));
        assertEquals(-10007, cipher.getLastErrorCode());

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SKUtil.bin2hex(new SKSystemHash(SKSystemHash.ALGORITHM_SHA256).doHash("abc".getBytes(StandardCharsets.UTF_8))));
        assertNull(new SKSystemHash("NO-SUCH-HASH").doHash(plain));
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                SKUtil.bin2hex(new SKSystemHashMac(SKSystemHashMac.HMAC_SHA256).getHashMac(
                        "Jefe".getBytes(StandardCharsets.UTF_8), "what do ya want for nothing?".getBytes(StandardCharsets.UTF_8))));

        SKSystemRandom random = new SKSystemRandom();
        assertEquals(20, random.nextBytes(20).length);
        // Two 16-byte draws are checked to differ.
        assertFalse(Arrays.equals(random.nextBytes(16), random.nextBytes(16)));

        // The unID input is the id and number joined (17 bytes), zero-padded to 22 bytes, then
        // SHA-256 hashed and base64-encoded.
        byte[] idInput = Arrays.copyOf("user0101012345678".getBytes(StandardCharsets.UTF_8), 17 + 5);
        assertEquals(SKUtil.bin2b64(new SKSystemHash("SHA-256").doHash(idInput)), SKSystemUnID.makeUnID("user01", "01012345678"));
    }

    @Test
    public void hexAndBase64KeepEveryByte() {
        // The samples have leading zero bytes and set high bits, which must survive both round
        // trips.
        byte[][] samples = {{(byte) 0x80}, {0x00, 0x01}, {0x00}, {(byte) 0xff, 0x00, 0x7f}};
        for (byte[] sample : samples) {
            assertArrayEquals(sample, SKUtil.hex2bin(SKUtil.bin2hex(sample)));
            assertArrayEquals(sample, SKUtil.b642bin(SKUtil.bin2b64(sample)));
            assertEquals(SKUtil.bin2b64(sample), SKUtil.hex2b64(SKUtil.bin2hex(sample)));
        }
        // "AP8=" is the base64 form of the bytes 00 ff.
        assertEquals("00ff", SKUtil.b642hex("AP8="));
        // null comes back as the text "null", not as a null reference.
        assertEquals("null", SKUtil.bin2hex(null));
    }
}
