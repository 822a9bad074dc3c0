/*
 * Static helpers for ASN.1 DER tag-length-value data. The readers take the length field at a given
 * offset in short or long form, copy out a value and measure a whole element; the writers encode
 * length fields and complete elements. The readers report malformed or truncated input by
 * returning -1 or null instead of throwing. getTotalLength, getValue and the sequence parser all
 * build on getValueLength and getLengthFieldLength, and the tag constants are the single-byte tags
 * that the subclasses pass to encodeTLV.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class SKDERBase {
    public static final byte TAG_BOOLEAN = 0x01;
    public static final byte TAG_INTEGER = 0x02;
    public static final byte TAG_BIT_STRING = 0x03;
    public static final byte TAG_OCTET_STRING = 0x04;
    public static final byte TAG_NULL = 0x05;
    public static final byte TAG_OID = 0x06;
    public static final byte TAG_ENUMERATED = 0x0a;

    public static final byte TAG_PRINTABLE_STRING = 0x13;   // 19
    public static final byte TAG_IA5_STRING = 0x16;         // 22
    public static final byte TAG_VISIBLE_STRING = 0x1a;     // 26

    public static final byte TAG_SEQUENCE = 0x30;

    ///////////////////////////////////////////////////////////////////////////////

    public static int getTotalLength(byte[] buffer) {
        return getTotalLength(buffer, 0);
    }

    /**
     * Tag byte plus length field plus value: for 30 82 01 00 the value length is 256 and the
     * length field is 3 bytes, giving 260.
     */
    public static int getTotalLength(byte[] buffer, int pos) {
        int vLen = getValueLength(buffer, pos);
        if (vLen < 0) {
            return -1;
        }
        int tl = 1;
        tl += getLengthFieldLength(buffer, pos);
        tl += vLen;
        return tl;
    }

    public static int getValueLength(byte[] buffer) {
        return getValueLength(buffer, 0);
    }

    public static int getValueLength(byte[] buffer, int offset) {
        int szValue = 0;

        // Both the tag and the first length byte must lie inside the buffer.
        if (offset < 0 || offset + 1 >= buffer.length) {
            return -1;
        }

        // Long form: the low 7 bits count the length bytes that follow, which are read big-endian,
        // so 82 01 00 gives 256. At most four are accepted, and a lone 0x80 yields a length of 0.
        if ((buffer[offset + 1] & 0x00ff) > 0x7F) {
            int num = (buffer[offset + 1] & 0x00ff) - 0x80;
            if (num > 4 || num > buffer.length - (offset + 2)) {
                return -1;
            }
            for (int i = 0; i < num; ++i) {
                szValue <<= 8;
                szValue += (buffer[offset + 2 + i] & 0x00ff);
            }
            // Four length bytes whose top bit is set wrap the int negative, and this is treated as
            // malformed.
            if (szValue < 0) {
                return -1;
            }
        } else {
            szValue = buffer[offset + 1];
        }

        return szValue;
    }


    public static byte[] getValue(byte[] buffer) {
        return getValue(buffer, 0);
    }

    public static byte[] getValue(byte[] buffer, int pos) {
        int vLen = getValueLength(buffer, pos);
        if (vLen < 0) {
            return null;
        }
        int szHeader = getLengthFieldLength(buffer, pos);
        // Rejects a declared length that would run past the end of the buffer.
        if (vLen > buffer.length - (pos + szHeader + 1)) {
            return null;
        }

        byte[] value = new byte[vLen];
        System.arraycopy(buffer, pos + szHeader + 1, value, 0, vLen);

        return value;
    }

    public static int getLengthFieldLength(byte[] buffer) {
        return getLengthFieldLength(buffer, 0);
    }

    /**
     * Counts the length field's bytes including the first one. It reads pos + 1 without a check,
     * so callers here call getValueLength first.
     */
    public static int getLengthFieldLength(byte[] buffer, int pos) {
        if ((buffer[pos + 1] & 0x00ff) > 0x7F) {
            return 1 + ((buffer[pos + 1] & 0x00ff) - 0x80);
        } else {
            return 1;
        }
    }

    /////////////////////////////////////////////////////////////
    //
    public static byte[] encodeLengthField(int len) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (len <= 0x7F) {
            buf.write((byte)len);
        } else {
            try {
                byte[] lengthBytesArray;
                // Example: 200 gives 00 C8 here and becomes 81 C8, while 256 gives 01 00 and
                // becomes 82 01 00.
                lengthBytesArray = BigInteger.valueOf(len).toByteArray();
                // DER takes the fewest length bytes: BigInteger's sign byte is dropped.
                if (lengthBytesArray[0] == 0) {
                    lengthBytesArray = Arrays.copyOfRange(lengthBytesArray, 1, lengthBytesArray.length);
                }

                buf.write(0x80 + lengthBytesArray.length);    //ASN.1 - 'Long form'
                buf.write(lengthBytesArray);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return buf.toByteArray();
    }

    public static byte[] encodeTLV(byte tag, byte[] value) {
        return encodeTLV(tag, value.length, value);
    }

    /**
     * nBytes is written as the length but the whole value array is copied, so callers must pass
     * its exact size.
     */
    public static byte[] encodeTLV(byte tag, int nBytes, byte[] value) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        try {
            buf.write(tag);
            // BIT STRING content starts with an unused-bits count, always 0 here, so the length
            // covers one extra byte: tag 0x03 with value AB gives 03 02 00 AB.
            if (tag == TAG_BIT_STRING) {
                int lastbits = 0;

                buf.write(encodeLengthField(nBytes + 1));
                buf.write(lastbits);

            } else {
                buf.write(encodeLengthField(nBytes));
            }
            buf.write(value);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return buf.toByteArray();
    }


}   //-- class SKDERBase
