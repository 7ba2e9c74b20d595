/*
 * Stand-in for the token library's DigipassOutput, which can't be had here: the result of a
 * DP4Java call (a return code, or a response with its counter, or the token information table).
 */
package com.cyvevex.digipass.api;

import java.util.Hashtable;

public class DigipassOutput {

    private int returnCode;
    private String dpResponse;
    private Hashtable table;

    public DigipassOutput(int returnCode) {
        this.returnCode = returnCode;
    }

    public DigipassOutput(String dpResponse, String rhc) {
        this.dpResponse = dpResponse;
    }

    public DigipassOutput(Hashtable table) {
        this.table = table;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getDpResponse() {
        return dpResponse;
    }

    public Hashtable getTable() {
        return table;
    }
}
