/*
 * Runs DP4Java operations on two byte vectors, a security vector stored under "sv" and a dynamic
 * vector stored under "dv", both loaded from storage at construction. Password, signature, info,
 * PIN change and PIN validation each first check the PIN through authenticatePIN, which reuses one
 * lazily created VDS_PINManager. They then call the API and persist the dynamic vector through
 * storeDynamicVector. runActivate instead builds a new dynamic vector from activation data,
 * optionally decoded from an "xfad" entry by VDS_FADManager, and sets a new PIN before storing
 * both vectors. The public run methods and validatePIN return caught PIN, FAD and storage failures
 * as VDS_ApplicationError codes; a storage failure during construction becomes
 * IllegalStateException.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.api.DigipassOutput;
import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.managers.excxeption.VDS_StorageException;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Enumeration;
import java.util.Hashtable;

public class VDS_ApplicationManager {

    /**
     * Created on the first authenticatePIN call and replaced by runActivate; later calls only
     * change its PIN value.
     */
    private VDS_PINManager pinManager;
    private IVDS_Storage storage;
    private DP4Java digipassApi;
    private VDS_FADManager fadManager;

    /**
     * runActivate fills this from the activation vector only while it is still null; offsets 24,
     * 25, 28, 38 and 47 are read directly below.
     */
    private byte[] securityVector;
    /**
     * Byte 1 holds the activation state tested by the is* methods, and bytes 2 to 8 are the seven
     * bytes returned by getSNS.
     */
    private byte[] dynamicVector;

    /**
     * Constructor for Java applications.
     *
     * @param storage An instance of {@code IVDS_Storage} interface.
     */
    public VDS_ApplicationManager(IVDS_Storage storage) {
        try {
            this.storage = storage;

            digipassApi = new DP4Java();
            fadManager = new VDS_FADManager();

            // update must run before the getBytes calls so the vectors are read after the store is
            // refreshed; a failure aborts construction, keeping only the exception message.
            this.storage.update();
            this.securityVector = this.storage.getBytes("sv");
            this.dynamicVector = this.storage.getBytes("dv");
        } catch (VDS_StorageException e) {
            throw new IllegalStateException("Could not initialize application manager: " + e.getMessage());
        }
    }

    /**
     * Returns a one-entry table mapping "device_time" to the current GMT date-time formatted by
     * VDS_Utils, for merging into runDPInfo's result.
     */
    private static Hashtable createDeviceTimeTable() {
        Hashtable hashtable = new Hashtable();
        String dateStr = VDS_Utils.getFormattedGMTDateTime();
        hashtable.put("device_time", dateStr);
        return hashtable;
    }

    /**
     * Index 1 maps to "app1_counter" and any other index to "app2_counter", with the counter value
     * VDS_Utils reads from the dynamic vector for that index.
     */
    private Hashtable createCounterTable(int applicationIndex) {
        Hashtable hashtable = new Hashtable();
        Object objValue = VDS_Utils.getCounterDECValFromDV(this.dynamicVector, applicationIndex);
        hashtable.put(((applicationIndex == 1)?"app1_counter":"app2_counter"), objValue);
        return hashtable;
    }

    /**
     * Overwrites keys already present in the target; both device-time tables in runDPInfo use the
     * same key, so the later copy wins.
     */
    private static void copyEntries(Hashtable from, Hashtable to) {
        Enumeration e = from.keys();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            to.put(o, from.get(o));
        }
    }

    /**
     * The in-memory field is replaced before writing, so if write fails the exception is printed
     * and rethrown but the field keeps the new vector.
     */
    private void storeDynamicVector(byte[] dv) throws VDS_StorageException {
        this.dynamicVector = dv;
        this.storage.setBytes("dv", this.dynamicVector);
        try {
            this.storage.write();
        } catch (VDS_StorageException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The PIN manager is constructed only once, so it keeps the vectors given at the first call,
     * and later calls only reset the PIN. On a nonzero error code, the manager's dynamic vector is
     * persisted before the PIN exception is thrown, so the recorded failure is kept. On success,
     * the field takes the manager's vector and the 16-byte buffer passed to validPIN is returned
     * for use as the API's dvTmpIn.
     */
    private byte[] authenticatePIN(String pin) throws VDS_PINException, VDS_StorageException {
        if (pinManager == null) {
            pinManager = new VDS_PINManager(digipassApi, pin, securityVector, dynamicVector);
        }
        pinManager.setPINValue(pin);

        byte[] dv = new byte[16];
        VDS_ApplicationError error = pinManager.validPIN(dv);

        if (error.getErrorCode() != 0) {
            storeDynamicVector(pinManager.getDV());
            throw new VDS_PINException(error.getErrorCode(), error.getAttemptsLeft());
        }
        dynamicVector = pinManager.getDV();
        return dv;
    }

    public String getDPSerialNumber() {
        return digipassApi.getDPSerNumb(securityVector, dynamicVector);
    }

    public String getErrorMessage(int errorCode) {
        return digipassApi.vdsGetErrorText(errorCode);
    }

    public int getPINMinLength() {
        // Requires a loaded security vector; the signed byte at offset 24 is returned as the
        // minimum length.
        return securityVector[24];
    }

    public byte[] getSNS() {
        // Copies offsets 2 to 8 of the dynamic vector, the same range isSNsInDV scans.
        byte[] sns = new byte[7];
        System.arraycopy(dynamicVector, 2, sns, 0, 7);
        return sns;
    }

    public int getTimeout() {
        // Returns 0 when no security vector is loaded, otherwise byte 28 of it.
        if (securityVector == null) {
            return 0;
        }
        return securityVector[28];
    }

    public boolean isActivated() {
        // Byte 1 of the dynamic vector is a state code: 1 here, 0 for isNotActivated and 5 for
        // isGenInvalidOTP; all three return false when no vector is loaded.
        return (dynamicVector != null) && (dynamicVector[1] == 1);
    }

    public boolean isGenInvalidOTP() {
        return (dynamicVector != null)
                && (dynamicVector[1] == 5);
    }

    public boolean isHighSecurity() {
        return digipassApi.isHighSecurity(securityVector);
    }

    public boolean isNotActivated() {
        return (dynamicVector != null) && (dynamicVector[1] == 0);
    }

    /**
     * True as soon as any byte from offset 2 to 8 is nonzero; an all-zero range or a null vector
     * gives false.
     */
    public boolean isSNsInDV() {
        boolean isInDV = false;
        if (dynamicVector != null) {
            int i = 2;
            while (i <= 8) {
                if (dynamicVector[i] != 0x00) {
                    isInDV = true;
                    break;
                }
                i += 1;
            }
        }
        return isInDV;
    }

    /**
     * Returns error -35 when no dynamic vector is loaded. Otherwise the serial digits and
     * activation codes are joined into one activation string. A fresh PIN manager working on a
     * 56-byte copy of the dynamic vector sets the new PIN, and vdsActivate then updates that copy.
     */
    public VDS_ApplicationError runActivate(Hashtable DPActData) {
        VDS_ApplicationError ae;
        try {
            byte[] dvtmp = new byte[56];
            if (dynamicVector == null) {
                ae = new VDS_ApplicationError(-35);
            } else {
                // Requires the loaded vector to hold at least 56 bytes; the copy leaves it
                // untouched until the activation result is copied back.
                System.arraycopy(dynamicVector, 0, dvtmp, 0, 56);

                // A security vector already in storage takes precedence for validation and the PIN
                // manager; vdsActivate always receives the vector from the activation data.
                byte[] sv = storage.getBytes("sv");

                // Obtain necessary information from FAD
                if ((DPActData.containsKey("xfad"))) // From FAD
                    fadManager.getActivationData(DPActData);

                byte[] digipassSV = (byte[]) DPActData.get("sv");
                String sns = (String) DPActData.get("sns");
                String acode1 = (String) DPActData.get("acode1");
                // The serial digits come first, then acode1, then acode2 when the table has one.
                String acode2 = sns + acode1;

                if (DPActData.containsKey("acode2")) {
                    acode2 = acode2 + DPActData.get("acode2");
                }
                // The serial number is written into the temporary vector before the PIN manager is
                // built on it.
                digipassApi.setDPSerNumb(acode2, dvtmp);

                if (sv == null) {
                    sv = digipassSV;
                }

                // The chosen vector is checked in hex form; a negative result is thrown as a FAD
                // error and returned with that code.
                int oKSV = VDS_Utils.isSVCorrect(VDS_Utils.BytesToHexString(sv));
                if (oKSV < 0) {
                    throw new VDS_FADException(oKSV);
                }

                String pin = (String) DPActData.get("PIN");
                pinManager = new VDS_PINManager(digipassApi, pin, sv, dvtmp);
                byte[] bTabIn = new byte[16];

                // Only when byte 25 of the activation vector is 2 is the validation result
                // replaced by the weak-PIN result; any nonzero value left is returned as the
                // error.
                if (digipassSV[25] == 2) {
                    oKSV = pinManager.weakPINControl(null, pin);
                }

                if (oKSV != 0) {
                    ae = new VDS_ApplicationError(oKSV);
                } else {
                    // Fills bTabIn, which is later passed to vdsActivate; a negative result is
                    // offset by -2000, so -5 becomes -2005.
                    int ret = pinManager.setNewPIN(((String) DPActData.get("oldPIN")), pinManager.getPIN(), bTabIn);
                    if (ret < 0) {
                        ae = new VDS_ApplicationError(ret - 2000);
                    } else {
                        byte[] newDV = pinManager.getDV();
                        // The return code is checked only after the new vector is stored, so the
                        // vector is saved even when activation reports an error.
                        ret = digipassApi.vdsActivate(digipassSV, acode2, bTabIn, newDV);

                        pinManager.setDV(newDV);
                        // Copies into the existing array in place, so the new vector must not be
                        // longer than the loaded one.
                        System.arraycopy(newDV, 0, dynamicVector, 0, newDV.length);

                        /* Storage of security vector */
                        if (securityVector == null) {
                            // A fresh 56-byte buffer receives the activation vector; a vector that
                            // is already loaded is kept.
                            securityVector = new byte[56];
                            System.arraycopy(digipassSV, 0, securityVector, 0, digipassSV.length);
                        }

                        // "sv" is stored only when the key is absent, while "dv" is replaced on
                        // every activation; one write commits both.
                        if (storage.getBytes("sv") == null) {
                            storage.setBytes("sv", securityVector);
                        }

                        storage.setBytes("dv", newDV);
                        storage.write();

                        if (ret < 0) {
                            // A failed activation carries the code offset by -2000 and byte 9 of
                            // the updated vector as attempts left.
                            ae = new VDS_ApplicationError(ret - 2000, dynamicVector[9]);
                        } else {
                            ae = new VDS_ApplicationError(ret);
                        }
                    }
                }
            }
        } catch (VDS_PINException e) {
            // Each caught failure is printed and turned into an error code, so callers get a
            // result instead of an exception.
            System.out.println("[runActivate]->[VDS_PINManager] Creation Fails. Error : " + e.getMessage());
            ae = new VDS_ApplicationError(e.getErrorCode());
        } catch (VDS_FADException e) {
            System.out.println("[runActivate]->[VDS_FADManager] Creation Fails. Error : "
                    + e.getMessage() + " " + e.getErrorCode());
            ae = new VDS_ApplicationError(e.getErrorCode());
        } catch (VDS_StorageException e) {
            System.out.println("[runActivate]->[VDS_Activation] DV storage Error : " + e.getMessage());
            ae = new VDS_ApplicationError(e.getErrorCode());
        }

        return ae;
    }

    /**
     * Checks the PIN, calls vdsGenPassword with the challenge and the buffer returned by
     * authenticatePIN, then stores the dynamic vector that was passed to the API. A PIN failure
     * also carries the attempts left.
     */
    public VDS_ApplicationError runAppli1(String pin, long challenge) {
        VDS_ApplicationError ae;
        try {
            byte[] dvTmpIn = authenticatePIN(pin);

            DigipassOutput output = digipassApi.vdsGenPassword(securityVector, dynamicVector, null, dvTmpIn, challenge);

            storeDynamicVector(dynamicVector);
            ae = new VDS_ApplicationError(output);
        } catch (VDS_PINException e) {
            ae = new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            ae = new VDS_ApplicationError(e.getErrorCode());
        }
        return ae;
    }

    /**
     * Same sequence as runAppli1, but data and challenge go to vdsGenSignature.
     */
    public VDS_ApplicationError runAppli2(String pin, byte[] data, long challenge) {
        VDS_ApplicationError ae;
        try {
            byte[] dvTmpIn = authenticatePIN(pin);

            DigipassOutput output = digipassApi.vdsGenSignature(securityVector, dynamicVector, data, dvTmpIn, challenge);

            storeDynamicVector(dynamicVector);
            ae = new VDS_ApplicationError(output);
        } catch (VDS_PINException e) {
            ae = new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            ae = new VDS_ApplicationError(e.getErrorCode());
        }

        return ae;
    }

    public VDS_ApplicationError runChangePIN(String oldPIN, String newPIN) {
        // Both PINs are converted to byte form for setNewPIN, while the old PIN is also
        // authenticated in string form.
        byte[] bOldPin = VDS_Utils.DigitsToBytesLngIn0(oldPIN);
        byte[] bNewPin = VDS_Utils.DigitsToBytesLngIn0(newPIN);

        VDS_ApplicationError ae;
        try {
            byte[] dvtmp = authenticatePIN(oldPIN);
            if (pinManager == null) {
                pinManager = new VDS_PINManager(digipassApi, oldPIN, securityVector, dynamicVector);
            }

            int oKWeakPIN = 0;
            // Weak-PIN checking applies only when byte 25 of the loaded security vector is 2.
            if (securityVector[25] == 2) {
                oKWeakPIN = pinManager.weakPINControl(oldPIN, newPIN);
            }

            if (oKWeakPIN != 0) {
                ae = new VDS_ApplicationError(oKWeakPIN);
            } else {
                // Uses the buffer from authenticatePIN; only a zero result persists the manager's
                // new vector, and any result is returned as the code.
                int ret = pinManager.setNewPIN(bOldPin, bNewPin, dvtmp);
                if (ret == 0) {
                    storeDynamicVector(pinManager.getDV());
                }

                ae = new VDS_ApplicationError(ret);
            }
        } catch (VDS_PINException e) {
            ae = new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            ae = new VDS_ApplicationError(e.getErrorCode());
        }
        return ae;
    }

    /**
     * After the PIN check, builds a table with the serial number, a fixed version string and, for
     * each enabled application, its codeword in hex and optionally its counter and device time.
     */
    public VDS_ApplicationError runDPInfo(String pin) {
        VDS_ApplicationError ae;
        try {
            authenticatePIN(pin);

            Hashtable hashtable = new Hashtable();

            hashtable.put("serial", digipassApi.getDPSerNumb(securityVector, dynamicVector));
            hashtable.put("version", "2.0.6");

            long codeword = VDS_Utils.getCodewordAppi(securityVector, 1);

            // Bit 0x2000 of the codeword requests the counter and bit 0x8000 the device time; for
            // example, codeword 0xA000 sets both, and 0x2000 sets only the counter.
            boolean counterFlag = (codeword & 0x2000L) == 0x2000L;
            boolean timeFlag = (codeword & 0x8000L) == 0x8000L;

            // Application 1's entries are added only when byte 38 is 1; byte 47 does the same for
            // application 2.
            if (securityVector[38] == 1) {
                if (counterFlag) {
                    copyEntries(createCounterTable(1), hashtable);
                }
                if (timeFlag) {
                    copyEntries(createDeviceTimeTable(), hashtable);
                }
                // The codeword is written as lowercase hex without a prefix, so 0xA000 becomes
                // "a000".
                hashtable.put("codeword1", Long.toString(codeword, 16));
            }

            codeword = VDS_Utils.getCodewordAppi(securityVector, 2);
            counterFlag = (codeword & 0x2000L) == 0x2000L;
            timeFlag = (codeword & 0x8000L) == 0x8000L;

            if (securityVector[47] == 1) {
                if (counterFlag) {
                    copyEntries(createCounterTable(2), hashtable);
                }
                if (timeFlag) {
                    copyEntries(createDeviceTimeTable(), hashtable);
                }
                hashtable.put("codeword2", Long.toString(codeword, 16));
            }

            ae = new VDS_ApplicationError(new DigipassOutput(hashtable));
            // Stored after the result is built, so a storage error replaces the result with its
            // code.
            storeDynamicVector(dynamicVector);
        } catch (VDS_PINException e) {
            ae = new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            ae = new VDS_ApplicationError(e.getErrorCode());
        }
        return ae;
    }

    /**
     * Replaces the reference without storing it or updating an existing PIN manager.
     */
    public void setDV(byte[] dv) {
        this.dynamicVector = dv;
    }

    public void setSV(byte[] sv) {
        this.securityVector = sv;
    }

    /**
     * Success is reported as code 0 only after the updated dynamic vector has been written.
     */
    public VDS_ApplicationError validatePIN(String pin) {
        VDS_ApplicationError ae;
        try {
            authenticatePIN(pin);
            storeDynamicVector(dynamicVector);
            ae = new VDS_ApplicationError(0);
        } catch (VDS_PINException e) {
            ae = new VDS_ApplicationError(e.getErrorCode(), e.getAttemptsLeft());
        } catch (VDS_StorageException e) {
            ae = new VDS_ApplicationError(e.getErrorCode());
        }

        return ae;
    }
}
