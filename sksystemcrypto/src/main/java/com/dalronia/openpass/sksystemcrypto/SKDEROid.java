/*
 * Converts object identifiers between dotted text and DER encoding. str2value packs the first two
 * arcs into one number and writes each later arc in base 128, most significant group first, with
 * the top bit set on every byte except the last; str2der then adds the OID tag. value2str reverses
 * this packing: it accumulates in a long and switches to BigInteger for arcs too large for a long.
 * der2str checks the tag and extracts the value before calling value2str.
 */
package com.dalronia.openpass.sksystemcrypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class SKDEROid extends SKDERBase {

    static final String OID_CERT_POLICY_5  = "1.2.410.200004.5.1.1.5";
    static final String OID_CERT_POLICY_7A = "1.2.410.200004.5.1.1.7";
    static final String OID_CERT_POLICY_7B = "1.2.410.200004.5.1.1.7";
    static final String OID_CERT_POLICY_7C = "1.2.410.200004.5.1.1.7";



    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  OID 관련 함수
    //
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String der2str(byte[] oidTLV) {
        return der2str(oidTLV, 0);
    }

    public static String der2str(byte[] oidTLV, int pos) {
        // pos must lie inside the array; a different tag or a malformed length gives null.
        if (oidTLV[pos] != SKDERBase.TAG_OID) {
            // OID 태그가 아니다.
            return null;
        }

        byte[] oid = getValue(oidTLV, pos);
        if (oid == null) {
            return null;
        }

        return value2str(oid);
    }

    public static byte[] str2der(String oidStr) {
        byte[] oid = str2value(oidStr);

        return encodeTLV(TAG_OID, oid);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public static byte[] str2value(String oidStr) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        String[] dotElem;

        if (oidStr == null) return null;
        // A string without a dot, such as a single arc, is rejected.
        if (!oidStr.contains(".")) return null;

        dotElem = oidStr.split("\\.");  //-- '.' 기호로 문자열 분리 배열

        for (int i = 0; i < dotElem.length; i++) {
            if (i == 0) {
                // 첫 번째 값에 40을 곱하고 두 번째 값을 더한다.
                int number = Integer.parseInt(dotElem[0]) * 40 + Integer.parseInt(dotElem[1]);
                // For "1.2" this writes 42 (0x2A); the increment below skips the second arc
                // because it is already folded into this byte.
                buf.write(number);
                i++;
                continue;
            }
            int number = Integer.parseInt(dotElem[i]);

            // Arcs below 0x7F fit in one byte with the top bit clear; 0x7F itself takes the path
            // below and also comes out as a single byte.
            if (number < 0x7F) {    // 7F
                buf.write(number);
                continue;
            }

            // Example: 840 is 1101001000. It is padded to 14 bits, split from the end into 1001000
            // (0x48) and 0000110 (6), marked as 0x48 and 0x86, then reversed to 86 48.
            String strBin = Integer.toBinaryString(number);

            // 7자리 단위로 맞추기 위해 앞에 0을 추가한다.
            int r = strBin.length()%7;
            for (int k = 0; r != 0 && k < 7 - r; k++) {
                strBin = "0" + strBin;
            }

            int idx = 0;
            ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
            while (strBin.length() > 0) {
                // 뒤에서 7자씩...
                String strBin7 = strBin.substring(strBin.length() - 7);
                strBin = strBin.substring(0, strBin.length() - 7);

                // Seven bits always fit in a positive byte. Adding 0x80 wraps the byte negative,
                // but write keeps only its low 8 bits.
                byte content = Byte.parseByte(strBin7, 2);
                if (idx == 0) {
                    idx++;  //--  첫번째 바이트가 가장 낮은 바이트 이므로 MSB를 1로 설정하지 않는다.
                } else {
                    content += 0x80;    // 첫번째 바이트를 제외하고 MSB를 1로 설정한다.
                }

                tmpBuf.write(content);
            }

            // The groups were collected least significant first, so they are written out in
            // reverse.
            byte[] tmpArray = tmpBuf.toByteArray();
            for (int k = 0; k < tmpArray.length; k++) {
                buf.write(tmpArray[tmpArray.length - (k + 1)]);
            }
        }

        return buf.toByteArray();
    }

    public static String value2str(byte[] oid) {
        StringBuffer oidStrBuf = new StringBuffer();
        long l = 0;
        BigInteger bigI = null;
        boolean first = true;

        for (int i = 0; i != oid.length; i++) {
            int b = oid[i] & 0xff;  // 부호 없는 값으로 변환

            // Above this threshold, another 7-bit shift could leave the range of a signed long, so
            // accumulation moves to BigInteger.
            if (l <= OVERFLOW_THRESHOLD) {
                l += (b & 0x7f);
                if ((b & 0x80) == 0) {
                    // 최상위 비트가 0이면 이 값의 마지막 바이트이다.
                    if (first) {
                        // The first value packs two arcs: below 40 the first arc is 0, below 80 it
                        // is 1, and otherwise it is 2 with the rest going to the second arc. Bytes
                        // 2A 86 48 give 42, then 6 shifted by 7 plus 72, yielding 1.2.840.
                        if (l < 40) {
                            oidStrBuf.append('0');
                        } else if (l < 80) {
                            oidStrBuf.append('1');
                            l -= 40;
                        } else {
                            oidStrBuf.append('2');
                            l -= 80;
                        }
                        first = false;
                    }

                    oidStrBuf.append('.');
                    oidStrBuf.append(l);
                    l = 0;

                } else {
                    // 다음 7 비트를 확장함
                    l = l << 7;
                }

            } else {
                if (bigI == null) bigI = BigInteger.valueOf(l);
                bigI = bigI.or(BigInteger.valueOf(b & 0x7f));
                if ((b & 0x80) == 0) {
                    // A first value this large can only come from a first arc of 2.
                    if (first) {
                        oidStrBuf.append('2');
                        bigI = bigI.subtract(BigInteger.valueOf(80));
                        first = false;
                    }

                    oidStrBuf.append('.');
                    oidStrBuf.append(bigI);
                    bigI = null;
                    l = 0;

                } else {
                    // 다음 7 비트를 확장함
                    bigI = bigI.shiftLeft(7);
                }
            }
        }

        return oidStrBuf.toString();
    }

    /////////////////////////////////////////////////////////////////
    //
    //  이 값을 넘으면 long 대신 BigInteger로 계산한다.
    private static final long OVERFLOW_THRESHOLD = 72057594037927808L;

}   //-- class SKDEROid
