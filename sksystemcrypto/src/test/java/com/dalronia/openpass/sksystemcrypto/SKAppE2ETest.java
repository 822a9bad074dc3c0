/*
 * Tests SKAppE2E's session life cycle against a peer written with plain JCA. The first test
 * prepares a key pair for an alias, makes the environment from the peer's public key and two
 * nonces, exchanges data both ways, restores the environment after a new prepare, and clears it.
 * The second test pins the results before prepare and for missing or malformed input to
 * makeCipherEnv. The first test works on the shared getInstance singleton. The second uses new
 * instances so it starts with no prepared state.
 */
package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalronia.openpass.stubs.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SKAppE2ETest {
    private static final String ALIAS = "com.example.peer";

    /** The peer's side, with plain JCA: AES-128-CBC under key||iv = SHA-256(base64(secret) + nonce). */
    private static byte[] peerCipher(int mode, byte[] secret, String nonce, byte[] data) throws Exception {
        // SHA-256 gives 32 bytes: the first 16 are the AES key and the last 16 are the IV. The
        // nonce decides the direction: data to the peer uses the peer's nonce, and data to the
        // client uses the client's.
        byte[] keyIv = MessageDigest.getInstance("SHA-256")
                .digest((SKUtil.bin2b64(secret) + nonce).getBytes(StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(mode, new SecretKeySpec(Arrays.copyOfRange(keyIv, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(keyIv, 16, 32)));
        return aes.doFinal(data);
    }

    @Test
    public void sessionIsMadeUsedRestoredAndCleared() throws Exception {
        AndroidKeyStoreProvider.register();
        Context context = RuntimeEnvironment.getApplication();
        SKAppE2E e2e = SKAppE2E.getInstance();
        assertEquals(0, e2e.prepareCipherEnv(context, "secp256r1", ALIAS, true));
        String clientNonce = e2e.createB64Nonce();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair peer = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(peer.getPrivate());
        // The library's public key info is a full X.509 encoding, so X509EncodedKeySpec reads it
        // without any prefix.
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(SKUtil.b642bin(e2e.getB64MyPublicKeyInfo()))), true);
        byte[] secret = agreement.generateSecret();
        // The peer's nonce: 20 random bytes in base64.
        String peerNonce = SKUtil.bin2b64(new SKSystemRandom().nextBytes(20));

        // The arguments are the peer's key, the peer's nonce and the client's nonce, in that
        // order.
        assertEquals(0, e2e.makeCipherEnv(SKUtil.bin2b64(peer.getPublic().getEncoded()), peerNonce, clientNonce));
        assertTrue(e2e.isCipherEnvActive());
        assertEquals(ALIAS, e2e.getCurrentCipherEnvPackageName());

        byte[] hello = "hello peer".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(hello, peerCipher(Cipher.DECRYPT_MODE, secret, peerNonce, e2e.encrypt(hello)));
        byte[] reply = "hello client".getBytes(StandardCharsets.UTF_8);
        byte[] toClient = peerCipher(Cipher.ENCRYPT_MODE, secret, clientNonce, reply);
        assertArrayEquals(reply, e2e.decrypt(toClient));
        // Encrypting toward the client with the peer's nonce uses the other direction's key and
        // IV, so decrypt returns null.
        assertNull(e2e.decrypt(peerCipher(Cipher.ENCRYPT_MODE, secret, peerNonce, reply)));

        // Preparing again with false and then restoring brings back the environment made above,
        // and the earlier ciphertext still decrypts.
        e2e.prepareCipherEnv(context, "secp256r1", ALIAS, false);
        assertEquals(0, e2e.restoreCipherEnv(ALIAS));
        assertArrayEquals(reply, e2e.decrypt(toClient));

        assertTrue(e2e.clearCipherEnv(context, ALIAS));
        assertFalse(e2e.isCipherEnvActive());
        // After clear, restoring the alias gives a non-zero code.
        assertNotEquals(0, e2e.restoreCipherEnv(ALIAS));
    }

    @Test
    public void nothingWorksBeforePrepareAndMakeRefusesMissingValues() {
        AndroidKeyStoreProvider.register();
        // A new instance rather than the singleton, so no environment prepared elsewhere is
        // present.
        SKAppE2E e2e = new SKAppE2E();
        assertEquals(SKDefine.ERR_ENV_NOT_PREPARED, e2e.makeCipherEnv("key", "nonce", "salt"));
        assertEquals(SKDefine.ERR_ENV_NOT_PREPARED, e2e.restoreCipherEnv(ALIAS));
        assertNull(e2e.encrypt(new byte[1]));
        assertNull(e2e.getB64MyPublicKeyInfo());
        // A nonce can be created without prepare. 20 random bytes give ceil(20 / 3) * 4 = 28
        // base64 characters.
        assertEquals(28, e2e.createB64Nonce().length());

        e2e.prepareCipherEnv(RuntimeEnvironment.getApplication(), "secp256r1", "other.alias", true);
        // After prepare, a null peer key gives -11303 and a value that is not a usable key gives
        // -10002. Neither activates the environment. -11303 also comes back when prepare gets a
        // null context.
        assertEquals(-11303, e2e.makeCipherEnv(null, "nonce", "salt"));
        assertEquals(-10002, e2e.makeCipherEnv("AAAA", "nonce", "salt"));
        assertFalse(e2e.isCipherEnvActive());
        assertEquals(-11303, new SKAppE2E().prepareCipherEnv(null, "secp256r1", ALIAS, true));
    }
}
