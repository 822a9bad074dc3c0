/*
 * Tests two EC classes. SKSystemECC does key agreement and signing with raw public keys or
 * SubjectPublicKeyInfo. SKSystemECDH does agreement from base64, binary, point and encrypted
 * key-pair input. Each object built with a curve makes its own key pair, and a make... call with
 * the peer's key must return 0 before the secret or its hash is non-null. One test reads the
 * package-visible fields mMyPrivateKey, mOppositePublicKey and mBinECDH to compare against a JCA
 * KeyAgreement.
 */
package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

@RunWith(RobolectricTestRunner.class)
public class SKSystemECCTest {
    private static final byte[] DATA = "ecc message".getBytes(StandardCharsets.UTF_8);

    @Test
    public void eccKeysAgreeAndSignaturesVerify() {
        SKSystemECC alice = new SKSystemECC(SKSystemECC.CURVE_SECP256R1);
        SKSystemECC bob = new SKSystemECC(SKSystemECC.CURVE_SECP256R1);
        // Each side takes the other's key in a different form, raw point or key info, yet both
        // reach the same secret and the same base64 SHA-256 of it.
        assertEquals(0, alice.makeECDHWithPublicKey(bob.getPublicKey()));
        assertEquals(0, bob.makeECDHWithPublicKeyInfo(alice.getPublicKeyInfo()));
        assertArrayEquals(alice.getECDH(), bob.getECDH());
        assertEquals(alice.getB64HashOfECDH("SHA-256"), bob.getB64HashOfECDH("SHA-256"));

        byte[] signature = alice.sign(DATA);
        assertEquals(0, alice.verify(DATA, signature));
        assertEquals(0, bob.verifyWithPublicKey(DATA, signature, alice.getPublicKey()));
        // A signature by alice does not verify under bob's own key info, giving -1.
        assertEquals(-1, bob.verifyWithPublicKeyInfo(DATA, signature, bob.getPublicKeyInfo()));

        SKSystemECC big = new SKSystemECC(SKSystemECC.CURVE_SECP521R1);
        // An uncompressed P-521 point is 1 + 2 × 66 = 133 bytes.
        assertEquals(133, big.getPublicKey().length);
        assertEquals(0, new SKSystemECC(SKSystemECC.CURVE_SECP521R1).makeECDHWithPublicKey(big.getPublicKey()));
    }

    @Test
    public void eccRefusesMissingKeysAndBadKeyInfo() {
        // A default-constructed object refuses the key info with -11102.
        assertEquals(-11102, new SKSystemECC().makeECDHWithPublicKeyInfo(new byte[]{0x30, 0x00}));
        SKSystemECC ecc = new SKSystemECC(SKSystemECC.CURVE_SECP256R1);
        // null gives -11301; a SEQUENCE holding only an INTEGER gives -10002, and the failed
        // attempts leave getECDH null.
        assertEquals(-11301, ecc.makeECDHWithPublicKeyInfo(null));
        assertEquals(-10002, ecc.makeECDHWithPublicKeyInfo(new byte[]{0x30, 0x03, 0x02, 0x01, 0x01}));
        assertNull(ecc.getECDH());
        assertNull(new SKSystemECC().getPublicKeyInfo());
        // A default-constructed object cannot check even an all-zero signature and returns -10002.
        assertEquals(-10002, new SKSystemECC().verifyWithPublicKey(DATA, new byte[64], ecc.getPublicKey()));
    }

    @Test
    public void ecdhSidesDeriveTheSameSecretFromEveryKeyForm() throws Exception {
        SKSystemECDH alice = new SKSystemECDH(SKSystemECDH.CURVE_SECP256R1);
        SKSystemECDH bob = new SKSystemECDH(SKSystemECDH.CURVE_SECP256R1);
        assertEquals(0, alice.makeECDHWithB64PublicKeyInfo(bob.getB64MyPublicKeyInfo()));
        assertEquals(0, bob.makeECDHWithB64PublicKey(alice.getB64MyPublicKey()));
        String secretHash = alice.getB64HashOfECDH("SHA-256");
        assertNotNull(secretHash);
        assertEquals(secretHash, bob.getB64HashOfECDH("SHA-256"));

        // carol's own X starts with a zero byte; she still takes the peer's 32-byte coordinates.
        SKSystemECDH carol = new SKSystemECDH(SKSystemECDH.CURVE_SECP256R1);
        // Regenerates up to 8192 times until X's first byte (index 1, after the 0x04 prefix) is
        // zero. Each try succeeds with chance 1/256, so the limit is effectively never reached.
        for (int i = 0; i < 8192 && carol.getBinMyPublickKey()[1] != 0; i++) {
            carol = new SKSystemECDH(SKSystemECDH.CURVE_SECP256R1);
        }
        assertEquals(0, carol.getBinMyPublickKey()[1]);
        // setBinOppositePublicKeyPoint takes 32-byte X and Y, so pad32 left-pads alice's
        // coordinates in case they come back shorter.
        assertEquals(0, carol.setBinOppositePublicKeyPoint(pad32(alice.getBinMyPublickKeyX()), pad32(alice.getBinMyPublickKeyY())));
        // A plain JCA agreement on the point just set gives the reference secret.
        KeyAgreement fromPoint = KeyAgreement.getInstance("ECDH");
        fromPoint.init(carol.mMyPrivateKey);
        fromPoint.doPhase(carol.mOppositePublicKey, true);
        byte[] carolSecret = fromPoint.generateSecret();
        assertEquals(0, carol.makeECDHWithBinPublicKey(alice.getBinMyPublickKey()));
        // carol pairs with alice, not bob, so the hash must differ from the alice–bob one.
        assertNotEquals(secretHash, carol.getB64HashOfECDH("SHA-256"));
        assertEquals(0, alice.makeECDHWithBinPublicKeyInfo(carol.getBinMyPublicKeyInfo()));
        // alice reads carol's key info, with its leading zero in X, and both sides agree.
        assertEquals(alice.getB64HashOfECDH("SHA-256"), carol.getB64HashOfECDH("SHA-256"));
        // alice's stored secret equals the JCA reference from the point path.
        assertArrayEquals(alice.mBinECDH, carolSecret);
    }

    @Test
    public void ecdhRefusesBadPeerKeys() {
        SKSystemECDH ecdh = new SKSystemECDH(SKSystemECDH.CURVE_SECP256R1);
        // A 31-byte X is refused with -11301, as is a null key below.
        assertEquals(-11301, ecdh.setBinOppositePublicKeyPoint(new byte[31], new byte[32]));
        assertEquals(-11301, ecdh.makeECDHWithBinPublicKey(null));
        // An all-zero 65-byte key is no curve point, so agreement fails with a negative code.
        assertTrue(ecdh.makeECDHWithBinPublicKey(new byte[65]) < 0);
        assertEquals(-1, new SKSystemECDH().setBinOppositePublicKey(new byte[65]));
        // The failed attempts leave no secret, so the hash is null.
        assertNull(ecdh.getB64HashOfECDH("SHA-256"));
    }

    @Test
    public void encryptedKeyPairWithoutItsPublicKeyIsRefusedAndThePairStays() throws Exception {
        SKSystemECDH ecdh = new SKSystemECDH(SKSystemECDH.CURVE_SECP256R1);
        SKSystemECDH peer = new SKSystemECDH(SKSystemECDH.CURVE_SECP256R1);
        // The key pair's encoding with the curve ([0]) and no public key ([1]).
        byte[] scalar = new byte[32];
        // Private scalar 7, big-endian in 32 bytes.
        scalar[31] = 7;
        ASN1EncodableVector ecKey = new ASN1EncodableVector();
        ecKey.add(new ASN1Integer(1));
        ecKey.add(new DEROctetString(scalar));
        ecKey.add(new DERTaggedObject(true, 0, new ASN1ObjectIdentifier("1.2.840.10045.3.1.7")));
        ASN1EncodableVector pkcs8 = new ASN1EncodableVector();
        pkcs8.add(new ASN1Integer(0));
        pkcs8.add(new DERSequence(new ASN1ObjectIdentifier("1.2.840.10045.2.1")));
        pkcs8.add(new DEROctetString(new DERSequence(ecKey).getEncoded()));
        // PKCS#1 v1.5 with a 2048-bit key takes up to 245 bytes, enough for this small PKCS#8
        // structure.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());

        // The key pair without [1] is refused with -1, and the object keeps its own generated
        // pair, as the agreement that follows shows.
        assertEquals(-1, ecdh.setEncrytptedKeyPair(rsa.getPrivate(), SKUtil.bin2b64(cipher.doFinal(new DERSequence(pkcs8).getEncoded())), null));
        assertEquals(0, ecdh.makeECDHWithB64PublicKeyInfo(peer.getB64MyPublicKeyInfo()));
        assertEquals(0, peer.makeECDHWithB64PublicKeyInfo(ecdh.getB64MyPublicKeyInfo()));
        assertEquals(peer.getB64HashOfECDH("SHA-256"), ecdh.getB64HashOfECDH("SHA-256"));
    }

    /**
     * Left-pads a coordinate to 32 bytes; the input must be at most 32 bytes.
     */
    private static byte[] pad32(byte[] coordinate) {
        byte[] out = new byte[32];
        System.arraycopy(coordinate, 0, out, 32 - coordinate.length, coordinate.length);
        return out;
    }
}
