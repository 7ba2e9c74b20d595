package com.cyvevex.digipass.util;

/** The utilities that the banking interface calls; HexStringToBytes is VDS_Utils' own. */
public class VDS_UtilsPublic extends VDS_Utils {

    /** The server's time less this machine's, in seconds. */
    public static long getCSTimeShiftFromServerTime(long serverTime) {
        return serverTime - System.currentTimeMillis() / 1000;
    }

    public static String strReplaceAll(String text, String mask, String value) {
        return text.replace(mask, value);
    }
}
