/*
 * Drives the banking app's flow from the command line through VI_ApplicationManager: activate with
 * the PIN and activation password, stop on any non-zero result, then generate an OTP and a
 * signature over the comma-separated fields, print whether the bank accepts each, and reset all
 * stored data.
 */
package com.solvavo.kbanking;

import com.solvavo.vascointerface.VI_ApplicationManager;

import java.io.IOException;

/** The banking app's part: java com.solvavo.kbanking.Example PIN ACTIVATION_PASSWORD FIELD1,FIELD2 */
public class Example {

	public static void main(String[] args) throws IOException {
		String pin = args[0];
		String fields = args[2];
		int activation = VI_ApplicationManager.Activate(pin, args[1]);
		System.out.println("Activation: " + activation);
		if (activation != 0) {
			return;
		}
		int otp = VI_ApplicationManager.generateOTP(pin);
		System.out.println("OTP " + otp + " accepted by the bank: " + VI_ApplicationManager.validateOTP(otp));
		int signature = VI_ApplicationManager.generateSignature(pin, fields);
		System.out.println("Signature " + signature + " over " + fields + " accepted by the bank: "
				+ VI_ApplicationManager.validateSign(signature, fields));
		System.out.println("Reset: " + VI_ApplicationManager.clearAllData());
	}
}
