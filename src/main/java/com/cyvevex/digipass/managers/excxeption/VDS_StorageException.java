/*
 * Checked exception carrying a numeric storage error code; the manager test's storage throws -40
 * from a failing write.
 */
package com.cyvevex.digipass.managers.excxeption;

public class VDS_StorageException extends Exception {

    private final int errorCode;

    public VDS_StorageException(int errorCode) {
        super("Storage error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
