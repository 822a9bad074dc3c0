/*
 * Builds certificates with Bouncy Castle, signed by the key they certify, and checks what
 * SKSystemCertInfo reads from them: version, serial, subject and issuer names, signature OID,
 * policy OID, public key info and validity state. SKSecureChannelTest also calls makeCertificate
 * to create its profile. The second test covers expired, not-yet-valid and malformed certificates.
 * There the getters return -1 or null and the error codes are pinned.
 */
package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SKSystemCertInfoTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Uses serial 4242, which getSerialNumber can return as is.
     */
    static byte[] makeCertificate(KeyPair pair, long notBefore, long notAfter) throws Exception {
        return makeCertificate(pair, notBefore, notAfter, BigInteger.valueOf(4242));
    }

    /**
     * The certificate carries one non-critical certificatePolicies extension with a single policy
     * OID. It is signed with SHA256withRSA by the same pair whose public key it holds, so it
     * verifies against itself.
     */
    static byte[] makeCertificate(KeyPair pair, long notBefore, long notAfter, BigInteger serial) throws Exception {
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA,O=Example,C=KR"), serial,
                new Date(notBefore), new Date(notAfter),
                new X500Name("CN=Hong Gildong,OU=Personal,O=Example,C=KR"), pair.getPublic());
        builder.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200004.5.1.1.5"))));
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
    }

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    @Test
    public void readsTheFieldsOfACertificate() throws Exception {
        KeyPair pair = rsaKeyPair();
        long now = System.currentTimeMillis();
        // Valid from a day ago to 30 days ahead, so the 29- and 31-day expiry checks fall on
        // either side of notAfter.
        byte[] der = makeCertificate(pair, now - DAY, now + 30 * DAY);

        // The constructor accepts base64 text here and raw DER bytes in the other cases.
        SKSystemCertInfo info = new SKSystemCertInfo(SKUtil.bin2b64(der));
        assertEquals(3, info.getVersion());
        assertEquals(4242, info.getSerialNumber());
        // The 20-hex-digit serial is 10 bytes, too large for getSerialNumber's return type, so it
        // reports -1.
        assertEquals(-1, new SKSystemCertInfo(makeCertificate(pair, now - DAY, now + DAY,
                new BigInteger("0123456789abcdef0123", 16))).getSerialNumber());
        // The subject is matched with lower-case "cn=" but the issuer with "CN=", so the two
        // getters format attribute names differently.
        assertTrue(info.getSubjectDN().contains("cn=Hong Gildong"));
        assertTrue(info.getIssuerDN().contains("CN=Test CA"));
        assertEquals("1.2.840.113549.1.1.11", info.getSignAlgorithmOidString());
        assertEquals("1.2.410.200004.5.1.1.5", info.getCertPolicyIdString());
        // getPublicKeyInfo returns the DER SubjectPublicKeyInfo, byte-identical to the JCA
        // encoding of the public key.
        assertArrayEquals(pair.getPublic().getEncoded(), info.getPublicKeyInfo());
        assertEquals(0, info.isExpired());
        assertFalse(info.isExpriredAfterDays(29));
        assertTrue(info.isExpriredAfterDays(31));

        SKSystemSign signer = new SKSystemSign();
        byte[] data = "certified".getBytes(StandardCharsets.UTF_8);
        // A signature made with the certificate's own private key checks out against the
        // certificate, and verifyWithCertificate returns 0.
        assertEquals(0, new SKSystemRSA().verifyWithCertificate(data,
                signer.sign("SHA256withRSA", data, pair.getPrivate().getEncoded()), der));
    }

    @Test
    public void expiredNotYetValidAndBrokenCertificates() throws Exception {
        KeyPair pair = rsaKeyPair();
        long now = System.currentTimeMillis();
        // isExpired returns 1 after notAfter, -1 before notBefore and 0 in between.
        assertEquals(1, new SKSystemCertInfo(makeCertificate(pair, now - 10 * DAY, now - DAY)).isExpired());
        assertEquals(-1, new SKSystemCertInfo(makeCertificate(pair, now + DAY, now + 10 * DAY)).isExpired());

        // A SEQUENCE whose single content byte is no certificate; construction does not throw but
        // records -11104.
        SKSystemCertInfo broken = new SKSystemCertInfo(new byte[]{0x30, 0x01, 0x00});
        assertEquals(-11104, broken.getLastErrorCode());
        assertEquals(-1, broken.getVersion());
        assertNull(broken.getSubjectDN());
        assertNull(broken.getPublicKeyInfo());
        // A certificate that could not be read counts as expired for any number of days.
        assertTrue(broken.isExpriredAfterDays(30));
        // An unreadable certificate makes verifyWithCertificate return -10002 before any signature
        // check.
        assertEquals(-10002, new SKSystemRSA().verifyWithCertificate(new byte[1], new byte[256], new byte[]{0x30, 0x01, 0x00}));
    }
}
