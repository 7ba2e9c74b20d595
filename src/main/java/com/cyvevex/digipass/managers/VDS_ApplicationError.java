/*
 * Holds the outcome of a token operation: an error code, where 0 means success, with the PIN
 * attempts left (0 unless given) or the library output (null unless given).
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DigipassOutput;

public class VDS_ApplicationError {

    private int errorCode;
    private int attemptsLeft;
    private DigipassOutput output;

    public VDS_ApplicationError(int errorCode) {
        this.errorCode = errorCode;
    }

    public VDS_ApplicationError(int errorCode, int attemptsLeft) {
        this.errorCode = errorCode;
        this.attemptsLeft = attemptsLeft;
    }

    /**
     * A null output throws NullPointerException here, because its return code becomes the error
     * code.
     */
    public VDS_ApplicationError(DigipassOutput output) {
        this.output = output;
        this.errorCode = output.getReturnCode();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public DigipassOutput getOutput() {
        return output;
    }
}
