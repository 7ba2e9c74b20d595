/*
 * Decodes an activation hex string under "xfad" in a caller's table and writes the derived fields
 * back into the same table. getActivationData runs the steps in a fixed order. It validates the
 * input and derives the type from the string length, then derives a key from "alea" and "chs". It
 * slices the string into a security vector, serial digits and one or two codes, and passes these
 * through vdsDESCipher only when "chs" is non-empty. Finally it checks the security vector against
 * the type and stores it as bytes under "sv".
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Hashtable;

public class VDS_FADManager {

    /**
     * Reads the first 14 hex characters as seven byte values written in decimal without padding,
     * so "0A01" contributes "101".
     */
    private static String hexToDecimalDigits(String hex) {
        String output = "";
        for (int i = 0; i < 7; i++) {
            int byteValue = VDS_Utils.HexFF_2_Int(hex.substring(i * 2, i * 2 + 2));
            output = output + Integer.toString(byteValue);
        }
        return output;
    }

    /**
     * Needs at least 21 bytes of hex: bytes 5 to 12 and 13 to 20 are ciphered as separate 8-byte
     * blocks and written back in place, leaving all other bytes unchanged.
     */
    private static String applyDesToHexString(byte[] vk, String value) {
        byte[] aValBytes = VDS_Utils.HexStringToBytes(value);
        byte[] output = new byte[16];

        byte[] data = new byte[8];
        System.arraycopy(aValBytes, 5, data, 0, data.length);

        data = VDS_Crypto.vdsDESCipher((byte) 9, vk, data, null);

        System.arraycopy(data, 0, output, 0, 8);
        System.arraycopy(aValBytes, 13, data, 0, 8);

        data = VDS_Crypto.vdsDESCipher((byte) 9, vk, data, null);

        System.arraycopy(data, 0, output, 8, 8);
        System.arraycopy(output, 0, aValBytes, 5, output.length);

        return VDS_Utils.BytesToHexString(aValBytes);
    }

    /**
     * Must run first because it sets "atype_int", which parseActivationFields reads, and it
     * defaults a missing "alea" to empty.
     */
    private void validateFADInput(Hashtable FADData) throws VDS_FADException {

        determineAtypeFields(FADData);

        if (!FADData.containsKey("alea")) { // If Alea not in FAD, add it.
            FADData.put("alea", "");
        }

        String alea = (String) FADData.get("alea");
        // An "alea" that is neither empty nor 64 characters gives -18; non-hex content in "xfad"
        // or "alea" gives -19.
        if ((alea.length() != 64) && (alea.length() != 0)) {
            throw new VDS_FADException(-18);
        }

        boolean isError = VDS_Utils.isHexa((String) FADData.get("xfad")) == false;
        isError |= VDS_Utils.isHexa((String) FADData.get("alea")) == false;
        if (isError) {
            throw new VDS_FADException(-19);
        }
    }

    private void encryptFieldsInTable(byte[] vk, Hashtable FADData) {
        FADData.put("sv_string", applyDesToHexString(vk, (String) FADData.get("sv_string")));
        FADData.put("acode1", encryptToDecimal(vk, (String) FADData.get("acode1")));

        if (FADData.containsKey("acode2")) {
            FADData.put("acode2", encryptToDecimal(vk, (String) FADData.get("acode2")));
        }
    }

    /**
     * The hash input is "alea" directly followed by "chs", so with the empty default only chs
     * contributes.
     */
    private static byte[] computeHashBytes(String alea, String chs) {
        alea = alea + chs;
        return VDS_Crypto.VDS_bHash(alea, 4, 16);
    }

    /**
     * Null and 20-character values pass through. Otherwise the first 16 hex characters are read as
     * two 32-bit halves, each written as 10 zero-padded decimal digits, so "00000001000000FF"
     * gives "00000000010000000255".
     */
    private static String toDecimal20Digits(String octetString) {
        String promoted64bitsString = octetString;
        if ((octetString != null) && (octetString.length() != 20)) {
            String upper = String.valueOf(Long.parseLong(octetString.substring(0, 8), 16));
            while (upper.length() < 10) {
                upper = "0" + upper;
            }
            String lower = String.valueOf(Long.parseLong(octetString.substring(8, 16), 16));
            while (lower.length() < 10) {
                lower = "0" + lower;
            }
            promoted64bitsString = upper + lower;
        }
        return promoted64bitsString;
    }

    /**
     * A 20-character value goes through from_20DEC_2_To_8Bytes and anything else through
     * HexStringToBytes; the ciphered block is returned in the 20-digit form.
     */
    private String encryptToDecimal(byte[] vk, String value) {
        byte[] eightBytesValue;
        if ((value == null) || (value.length() != 20)) {

            eightBytesValue = VDS_Utils.HexStringToBytes(value);
        } else {
            eightBytesValue = VDS_Utils.from_20DEC_2_To_8Bytes(value);
        }
        byte[] s = VDS_Crypto.vdsDESCipher((byte) 9, vk, eightBytesValue, null);

        String hexString = VDS_Utils.BytesToHexString(s);

        return toDecimal20Digits(hexString);
    }

    /**
     * Characters 0 to 111 form the security vector and 112 to 125 the serial bytes; acode1
     * follows, and acode2 directly after it when bit 0x20 is set.
     */
    private void parseActivationFields(Hashtable FADData) {
        String xfad = (String) FADData.get("xfad");
        int atypeInt = ((Integer) FADData.get("atype_int")).intValue();

        FADData.put("sv_string", xfad.substring(0, 112));

        if ((atypeInt & 0x40) == 64) {
            FADData.put("sns", hexToDecimalDigits(xfad.substring(112, 126)));
        }

        // Bit 0x02 selects 20-character codes, which pass through unchanged; 16-character hex
        // codes become 20 decimal digits.
        int acode_lng = 16;
        if ((atypeInt & 0x2) == 2) {
            acode_lng = 20;
        }
        FADData.put("acode1", toDecimal20Digits(xfad.substring(126, 126 + acode_lng)));
        if ((atypeInt & 0x20) == 32) {
            FADData.put("acode2", toDecimal20Digits(xfad.substring(126 + acode_lng, 126 + acode_lng * 2)));
        }
    }

    /**
     * Only the length selects the type, and adding 64 sets bit 0x40 in each case. For example, 166
     * gives 162 + 64 = 226 (0xE2), which has bits 0x02 and 0x20 for two 20-character codes, and
     * 126 + 40 = 166. Any unlisted length gives -20.
     */
    private static void determineAtypeFields(Hashtable FADData)
            throws VDS_FADException {
        String xfad = (String) FADData.get("xfad");
        String atypeStr;
        int atype;
        if (xfad.length() == 146) {
            atypeStr = "CUSTOM BASIC DEC_2";
            atype = 146;
        } else if (xfad.length() == 166) {
            atypeStr = "CUSTOM HIGH DEC_2";
            atype = 162;
        } else if (xfad.length() == 142) {
            atypeStr = "CUSTOM BASIC HEX";
            atype = 144;
        } else if (xfad.length() == 158) {
            atypeStr = "CUSTOM HIGH HEX";
            atype = 160;
        } else {
            throw new VDS_FADException(-20);
        }
        atype += 64;

        atype &= 0xFF;
        FADData.put("atype_string", atypeStr);
        FADData.put("atype_int", Integer.valueOf(atype));
    }

    /**
     * Compares the type byte at hex characters 44 and 45 bit by bit, with distinct codes for 0x40,
     * 0x80, 0x10 and 0x20 and -90 for any other difference.
     */
    private static void checkSVMatchesAtype(Hashtable FADData)
            throws VDS_FADException {
        String sv = (String) FADData.get("sv_string");
        int atypeInt = ((Integer) FADData.get("atype_int")).intValue();

        int svAtype = VDS_Utils.HexFF_2_Int(sv.substring(44, 46));
        svAtype &= 0xFF;

        if ((svAtype & 0x40) != (atypeInt & 0x40)) {
            throw new VDS_FADException(-91);
        }

        if ((svAtype & 0x80) != (atypeInt & 0x80)) {
            throw new VDS_FADException(-92);
        }

        if ((svAtype & 0x10) != (atypeInt & 0x10)) {
            throw new VDS_FADException(-93);
        }

        if ((svAtype & 0x20) != (atypeInt & 0x20)) {
            throw new VDS_FADException(-94);
        }

        if ((svAtype & 0x0) != (atypeInt & 0x0)) {
            throw new VDS_FADException(-95);
        }

        if (svAtype != atypeInt) {
            throw new VDS_FADException(-90);
        }

        int oKSV = VDS_Utils.isSVCorrect(sv);
        if (oKSV < 0) {
            throw new VDS_FADException(oKSV);
        }

        // The byte form is stored under "sv" only after every check passes, and runActivate reads
        // it from there.
        FADData.put("sv", VDS_Utils.HexStringToBytes(sv));
    }

    public void getActivationData(Hashtable fadData)
            throws VDS_FADException {

        validateFADInput(fadData);

        String alea = (String) fadData.get("alea");
        String chs = (String) fadData.get("chs");
        byte[] vk = computeHashBytes(alea, chs);

        parseActivationFields(fadData);

        // The key is computed regardless, but the cipher step is skipped when "chs" is null or
        // empty.
        if ((chs != null) && ("".compareTo(chs) != 0)) {
            encryptFieldsInTable(vk, fadData);
        }
        // Runs on the possibly ciphered vector, so the type byte must match after that step.
        checkSVMatchesAtype(fadData);
    }
}
