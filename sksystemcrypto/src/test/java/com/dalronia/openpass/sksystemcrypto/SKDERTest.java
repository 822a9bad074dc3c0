/*
 * Checks the hand-written DER helpers against Bouncy Castle. A sequence holding an INTEGER, an
 * OID, a BIT STRING and an OCTET STRING is built with the SKDER* encoders. It is then read back by
 * Bouncy Castle and by SKDERSequence, and its lengths and child values are compared. The second
 * test pins the minimal length-field forms, and the null, -1 or empty results the parsers give on
 * truncated or mistyped input.
 */
package com.dalronia.openpass.sksystemcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SKDERTest {

    @Test
    public void encodesAndDecodesTlvs() throws Exception {
        Vector<byte[]> items = new Vector<>();
        // 128 has its high bit set, so a minimal signed encoding needs a leading zero byte; the
        // value bytes are 00 80, as checked below.
        items.add(SKDERInteger.encode(BigInteger.valueOf(128)));
        items.add(SKDEROid.str2der("1.2.840.113549.1.1.11"));
        // 200 zero bytes plus the leading unused-bits byte give a 201-byte value, which also needs
        // the long-form length 0x81 0xc9.
        items.add(SKDERBitString.encode(new byte[200]));
        // 127 is the largest length that still fits the one-byte short form, so this child sits
        // right at the boundary.
        items.add(SKDERBase.encodeTLV(SKDERBase.TAG_OCTET_STRING, new byte[127]));
        byte[] sequence = SKDERSequence.encode(items);

        // Re-encoding the strictly parsed sequence as DER and comparing bytes shows the hand-built
        // encoding is already canonical DER.
        ASN1Sequence parsed = (ASN1Sequence) new ASN1InputStream(sequence, true).readObject();
        assertEquals(4, parsed.size());
        assertArrayEquals(sequence, parsed.getEncoded("DER"));

        Vector<byte[]> children = SKDERSequence.parse(sequence);
        assertEquals(4, children.size());
        assertArrayEquals(new byte[]{0x00, (byte) 0x80}, SKDERBase.getValue(children.get(0)));
        assertEquals("1.2.840.113549.1.1.11", SKDEROid.der2str(children.get(1)));
        assertEquals(201, SKDERBase.getValueLength(children.get(2)));
        assertEquals(SKDERBase.getTotalLength(sequence), sequence.length);
        // decode takes only the content bytes of the outer sequence, while parse takes the whole
        // TLV; both must find the same four children.
        assertEquals(4, SKDERSequence.decode(SKDERBase.getValue(sequence)).size());
    }

    @Test
    public void lengthFieldsAreMinimalAndBadInputIsRefused() {
        // Lengths up to 127 fit in one byte; 128 and 255 take 0x81 plus one byte; 300 = 0x012c
        // takes 0x82 plus two bytes.
        assertArrayEquals(new byte[]{0x7f}, SKDERBase.encodeLengthField(127));
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0x80}, SKDERBase.encodeLengthField(128));
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0xff}, SKDERBase.encodeLengthField(255));
        assertArrayEquals(new byte[]{(byte) 0x82, 0x01, 0x2c}, SKDERBase.encodeLengthField(300));

        // The header claims 5 value bytes but only 1 follows, so getValue returns null instead of
        // reading past the array.
        assertNull(SKDERBase.getValue(new byte[]{0x04, 0x05, 0x01}));
        // 0x85 announces a five-byte length field, and getValueLength refuses it with -1.
        assertEquals(-1, SKDERBase.getValueLength(new byte[]{0x04, (byte) 0x85, 1, 1, 1, 1, 1}));
        // Tag 0x04 is OCTET STRING, not OBJECT IDENTIFIER, so der2str returns null.
        assertNull(SKDEROid.der2str(new byte[]{0x04, 0x01, 0x00}));
        // A lone arc cannot be encoded, because the first encoded OID byte combines the first two
        // arcs.
        assertNull(SKDEROid.str2value("2"));
        // A lone SEQUENCE tag with no length byte parses to an empty list rather than throwing.
        assertTrue(SKDERSequence.parse(new byte[]{0x30}).isEmpty());
    }
}
