/*
 * Static helpers for hex and decimal conversion, for reading codewords out of the security vector
 * and event counters out of the dynamic vector at fixed offsets, and for a GMT timestamp.
 */
package com.cyvevex.digipass.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VDS_Utils {

    public static int HexFF_2_Int(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static byte[] HexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits make each byte; an odd last digit is dropped, and values above 7F
            // wrap to negative, so FF gives -1.
            bytes[i] = (byte) HexFF_2_Int(hex.substring(i * 2, i * 2 + 2));
        }
        return bytes;
    }

    public static String BytesToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF makes -1 print as FF rather than sign-extended.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static boolean isHexa(String value) {
        // The empty string matches, so it counts as hex.
        return value.matches("[0-9A-Fa-f]*");
    }

    /** 0 for a security vector of 112 hex digits, a negative code otherwise. */
    public static int isSVCorrect(String sv) {
        // 112 hex digits are the 56 bytes of a security vector.
        return ((sv.length() == 112) && isHexa(sv)) ? 0 : -21;
    }

    /** Two 10-digit decimal numbers to 8 bytes, big-endian. */
    public static byte[] from_20DEC_2_To_8Bytes(String value) {
        // Needs at least 20 characters; each half keeps only its low 32 bits, so a half above
        // 4294967295 loses its top bits.
        long upper = Long.parseLong(value.substring(0, 10));
        long lower = Long.parseLong(value.substring(10, 20));
        byte[] bytes = new byte[8];
        for (int i = 0; i < 4; i++) {
            // Shifts of 24, 16, 8 and 0 write the most significant byte first; for example, upper
            // 258 gives 00 00 01 02.
            bytes[i] = (byte) (upper >>> (24 - 8 * i));
            bytes[i + 4] = (byte) (lower >>> (24 - 8 * i));
        }
        return bytes;
    }

    /** "1234" gives {4, 1, 2, 3, 4}. */
    public static byte[] DigitsToBytesLngIn0(String digits) {
        byte[] bytes = new byte[digits.length() + 1];
        bytes[0] = (byte) digits.length();
        for (int i = 0; i < digits.length(); i++) {
            bytes[i + 1] = (byte) (digits.charAt(i) - '0');
        }
        return bytes;
    }

    public static long getCodewordAppi(byte[] sv, int applicationIndex) {
        // Application 1 reads sv[39..40] and any other index reads sv[48..49]; bytes 80 08 give
        // 0x8008.
        int at = (applicationIndex == 1) ? 39 : 48;
        return ((sv[at] & 0xFF) << 8) | (sv[at + 1] & 0xFF);
    }

    /** The event counter of an application, as decimal text. */
    public static String getCounterDECValFromDV(byte[] dv, int applicationIndex) {
        // Application 1 reads dv[10..13] and any other index reads dv[14..17], as an unsigned
        // big-endian 32-bit value.
        int at = (applicationIndex == 1) ? 10 : 14;
        long counter = 0;
        for (int i = 0; i < 4; i++) {
            counter = (counter << 8) | (dv[at + i] & 0xFF);
        }
        return Long.toString(counter);
    }

    public static String getFormattedGMTDateTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
