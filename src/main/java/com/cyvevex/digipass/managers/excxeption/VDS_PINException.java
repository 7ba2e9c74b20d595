/*
 * Checked exception for a PIN failure, carrying the error code and the attempts left;
 * VDS_PINManager throws it with -15 when the PIN is null or not all digits.
 */
package com.cyvevex.digipass.managers.excxeption;

public class VDS_PINException extends Exception {

    private final int errorCode;
    private final int attemptsLeft;

    public VDS_PINException(int errorCode, int attemptsLeft) {
        super("PIN error " + errorCode + ", attempts left " + attemptsLeft);
        this.errorCode = errorCode;
        this.attemptsLeft = attemptsLeft;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }
}
