/*
 * Checked exception carrying a numeric FAD error code, which its message also shows.
 */
package com.cyvevex.digipass.managers.excxeption;

public class VDS_FADException extends Exception {

    private final int errorCode;

    public VDS_FADException(int errorCode) {
        super("FAD error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
