/*
 * Builds and takes apart DER SEQUENCE elements. encode concatenates already-encoded children in
 * order and adds the SEQUENCE header. decode walks back-to-back TLVs from offset 0 and returns
 * only their values, while parse first skips the outer header and returns each child as a complete
 * TLV. Both readers stop silently at the first element that is malformed or runs past the buffer.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.util.Vector;

public class SKDERSequence extends SKDERBase {

    public static byte[] encode(Vector<byte[]> tlvValues) {
        int totalLen = 0;
        for (int i = 0; i < tlvValues.size(); i++) {
            totalLen += tlvValues.get(i).length;
        }

        byte[] buffer = new byte[totalLen];
        int offset = 0;
        for (int i = 0; i < tlvValues.size(); i++) {
            byte[] tlv = tlvValues.get(i);
            System.arraycopy(tlv, 0, buffer, offset, tlv.length);
            offset += tlv.length;
        }

        return encode(buffer);
    }

    public static byte[] encode(byte[] seq) {
        return encodeTLV(TAG_SEQUENCE, seq);
    }

    public static Vector<byte[]> decode(byte[] seq) {
        Vector<byte[]> vElems = new Vector<byte[]>();
        byte[] data;

        int offset = 0;
        while (offset < seq.length) {
            data = getValue(seq, offset);
            if (null == data) break;

            int headerLen = 1 + getLengthFieldLength(seq, offset);

            vElems.add(data);
            // Advances past the tag, the length field and the value to reach the next element.
            offset += headerLen + data.length;
        }

        return vElems;
    }

    public static Vector<byte[]> parse(byte[] data) {
        Vector<byte[]> vElems = new Vector<byte[]>();
        byte[] seqValue;
        int offset = 0;
        if (getValueLength(data) < 0) {
            return vElems;
        }
        offset += (1 + getLengthFieldLength(data));

        while (offset < data.length) {
            int len = getTotalLength(data, offset);
            // A child longer than the bytes left ends the walk, keeping the elements already
            // collected.
            if (len < 0 || len > data.length - offset) break;
            seqValue = new byte[len];

            System.arraycopy(data, offset, seqValue, 0, len);
            vElems.add(seqValue);

            offset += seqValue.length;
        }

        return vElems;
    }

}   //-- class SKDERSequence
