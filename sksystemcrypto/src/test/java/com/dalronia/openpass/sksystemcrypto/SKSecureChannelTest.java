/*
 * Runs the SKSecureChannel handshake and record protection against a local SecureChannelServer
 * reached through SKNetwork. Each test must call connect first, and disconnect closes both ends
 * afterwards. connect creates a 1024-bit RSA profile certificate valid one day either side of now,
 * then starts the server with the matching private key and a handler that prefixes "server read:
 * ". Tokens go out with type 1 for handshake messages and 3 for data. keyInit then keyFinal (1 on
 * success) must complete before encrypt and decrypt give results.
 */
package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalronia.openpass.stubs.SecureChannelServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class SKSecureChannelTest {
    /**
     * Milliseconds in one day, used for the certificate's validity window.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The profile: a certificate whose RSA block fits keyInit's one-byte length. */
    private static KeyPair profileKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private byte[] certificate;
    private SecureChannelServer server;
    private SKNetwork network;

    /** The server stand-in with a profile, and a connection to it. */
    private void connect() throws Exception {
        KeyPair key = profileKey();
        long now = System.currentTimeMillis();
        certificate = SKSystemCertInfoTest.makeCertificate(key, now - DAY, now + DAY);
        server = new SecureChannelServer(key.getPrivate(), certificate,
                text -> utf8("server read: " + new String(text, StandardCharsets.UTF_8)));
        network = new SKNetwork();
        // netOpen returns 0 once the socket to the server's port is open.
        assertEquals(0, network.netOpen("127.0.0.1", server.getPort()));
    }

    @After
    public void disconnect() throws Exception {
        network.netClose();
        server.close();
    }

    @Test
    public void handshakeThenMessagesBothWays() throws Exception {
        connect();
        SKSecureChannel channel = new SKSecureChannel(certificate);
        network.writeToken(channel.keyInit(), (byte) 1);
        // keyFinal returns 1 when the server's key message is accepted, after which the session
        // keys are set.
        assertEquals(1, channel.keyFinal(network.readToken()));

        network.writeToken(channel.encrypt(utf8("hello server")), (byte) 3);
        byte[] answer = network.readToken();
        assertArrayEquals(utf8("hello server"), server.getLastReceived());
        assertArrayEquals(utf8("server read: hello server"), channel.decrypt(answer));
        // Decrypting the same record a second time fails, because the channel tracks the record
        // sequence and refuses a repeat.
        assertNull(channel.decrypt(answer));
        assertEquals("Invalid sequence", channel.getLastErrorString());

        byte[] badMac = answer.clone();
        // Flipping the last bit of the record breaks its MAC check.
        badMac[badMac.length - 1] ^= 1;
        assertNull(channel.decrypt(badMac));
        assertEquals("Bad mac", channel.getLastErrorString());
        byte[] otherSession = answer.clone();
        // Flipping a bit in byte 6 is reported as a session id mismatch, so that byte is checked
        // against the established session.
        otherSession[6] ^= 1;
        assertNull(channel.decrypt(otherSession));
        assertEquals("Invalid session id not matched", channel.getLastErrorString());

        // A plaintext of 0x10000 bytes is refused: encrypt returns null and records code -216.
        assertNull(channel.encrypt(new byte[0x10000]));
        assertEquals(-216, channel.getLastErrorCode());
    }

    @Test
    public void clientWithoutProfileTakesTheNewOneAndWrongMacIsRefused() throws Exception {
        connect();
        SKSecureChannel channel = new SKSecureChannel();
        network.writeToken(channel.keyInit(), (byte) 1);
        // Without a profile the first round ends in -100, but the channel stays usable, and a
        // fresh keyInit starts a second round.
        assertEquals(-100, channel.keyFinal(network.readToken()));

        network.writeToken(channel.keyInit(), (byte) 1);
        byte[] keyMessage = network.readToken();
        byte[] wrongMac = keyMessage.clone();
        // Altering one bit of the server's key message makes keyFinal fail its handshake MAC check
        // with -212.
        wrongMac[wrongMac.length - 1] ^= 1;
        assertEquals(-212, channel.keyFinal(wrongMac));
        assertEquals("Invalid handshake MAC", channel.getLastErrorString());

        // The unaltered message still succeeds after the failed attempt, so a MAC failure leaves
        // the handshake state usable.
        assertEquals(1, channel.keyFinal(keyMessage));
        network.writeToken(channel.encrypt(utf8("again")), (byte) 3);
        assertArrayEquals(utf8("server read: again"), channel.decrypt(network.readToken()));

        // A profile path that cannot be read leaves a channel without a profile.
        SKSecureChannel unreadable = new SKSecureChannel("no-such-profile.der");
        network.writeToken(unreadable.keyInit(), (byte) 1);
        assertEquals(-100, unreadable.keyFinal(network.readToken()));
    }
}
