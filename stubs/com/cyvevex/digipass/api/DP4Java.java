/*
 * Stand-in for the token library's DP4Java, which can't be had here. It does the work that the
 * project's callers rely on, as ../shared/DESIGN.md lays it out: the serial number in the dynamic
 * vector, activation by activation codes, and HMAC-SHA1 one-time passwords and signatures.
 */
package com.cyvevex.digipass.api;

import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DP4Java {

    public String getDPSerNumb(byte[] sv, byte[] dv) {
        String serial = "";
        for (int i = 2; i <= 8; i++) {
            serial = serial + dv[i];
        }
        return serial;
    }

    /** The first 7 digits of the code into dv[2..8]. */
    public void setDPSerNumb(String code, byte[] dv) {
        for (int i = 0; i < 7; i++) {
            dv[2 + i] = (byte) (code.charAt(i) - '0');
        }
    }

    public boolean isHighSecurity(byte[] sv) {
        return (sv[22] & 0x20) != 0;
    }

    /** Activation codes of a token: HMAC-SHA1 of its serial digits; bytes 0..7 acode1, 8..15 acode2. */
    public static byte[] computeActivationCodes(byte[] secret, String serial) {
        return Arrays.copyOf(hmacSha1(secret, serial.getBytes(StandardCharsets.US_ASCII)), 16);
    }

    /** code: 7 serial digits, acode1 (20 digits), and acode2 (20 digits) for high security. */
    public int vdsActivate(byte[] sv, String code, byte[] pinKey, byte[] dv) {
        int codes = isHighSecurity(sv) ? 2 : 1;
        if (code.length() != 7 + 20 * codes) {
            return -30;
        }
        byte[] secret = Arrays.copyOfRange(sv, 5, 21);
        byte[] expected = computeActivationCodes(secret, code.substring(0, 7));
        for (int i = 0; i < codes; i++) {
            byte[] acode = VDS_Utils.from_20DEC_2_To_8Bytes(code.substring(7 + 20 * i, 27 + 20 * i));
            if (!Arrays.equals(acode, 0, 8, expected, 8 * i, 8 * i + 8)) {
                return -30;
            }
        }
        System.arraycopy(VDS_Crypto.vdsDESCipher((byte) 9, pinKey, secret, null), 0, dv, 24, 16);
        dv[1] = 1;
        Arrays.fill(dv, 10, 18, (byte) 0);
        return 0;
    }

    public DigipassOutput vdsGenPassword(byte[] sv, byte[] dv, byte[] challenge, byte[] pinKey, long timeShift) {
        return generate(1, sv, dv, challenge, pinKey, timeShift);
    }

    public DigipassOutput vdsGenSignature(byte[] sv, byte[] dv, byte[] data, byte[] pinKey, long timeShift) {
        return generate(2, sv, dv, data, pinKey, timeShift);
    }

    private DigipassOutput generate(int application, byte[] sv, byte[] dv, byte[] data, byte[] pinKey, long timeShift) {
        if (dv[1] != 1) {
            return new DigipassOutput(-31);
        }
        byte[] secret = VDS_Crypto.vdsDESCipher((byte) 8, pinKey, Arrays.copyOfRange(dv, 24, 40), null);
        long codeword = VDS_Utils.getCodewordAppi(sv, application);
        long counter = Long.parseLong(VDS_Utils.getCounterDECValFromDV(dv, application));
        long factor = ((codeword & 0x8000L) != 0) ? (System.currentTimeMillis() / 1000 + timeShift) / 30 : counter;
        String response = computeResponse(secret, factor, data, (int) (codeword & 0xF));
        counter++;
        int at = (application == 1) ? 10 : 14;
        for (int i = 0; i < 4; i++) {
            dv[at + i] = (byte) (counter >>> (24 - 8 * i));
        }
        return new DigipassOutput(response, Long.toString(counter));
    }

    /** HMAC-SHA1 over the 8-byte moving factor and the data, RFC 4226 truncation, zero-padded digits. */
    public static String computeResponse(byte[] secret, long factor, byte[] data, int digits) {
        int dataLength = (data == null) ? 0 : data.length;
        ByteBuffer message = ByteBuffer.allocate(8 + dataLength).putLong(factor);
        if (data != null) {
            message.put(data);
        }
        byte[] mac = hmacSha1(secret, message.array());
        int offset = mac[19] & 0xF;
        long binary = ((mac[offset] & 0x7FL) << 24) | ((mac[offset + 1] & 0xFFL) << 16)
                | ((mac[offset + 2] & 0xFFL) << 8) | (mac[offset + 3] & 0xFFL);
        String response = Long.toString(binary % (long) Math.pow(10, digits));
        while (response.length() < digits) {
            response = "0" + response;
        }
        return response;
    }

    private static byte[] hmacSha1(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String vdsGetErrorText(int errorCode) {
        if (errorCode < -2000) {
            errorCode += 2000;
        }
        switch (errorCode) {
            case 0: return "No error";
            case -11: return "Wrong PIN";
            case -12: return "Token locked after too many wrong PINs";
            case -13: return "PIN too short";
            case -14: return "PIN too weak";
            case -15: return "PIN must be digits only";
            case -18: return "Alea must be 64 hex digits";
            case -19: return "FAD or alea not hexadecimal";
            case -20: return "Wrong FAD length";
            case -21: return "Wrong security vector";
            case -30: return "Wrong activation code";
            case -31: return "Token not activated";
            case -35: return "No dynamic vector";
            case -90: case -91: case -92: case -93: case -94: case -95:
                return "Security vector does not match the activation type";
            default: return "Unknown error";
        }
    }
}
