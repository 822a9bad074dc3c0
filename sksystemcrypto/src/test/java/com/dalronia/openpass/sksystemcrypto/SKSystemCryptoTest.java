/*
 * Exercises SKSystemCrypto, an object set up with a key algorithm, a hash and a signature format.
 * It covers EC signing in DER and RAW format, RSA signing over a hash wrapped in an OCTET STRING,
 * and AES round trips. It also covers ECDH secrets with ECDH encryption, and importing a
 * PBES2-encrypted PKCS#8 EC private key built here with Bouncy Castle and JCA. Each object gets
 * key material from generateKey, loadKey (a peer's exported public key) or importKey before it
 * signs, verifies or derives a secret.
 */
package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalronia.openpass.sksystemcrypto.SKSystemCrypto.FormatType;
import com.dalronia.openpass.sksystemcrypto.SKSystemCrypto.HashAlgorithm;
import com.dalronia.openpass.sksystemcrypto.SKSystemCrypto.KeyAlgorithm;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class SKSystemCryptoTest {
    /**
     * Fixed message; the tampered one below differs only in the amount.
     */
    private static final byte[] DATA = "transfer 100 to account 42".getBytes(StandardCharsets.UTF_8);

    /**
     * ECr1 with 256 bits; generateKey must succeed before the object can sign or derive a secret.
     */
    private static SKSystemCrypto ecCrypto(FormatType format) {
        SKSystemCrypto crypto = new SKSystemCrypto(KeyAlgorithm.ECr1, HashAlgorithm.SHA256, format);
        assertTrue(crypto.generateKey(256));
        return crypto;
    }

    @Test
    public void ecSignatureVerifiesOnItsOwnObjectAndWithTheLoadedPublicKey() {
        SKSystemCrypto signer = ecCrypto(FormatType.DER);
        byte[] signature = signer.sign(DATA);
        assertTrue(signer.verify(DATA, signature));
        assertFalse(signer.verify("transfer 900 to account 42".getBytes(StandardCharsets.UTF_8), signature));

        SKSystemCrypto verifier = ecCrypto(FormatType.DER);
        // After loadKey, verify uses the signer's exported public key rather than the verifier's
        // own generated one.
        verifier.loadKey(signer.exportPublicKey());
        assertTrue(verifier.verify(DATA, signature));
        // No generateKey here: a loaded public key alone is enough to verify.
        SKSystemCrypto keyless = new SKSystemCrypto(KeyAlgorithm.ECr1, HashAlgorithm.SHA256, FormatType.DER);
        keyless.loadKey(signer.exportPublicKey());
        assertTrue(keyless.verify(DATA, signature));

        SKSystemCrypto rawSigner = ecCrypto(FormatType.RAW);
        SKSystemCrypto rawVerifier = ecCrypto(FormatType.RAW);
        rawVerifier.loadKey(rawSigner.exportPublicKey());
        assertTrue(rawVerifier.verify(DATA, rawSigner.sign(DATA)));
        // A DER signature made by a different key is refused by the RAW verifier.
        assertFalse(rawVerifier.verify(DATA, signature));
    }

    @Test
    public void rsaSignatureOverTheWrappedHashVerifiesFromTheHashEitherWay() {
        SKSystemCrypto signer = new SKSystemCrypto(KeyAlgorithm.RSA, HashAlgorithm.SHA256, FormatType.RAW);
        assertTrue(signer.generateKey(2048));
        // A hash that starts with the OCTET STRING tag, as one in 256 do.
        byte[] hash = signer.hash(DATA);
        // Rehashes numbered inputs until the first byte is 0x04 and the second is not 30. With 04
        // 1e, the 32-byte hash would itself read as a complete OCTET STRING (2 header bytes + 30
        // value bytes).
        for (int i = 0; hash[0] != 0x04 || hash[1] == 30; i++) {
            hash = signer.hash(("transfer " + i).getBytes(StandardCharsets.UTF_8));
        }
        // 04 20 followed by the 32 hash bytes, 34 bytes in all.
        byte[] wrapped = SKDERBase.encodeTLV((byte) 4, hash);
        byte[] signature = signer.sign(wrapped);
        assertTrue(signer.verify(wrapped, signature));
        // The same signature verifies whether the wrapped form or the bare hash is given.
        assertTrue(signer.verify(hash, signature));

        SKSystemCrypto keyless = new SKSystemCrypto(KeyAlgorithm.RSA, HashAlgorithm.SHA256, FormatType.RAW);
        keyless.loadKey(signer.exportPublicKey());
        assertTrue(keyless.verify(hash, signature));
    }

    @Test
    public void aesRoundTripAndWrongKey() {
        SKSystemCrypto crypto = new SKSystemCrypto();
        // 16-byte key and 16-byte IV.
        byte[] key = SKUtil.hex2bin("000102030405060708090a0b0c0d0e0f");
        byte[] iv = SKUtil.hex2bin("0f0e0d0c0b0a09080706050403020100");
        byte[] encrypted = crypto.encrypt(DATA, key, iv);
        assertArrayEquals(DATA, crypto.decrypt(encrypted, key, iv));
        // With the wrong key, decrypt returns null rather than garbage bytes.
        assertNull(crypto.decrypt(encrypted, SKUtil.hex2bin("ffeeddccbbaa99887766554433221100"), iv));
        // The default-constructed object hashes with SHA-256.
        assertArrayEquals(new SKSystemHash("SHA-256").doHash(DATA), crypto.hash(DATA));
    }

    @Test
    public void secretIsSharedAndEncryptsWithEcdh() {
        SKSystemCrypto alice = ecCrypto(FormatType.DER);
        SKSystemCrypto bob = ecCrypto(FormatType.DER);
        // No secret has been derived yet, so ECDH encryption returns null.
        assertNull(alice.encryptWithECDH(DATA));

        // secret combines the object's private key with the peer's exported public key; both sides
        // reach identical bytes.
        byte[] aliceSecret = alice.secret(bob.exportPublicKey());
        assertNotNull(aliceSecret);
        assertArrayEquals(aliceSecret, bob.secret(alice.exportPublicKey()));
        // encryptWithECDH and decryptWithECDH use the secrets set by the secret calls above, so
        // those calls must come first.
        assertArrayEquals(DATA, bob.decryptWithECDH(alice.encryptWithECDH(DATA)));

        SKSystemCrypto rawAlice = ecCrypto(FormatType.RAW);
        SKSystemCrypto rawBob = ecCrypto(FormatType.RAW);
        // RAW-format keys also agree, so exportPublicKey output in either format is accepted by
        // secret.
        assertArrayEquals(rawAlice.secret(rawBob.exportPublicKey()), rawBob.secret(rawAlice.exportPublicKey()));
    }

    @Test
    public void importKeyReadsPbes2EncryptedEcKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        byte[] spki = pair.getPublic().getEncoded();
        // The uncompressed P-256 point 0x04‖X‖Y is 65 bytes and ends the SubjectPublicKeyInfo.
        byte[] rawPoint = java.util.Arrays.copyOfRange(spki, spki.length - 65, spki.length);

        // EC private key structure: version 1, the 32-byte scalar, and the public point as [1] BIT
        // STRING; the curve is given in the PKCS#8 algorithm instead.
        ASN1EncodableVector ecKey = new ASN1EncodableVector();
        ecKey.add(new ASN1Integer(1));
        ecKey.add(new DEROctetString(toBytes32(((ECPrivateKey) pair.getPrivate()).getS())));
        ecKey.add(new DERTaggedObject(true, 1, new DERBitString(rawPoint)));
        ASN1EncodableVector algorithm = new ASN1EncodableVector();
        algorithm.add(new ASN1ObjectIdentifier("1.2.840.10045.2.1"));
        algorithm.add(new ASN1ObjectIdentifier("1.2.840.10045.3.1.7"));
        // PKCS#8 PrivateKeyInfo: version 0, algorithm id-ecPublicKey with the prime256v1 curve,
        // and the key structure inside an OCTET STRING.
        ASN1EncodableVector pkcs8 = new ASN1EncodableVector();
        pkcs8.add(new ASN1Integer(0));
        pkcs8.add(new DERSequence(algorithm));
        pkcs8.add(new DEROctetString(new DERSequence(ecKey).getEncoded()));
        byte[] plainKey = new DERSequence(pkcs8).getEncoded();

        char[] password = "key-password".toCharArray();
        byte[] salt = new SKSystemRandom().nextBytes(8);
        byte[] iv = new SKSystemRandom().nextBytes(16);
        int iterations = 2048;
        // PBKDF2 with HMAC-SHA1 and 2048 iterations yields a 128-bit key for AES-128-CBC.
        byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password, salt, iterations, 128)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));

        // The PBKDF2 parameters leave out key length and PRF, so the PKCS#5 default HMAC-SHA1
        // applies, matching the key derived above.
        ASN1EncodableVector pbkdf2Params = new ASN1EncodableVector();
        pbkdf2Params.add(new DEROctetString(salt));
        pbkdf2Params.add(new ASN1Integer(iterations));
        ASN1EncodableVector kdf = new ASN1EncodableVector();
        kdf.add(new ASN1ObjectIdentifier("1.2.840.113549.1.5.12"));
        kdf.add(new DERSequence(pbkdf2Params));
        ASN1EncodableVector cipher = new ASN1EncodableVector();
        cipher.add(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.2"));
        cipher.add(new DEROctetString(iv));
        ASN1EncodableVector pbes2Params = new ASN1EncodableVector();
        pbes2Params.add(new DERSequence(kdf));
        pbes2Params.add(new DERSequence(cipher));
        ASN1EncodableVector pbes2 = new ASN1EncodableVector();
        pbes2.add(new ASN1ObjectIdentifier("1.2.840.113549.1.5.13"));
        pbes2.add(new DERSequence(pbes2Params));
        // EncryptedPrivateKeyInfo: the PBES2 algorithm identifier followed by the ciphertext.
        ASN1EncodableVector encrypted = new ASN1EncodableVector();
        encrypted.add(new DERSequence(pbes2));
        encrypted.add(new DEROctetString(aes.doFinal(plainKey)));
        byte[] importedKey = new DERSequence(encrypted).getEncoded();

        SKSystemCrypto crypto = new SKSystemCrypto(KeyAlgorithm.ECr1, HashAlgorithm.SHA256, FormatType.DER);
        // The password is passed as UTF-8 bytes; a correct import shows in the exported public key
        // matching the original SPKI.
        assertTrue(crypto.importKey(importedKey, "key-password".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(spki, crypto.exportPublicKey());

        SKSystemCrypto verifier = ecCrypto(FormatType.DER);
        verifier.loadKey(spki);
        // The imported private key signs, and the original public key verifies it.
        assertTrue(verifier.verify(DATA, crypto.sign(DATA)));
    }

    /**
     * Left-pads to 32 bytes. toByteArray can add a sign byte (33 bytes), which copying the last 32
     * drops. A 31-byte value lands at offset 1.
     */
    private static byte[] toBytes32(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }
}
