package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.util.VDS_Crypto;

import java.util.Arrays;

/**
 * PIN of the token: the PIN key, the PIN check and attempts kept in the dynamic vector
 * (bytes 18..21 and 9), the lock (status 5), and the weak PIN rule.
 */
public class VDS_PINManager {

    private DP4Java digipassApi;
    private String pin;
    private byte[] securityVector;
    private byte[] dynamicVector;

    public VDS_PINManager(DP4Java digipassApi, String pin, byte[] sv, byte[] dv) throws VDS_PINException {
        this.digipassApi = digipassApi;
        this.securityVector = sv;
        this.dynamicVector = dv;
        setPINValue(pin);
    }

    public void setPINValue(String pin) throws VDS_PINException {
        if ((pin == null) || !pin.matches("[0-9]+")) {
            throw new VDS_PINException(-15, dynamicVector[9]);
        }
        this.pin = pin;
    }

    public String getPIN() {
        return pin;
    }

    public byte[] getDV() {
        return dynamicVector;
    }

    public void setDV(byte[] dv) {
        this.dynamicVector = dv;
    }

    private byte[] computePINKey(String pinValue) {
        return VDS_Crypto.VDS_bHash(digipassApi.getDPSerNumb(securityVector, dynamicVector) + pinValue, 4, 16);
    }

    private static byte[] computePINCheck(byte[] pinKey) {
        return VDS_Crypto.vdsDESCipher((byte) 9, pinKey, new byte[8], null);
    }

    /** Checks the PIN; on success writes the PIN key into {@code key}. */
    public VDS_ApplicationError validPIN(byte[] key) {
        if (dynamicVector[1] == 5) {
            return new VDS_ApplicationError(-12, 0);
        }
        byte[] pinKey = computePINKey(pin);
        if (!Arrays.equals(computePINCheck(pinKey), 0, 4, dynamicVector, 18, 22)) {
            if (--dynamicVector[9] <= 0) {
                dynamicVector[9] = 0;
                dynamicVector[1] = 5;
            }
            return new VDS_ApplicationError(-11, dynamicVector[9]);
        }
        dynamicVector[9] = 3;
        System.arraycopy(pinKey, 0, key, 0, 16);
        return new VDS_ApplicationError(0);
    }

    /** Sets the new PIN; {@code key} holds the current PIN key and receives the new one. */
    public int setNewPIN(String oldPIN, String newPIN, byte[] key) {
        if (newPIN.length() < securityVector[24]) {
            return -13;
        }
        byte[] newKey = computePINKey(newPIN);
        if (dynamicVector[1] == 1) {
            byte[] secret = VDS_Crypto.vdsDESCipher((byte) 8, key, Arrays.copyOfRange(dynamicVector, 24, 40), null);
            System.arraycopy(VDS_Crypto.vdsDESCipher((byte) 9, newKey, secret, null), 0, dynamicVector, 24, 16);
        }
        System.arraycopy(computePINCheck(newKey), 0, dynamicVector, 18, 4);
        dynamicVector[9] = 3;
        System.arraycopy(newKey, 0, key, 0, 16);
        pin = newPIN;
        return 0;
    }

    /** The same, with each PIN as its length followed by one digit a byte. */
    public int setNewPIN(byte[] oldPIN, byte[] newPIN, byte[] key) {
        return setNewPIN(toDigits(oldPIN), toDigits(newPIN), key);
    }

    private static String toDigits(byte[] lengthAndDigits) {
        String digits = "";
        for (int i = 1; i <= lengthAndDigits[0]; i++) {
            digits = digits + lengthAndDigits[i];
        }
        return digits;
    }

    /** Non-zero for one digit repeated, a run up or down, or the old PIN again. */
    public int weakPINControl(String oldPIN, String newPIN) {
        boolean repeated = true, up = true, down = true;
        for (int i = 1; i < newPIN.length(); i++) {
            int step = newPIN.charAt(i) - newPIN.charAt(i - 1);
            repeated &= (step == 0);
            up &= (step == 1);
            down &= (step == -1);
        }
        return (repeated || up || down || newPIN.equals(oldPIN)) ? -14 : 0;
    }
}
