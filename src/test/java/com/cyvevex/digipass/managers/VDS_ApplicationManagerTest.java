/*
 * Tests VDS_ApplicationManager against a DemoBankingServer object called directly, without HTTP.
 * Each test activates a fresh manager on the FAD that the bank issues. The tests then cover PIN
 * attempts and locking, PIN change, the token information table, and a failed storage write
 * surfacing as -40. Every error code checked through errorOf or activate must also map to a known
 * message.
 */
package com.cyvevex.digipass.managers;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvevex.digipass.managers.excxeption.VDS_StorageException;
import com.cyvevex.digipass.util.VDS_Utils;
import com.solvavo.demobanking.DemoBankingServer;
import com.solvavo.vascointerface.VI_RecordStoreStorage;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class VDS_ApplicationManagerTest {

    private static final String PASSWORD = "act-pwd";
    private static final String PIN = "2580";

    private final DemoBankingServer bank = new DemoBankingServer(PASSWORD);
    /**
     * The FAD is the hex after xfad= with its semicolon dropped: 112 digits of security vector,
     * then 14 digits of serial (one byte per digit), then the activation codes.
     */
    private final String fad = bank.answer("/demoBanking/activatevasco", null).split("xfad=")[1].replace(";", "");
    private VDS_ApplicationManager manager;
    /**
     * The storage's write reads this flag on every call, so a test can make writes fail after
     * activation has succeeded.
     */
    private boolean writeFails;

    /** Activates as VI_ApplicationManager does: the storage's "sv" from the FAD, runActivate, setSV. */
    private int activate(String xfad, String alea) {
        VI_RecordStoreStorage records = new VI_RecordStoreStorage();
        IVDS_Storage storage = new IVDS_Storage() { // the app's storage, whose write fails while writeFails is set
            public String getString(String key) { return records.getString(key); }
            public byte[] getBytes(String key) { return records.getBytes(key); }
            public void setString(String key, String value) { records.setString(key, value); }
            public void setBytes(String key, byte[] value) { records.setBytes(key, value); }
            public void update() { records.update(); }
            public void write() throws VDS_StorageException {
                if (writeFails) {
                    throw new VDS_StorageException(-40);
                }
                records.write();
            }
            public void close() { }
        };
        manager = new VDS_ApplicationManager(storage);
        // The security vector from the FAD's first 112 hex digits is stored before runActivate,
        // and setSV hands the manager the same bytes afterwards, in the order the app uses.
        storage.setBytes("sv", VDS_Utils.HexStringToBytes(xfad.substring(0, 112)));
        Hashtable data = new Hashtable();
        data.put("PIN", PIN);
        data.put("chs", PASSWORD);
        data.put("xfad", xfad);
        if (alea != null) {
            data.put("alea", alea);
        }
        int code = manager.runActivate(data).getErrorCode();
        manager.setSV(VDS_Utils.HexStringToBytes(xfad.substring(0, 112)));
        // Any result, success or not, must map to a known message.
        assertNotEquals("Unknown error", manager.getErrorMessage(code));
        return code;
    }

    private int errorOf(VDS_ApplicationError error) {
        assertNotEquals("Unknown error", manager.getErrorMessage(error.getErrorCode()));
        return error.getErrorCode();
    }

    private boolean bankAccepts(String otp) {
        return bank.answer("/demoBanking/validateotp", "otp=" + otp).startsWith("status=0");
    }

    @Test
    void refusesMalformedFAD() {
        // Dropping two digits breaks the length (-20), a G at position 150 breaks the hex (-19),
        // and a 4-digit alea is refused (-18). Changing security vector byte 22 (hex digits
        // 44..45) from E0 to E2 or D0 gives -90 or -93. After all of these the manager is still
        // not activated.
        assertEquals(-20, activate(fad.substring(2), null));
        assertEquals(-19, activate(fad.substring(0, 150) + "G" + fad.substring(151), null));
        assertEquals(-18, activate(fad, "ABCD"));
        assertEquals(-90, activate(fad.substring(0, 44) + "E2" + fad.substring(46), null));
        assertEquals(-93, activate(fad.substring(0, 44) + "D0" + fad.substring(46), null));
        assertTrue(manager.isNotActivated());
    }

    @Test
    void validatePINCountsAttemptsAndLocks() {
        assertEquals(0, activate(fad, null));
        assertTrue(manager.isActivated());
        assertTrue(manager.isHighSecurity());
        assertEquals(4, manager.getPINMinLength());
        String serial = "";
        for (int i = 0; i < 7; i++) {
            serial += manager.getSNS()[i];
            // Each serial digit is one FAD byte right after the security vector, so hex digits
            // 112..125 give the seven digits.
            assertEquals(VDS_Utils.HexFF_2_Int(fad.substring(112 + 2 * i, 114 + 2 * i)), manager.getSNS()[i]);
        }
        assertTrue(manager.isSNsInDV());
        assertEquals(serial, manager.getDPSerialNumber());

        assertEquals(0, errorOf(manager.validatePIN(PIN)));
        VDS_ApplicationError wrong = manager.validatePIN("1357");
        assertEquals(-11, errorOf(wrong));
        assertEquals(2, wrong.getAttemptsLeft());
        // A correct PIN puts the count back to 3, so the next wrong PIN again leaves 2.
        assertEquals(0, manager.validatePIN(PIN).getErrorCode()); // restores the attempts
        assertEquals(2, manager.validatePIN("1357").getAttemptsLeft());
        assertEquals(1, manager.validatePIN("1357").getAttemptsLeft());
        // A PIN with a non-digit is refused with -15 and takes no attempt, so the next wrong PIN
        // goes from 1 to 0.
        assertEquals(-15, errorOf(manager.validatePIN("12a4")));
        assertEquals(0, manager.validatePIN("1357").getAttemptsLeft());
        // With no attempts left the token is locked: it reports invalid OTPs, no longer counts as
        // activated, and refuses even the right PIN with -12.
        assertTrue(manager.isGenInvalidOTP());
        assertFalse(manager.isActivated());
        assertEquals(-12, errorOf(manager.validatePIN(PIN)));
    }

    @Test
    void runChangePINKeepsTheTokenUnderTheNewPIN() {
        assertEquals(0, activate(fad, null));
        // The wrong old PIN costs an attempt. Repeated digits and an ascending run are weak (-14),
        // and three digits fall under the minimum length of 4 (-13).
        assertEquals(-11, errorOf(manager.runChangePIN("1357", "4826")));
        assertEquals(-14, errorOf(manager.runChangePIN(PIN, "1111")));
        assertEquals(-14, errorOf(manager.runChangePIN(PIN, "1234")));
        assertEquals(-13, errorOf(manager.runChangePIN(PIN, "482")));
        // Restores the attempt that the wrong old PIN used, before the real change.
        assertEquals(0, manager.validatePIN(PIN).getErrorCode());

        assertEquals(0, manager.runChangePIN(PIN, "4826").getErrorCode());
        // After the change the old PIN fails, and the new one yields an OTP that the bank accepts,
        // so the token keeps working under the new PIN.
        assertEquals(-11, manager.runAppli1(PIN, 0).getErrorCode());
        VDS_ApplicationError otp = manager.runAppli1("4826", 0);
        assertEquals(0, otp.getErrorCode());
        assertTrue(bankAccepts(otp.getOutput().getDpResponse()));
    }

    @Test
    void runDPInfoListsTheTokenAndCountsOTPs() {
        // codeword 1 with the event counter shown (0xA008)
        assertEquals(0, activate(fad.substring(0, 78) + "A0" + fad.substring(80), null));
        for (int i = 0; i < 2; i++) {
            assertTrue(bankAccepts(manager.runAppli1(PIN, 0).getOutput().getDpResponse()));
        }
        VDS_ApplicationError info = manager.runDPInfo(PIN);
        assertEquals(0, info.getErrorCode());
        Hashtable table = info.getOutput().getTable();
        assertEquals(manager.getDPSerialNumber(), table.get("serial"));
        assertNotNull(table.get("version"));
        // Codewords come back as lower-case hex. app1_counter is 2 after the two OTPs, and
        // codeword2 8008 yields no app2_counter entry.
        assertEquals("a008", table.get("codeword1"));
        assertEquals("8008", table.get("codeword2"));
        assertNotNull(table.get("device_time"));
        assertEquals("2", table.get("app1_counter"));
        assertFalse(table.containsKey("app2_counter"));

        VDS_ApplicationError wrong = manager.runDPInfo("1357");
        // runDPInfo checks the PIN as well, and a wrong one costs an attempt.
        assertEquals(-11, errorOf(wrong));
        assertEquals(2, wrong.getAttemptsLeft());
    }

    @Test
    void reportsAFailedWriteOfTheDynamicVector() {
        assertEquals(0, activate(fad, null));
        writeFails = true;
        // Once writes fail, every operation returns the storage's -40, even a wrong PIN that would
        // otherwise give -11.
        assertEquals(-40, manager.validatePIN(PIN).getErrorCode());
        assertEquals(-40, manager.validatePIN("1357").getErrorCode());
        assertEquals(-40, manager.runAppli1(PIN, 0).getErrorCode());
        assertEquals(-40, manager.runAppli2(PIN, new byte[] { 0 }, 0).getErrorCode());
        assertEquals(-40, manager.runDPInfo(PIN).getErrorCode());
        assertEquals(-40, manager.runChangePIN(PIN, "4826").getErrorCode());
    }
}
