/*
 * Plays an OTP client against SKOTPServerEmulator. It derives each OTP value itself from an ECDH
 * secret with the emulator's public key and the emulator's latest random. It then checks that
 * registration and verification accept only values made from the current random and the registered
 * client key. Order matters: a random must be fetched before registering, a value is accepted only
 * once, and every verification needs a new random.
 */
package com.dalronia.openpass.interfacelib.development;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalronia.openpass.sksystemcrypto.SKUtil;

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

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SKOTPServerEmulatorTest {
    /**
     * A fixed prefix that turns a 65-byte point into an X.509 SubjectPublicKeyInfo that
     * X509EncodedKeySpec can read.
     */
    private static final byte[] P256_SPKI_HEADER = SKUtil.hex2bin("3059301306072a8648ce3d020106082a8648ce3d030107034200");

    /** The client's value, as the emulator's comments give it: HMAC-SHA256 keyed with SHA-256(ECDH) over the random. */
    private static String otpValue(KeyPair client, String serverPublicKey, String random) throws Exception {
        // The emulator gives its public key as a bare 65-byte point in base64, so the prefix is
        // added before KeyFactory can parse it.
        byte[] spki = new byte[P256_SPKI_HEADER.length + 65];
        System.arraycopy(P256_SPKI_HEADER, 0, spki, 0, P256_SPKI_HEADER.length);
        System.arraycopy(SKUtil.b642bin(serverPublicKey), 0, spki, P256_SPKI_HEADER.length, 65);
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(client.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki)), true);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "HmacSHA256"));
        return SKUtil.bin2b64(mac.doFinal(SKUtil.b642bin(random)));
    }

    @Test
    public void registersAndVerifiesAClientsOtpValues() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair client = generator.generateKeyPair();
        byte[] spki = client.getPublic().getEncoded();
        // The last 65 bytes of the JCA encoding are the same bare point form the emulator uses for
        // its own key.
        String clientPoint = SKUtil.bin2b64(Arrays.copyOfRange(spki, spki.length - 65, spki.length));
        String otpId = SKUtil.bin2b64("otp-0001".getBytes(StandardCharsets.UTF_8));

        SKOTPServerEmulator server = new SKOTPServerEmulator(RuntimeEnvironment.getApplication());
        String serverKey = server.getPublicKeyB64();
        // No random has been issued yet, so registration fails with -11303 whatever value is sent.
        assertFalse(server.registerOTP(otpId, otpValue(client, serverKey, SKUtil.bin2b64(new byte[32])), clientPoint));
        assertEquals(-11303, server.getLastErrorCode());

        String random = server.getRandomB64();
        // A value made from another key pair with the right random is refused. The client's own
        // value then registers.
        assertFalse(server.registerOTP(otpId, otpValue(generator.generateKeyPair(), serverKey, random), clientPoint));
        assertTrue(server.registerOTP(otpId, otpValue(client, serverKey, random), clientPoint));

        String next = server.getRandomB64();
        // Once a new random is fetched, a value made from the old random fails and one made from
        // the new random passes. Sending it a second time fails with -11303.
        assertFalse(server.verifyOTPValue(otpId, otpValue(client, serverKey, random)));
        assertTrue(server.verifyOTPValue(otpId, otpValue(client, serverKey, next)));
        assertFalse(server.verifyOTPValue(otpId, otpValue(client, serverKey, next)));
        assertEquals(-11303, server.getLastErrorCode());

        byte[] authId = "otp-0001".getBytes(StandardCharsets.UTF_8);
        // makeOTPValue depends on its second argument: two different inputs for the same auth ID
        // must give different values.
        assertFalse(Arrays.equals(server.makeOTPValue(authId, "123456".getBytes(StandardCharsets.UTF_8)),
                server.makeOTPValue(authId, "654321".getBytes(StandardCharsets.UTF_8))));

        // An ID that was never registered fails with -3505.
        assertFalse(server.verifyOTPValue(SKUtil.bin2b64("otp-9999".getBytes(StandardCharsets.UTF_8)), otpValue(client, serverKey, next)));
        assertEquals(-3505, server.getLastErrorCode());
    }
}
