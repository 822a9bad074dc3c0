/*
 * Unpacks the signData that MyPassApp returns for a sign request. It is base64 of the content,
 * then a '?' byte, then a 256-byte RSA signature; for codes 137 and 138 that base64 sits inside a
 * $data=...$ field. content strips the separator and the signature. check compares the content
 * with the expected payload and verifies a SHA256withRSA signature over that payload with the
 * returned certificate. publicKeyOf reads the one-time key out of a code 104 content.
 */
package com.dalronia.openpass.interfacelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalronia.openpass.interfacelib.internal.MyPassHost.Reply;
import com.dalronia.openpass.sksystemcrypto.SKUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

/** Reads the MyPass stand-in's signed structure: the content, '?', then a 256-byte RSA signature. */
final class SignedResult {
    private SignedResult() {
    }

    static byte[] content(int code, Reply reply) {
        String text = reply.signData;
        // For 137 and 138 the base64 runs from just after $data= (six characters, hence +6) up to
        // the next $.
        if (code == 137 || code == 138) {
            text = text.substring(text.indexOf("$data=") + 6);
            text = text.substring(0, text.indexOf('$'));
        }
        byte[] structure = SKUtil.b642bin(text);
        // The byte 257 from the end is the '?' separator. For example, in a 300-byte structure it
        // sits at index 43, and the content is bytes 0 to 42.
        assertEquals('?', structure[structure.length - 257]);
        return Arrays.copyOf(structure, structure.length - 257);
    }

    /** The payload is back in its place (but for 150 and 151) and the signature over it verifies. */
    static void check(int code, byte[] payload, Reply reply) throws Exception {
        // Decodes the whole structure again, in the same way content does, to reach the trailing
        // 256-byte signature.
        byte[] structure = SKUtil.b642bin(code == 137 || code == 138
                ? reply.signData.substring(reply.signData.indexOf("$data=") + 6).split("\\$")[0] : reply.signData);
        byte[] content = content(code, reply);
        // For 150 and 151 the content has the payload's length but holds a '?' followed only by G
        // characters.
        if (code == 150 || code == 151) {
            assertEquals(payload.length, content.length);
            assertEquals('?', content[0]);
            assertTrue(new String(content, 1, content.length - 1, StandardCharsets.US_ASCII).matches("G*"));
        } else {
            assertArrayEquals(payload, content);
        }
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(SKUtil.b642bin(reply.certificateData))));
        // The signature is checked over the expected payload rather than the returned content, so
        // for 150 and 151 it must still cover the original data.
        rsa.update(payload);
        assertTrue(rsa.verify(Arrays.copyOfRange(structure, structure.length - 256, structure.length)));
    }

    /** The one-time public key that a useTrustZone sign put after the data. */
    static String publicKeyOf(Reply reply) {
        String content = new String(content(104, reply), StandardCharsets.UTF_8);
        // 8 is the length of $pubkey=, and the key runs to the end of the content.
        return content.substring(content.indexOf("$pubkey=") + 8);
    }
}
