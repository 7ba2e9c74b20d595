/*
 * Runs the app's whole flow through the static VI_ApplicationManager against a DemoBankingServer
 * reached over HTTP on the port of the demoBanking.url system property: activation, OTP and
 * signature generation checked by the bank, then reset. Each step depends on the one before it, so
 * the order matters.
 */
package com.solvavo.vascointerface;

import static org.junit.jupiter.api.Assertions.*;

import com.solvavo.demobanking.DemoBankingServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.junit.jupiter.api.Test;

/** The banking app's flow against the bank's server stand-in, at the address that demoBanking.url names. */
class VI_ApplicationManagerTest {

	private static final String PASSWORD = "act-pwd";
	private static final String PIN = "2580";
	private static final String FIELDS = "1000,BE71096123456769";

	@Test
	void activatesGeneratesAndValidatesThenResets() throws Exception {
		// Before the server starts, Activate returns the ordinal of ERR_IN_CONNECTION, so failures
		// come back as VI_Globals ordinals.
		assertEquals(VI_Globals.ERR_IN_CONNECTION.ordinal(), VI_ApplicationManager.Activate(PIN, PASSWORD));
		int port = new URL(System.getProperty("demoBanking.url")).getPort();
		DemoBankingServer.main(new String[] { String.valueOf(port), PASSWORD });

		assertNotEquals(0, VI_ApplicationManager.Activate(PIN, "wrong-pwd"));
		// A wrong password leaves byte 1 of the stored dynamic vector at 0, the value before
		// activation.
		assertEquals(0, VI_RecordStoreStorage.getTable().get("dv")[1]);
		PrintStream console = System.out;
		// Standard output is captured during activation so that the test can show the password is
		// never printed.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		try {
			assertEquals(0, VI_ApplicationManager.Activate(PIN, PASSWORD));
		} finally {
			System.setOut(console);
		}
		assertFalse(log.toString().contains(PASSWORD));
		assertEquals(0, VI_ApplicationManager.Activate(PIN, PASSWORD)); // already activated

		// A wrong PIN yields the ordinal of ERR_UNKNOWN instead of an OTP.
		assertEquals(VI_Globals.ERR_UNKNOWN.ordinal(), VI_ApplicationManager.generateOTP("1357"));
		int otp = VI_ApplicationManager.generateOTP(PIN);
		assertTrue(VI_ApplicationManager.validateOTP(otp));
		assertFalse(VI_ApplicationManager.validateOTP(otp + 1));

		int signature = VI_ApplicationManager.generateSignature(PIN, FIELDS);
		assertTrue(VI_ApplicationManager.validateSign(signature, FIELDS));
		// The same signature fails over a different account field, so the fields are part of what
		// is signed.
		assertFalse(VI_ApplicationManager.validateSign(signature, "1000,BE00000000000000"));

		assertEquals(0, VI_ApplicationManager.clearAllData());
		// After the reset the bank holds no token and rejects the earlier OTP.
		assertFalse(VI_ApplicationManager.validateOTP(otp));
	}
}
