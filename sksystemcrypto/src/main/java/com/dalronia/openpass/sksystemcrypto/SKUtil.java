/*
 * Static conversions between byte arrays, lowercase hex strings and Base64 strings. The Base64
 * conversions use Android's Base64 with NO_WRAP, so no line breaks are emitted.
 */
package com.dalronia.openpass.sksystemcrypto;

import android.util.Base64;

public class SKUtil {
    /**
     * binary 형태의 입력 값을 hex 코드 형태의 문자열로 변환
     *
     * @param binaryData  입력 binary 값
     * @return 입력값의 hex코드 문자열 값
     */
    public static String bin2hex(byte[] binaryData) {
        // Null input gives the literal text "null", not a null reference.
        if (binaryData == null) return "null";
        StringBuilder buf = new StringBuilder();
        for( byte d : binaryData ) {
            // Masking with 0xFF makes negative bytes print as two digits, so -1 becomes "ff" and
            // 10 becomes "0a".
            buf.append(String.format("%02x", d & 0xFF));
        }
        return buf.toString();
    }

    /**
     * binary 형태의 입력 값을 base64 형태의 문자열로 변환
     *
     * @param binaryData  입력 binary 값
     * @return 입력값의 base64 변환값
     */
    public static String bin2b64(byte[] binaryData) {
        return Base64.encodeToString(binaryData, Base64.NO_WRAP);
    }

    /**
     * hex 코드형태의 문자열을 binary 값으로 변환
     *
     * @param hexData  입력 hex 형태의 문자열
     * @return 변환된 binary 값
     */
    public static byte[] hex2bin(String hexData) {
        // An odd length drops the last character, so "abc" yields one byte, 0xab. A non-hex pair
        // throws NumberFormatException.
        byte[] bin = new byte[hexData.length() / 2];
        for (int i = 0; i < bin.length; i++) {
            bin[i] = (byte) Integer.parseInt(hexData.substring(2 * i, 2 * i + 2), 16);
        }
        return bin;
    }

    /**
     * hex 코드형태의 문자열을 base64 형태의 문자열로 변환
     *
     * @param hexData  입력 hex 형태의 문자열
     * @return 변환된 base64 형태의 문자열
     */
    public static String hex2b64(String hexData) {
        // Same as bin2b64 applied to hex2bin's output, with the same odd-length and bad-digit
        // behaviour.
        return Base64.encodeToString(hex2bin(hexData), Base64.NO_WRAP);
    }

    /**
     * base64 형태의 문자열을 hex 코드형태의 문자열로 변환
     *
     * @param base64Data  입력 base64 형태의 문자열
     * @return 변환된 hex 형태의 문자열
     */
    public static String b642hex(String base64Data) {
        return bin2hex(b642bin(base64Data));
    }

    /**
     * base64 형태의 문자열을 binary 값으로 변환
     *
     * @param base64Data  입력 base64 형태의 문자열
     * @return 변환된 binary 값
     */
    public static byte[] b642bin(String base64Data) {
        // Invalid Base64 makes Android's Base64.decode throw IllegalArgumentException.
        return Base64.decode(base64Data, Base64.NO_WRAP);
    }

}
