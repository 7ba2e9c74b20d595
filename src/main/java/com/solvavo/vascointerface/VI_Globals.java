/*
 * Callers return ordinal(), so ERR_OK is 0 through ERR_XFAD at 4; reordering the constants changes
 * those numbers.
 */
package com.solvavo.vascointerface;

public class VI_Globals {
	public enum errorCodes{ERR_OK,ERR_WRONG_PARAMETERS,ERR_UNKNOWN,ERR_IN_CONNECTION,ERR_XFAD};
	
	public static errorCodes
		ERR_OK = errorCodes.ERR_OK,
		ERR_WRONG_PARAMETERS =errorCodes.ERR_WRONG_PARAMETERS,
		ERR_UNKNOWN =errorCodes.ERR_UNKNOWN,	
		ERR_IN_CONNECTION = errorCodes.ERR_IN_CONNECTION,
		ERR_XFAD= errorCodes.ERR_XFAD;
	
}
