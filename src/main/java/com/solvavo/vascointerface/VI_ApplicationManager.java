/*
 * Drives a one-time-password client through a library manager, a storage object and a server
 * connection, which are static along with xfad. SetupVasco fetches the activation string xfad from
 * the server, stores its first 112 characters (converted by HexStringToBytes) as sv and stores the
 * server time shift as cs_shift. Activate then passes the PIN, the activation password and xfad to
 * the manager's activation when it is not yet activated, and saves the storage. generateOTP and
 * generateSignature run the manager's two applications with the stored cs_shift, and validateOTP
 * and validateSign ask the server to check the results.
 */
package com.solvavo.vascointerface;

import com.cyvevex.digipass.managers.IVDS_Storage;
import com.cyvevex.digipass.managers.VDS_ApplicationError;
import com.cyvevex.digipass.managers.VDS_ApplicationManager;
import com.cyvevex.digipass.util.VDS_UtilsPublic;

import java.io.IOException;
import java.util.Hashtable;

public class VI_ApplicationManager {
	/**
	 * Created only once, together with mRSStorage, by whichever caller first finds it null.
	 */
	private static VDS_ApplicationManager mVascoAppManager;
	static VI_ConnectionManager connectionManager = null;
	static IVDS_Storage mRSStorage;

	/**
	 * Activation string from the most recent SetupVasco; Activate and SetStorageValues read it
	 * afterwards.
	 */
	private static String xfad = "";
	private boolean firstRun = true;

	/**
	 * Fills only the static members that are still null, so later instances reuse the existing
	 * manager, storage and connection.
	 */
	public VI_ApplicationManager() throws IOException  {
		System.out.println("In VI_ApplicationManager()...");
		if (mVascoAppManager == null) {
			mRSStorage = new VI_RecordStoreStorage();
			mVascoAppManager = new VDS_ApplicationManager(mRSStorage);
		}
		if (connectionManager == null) {
			connectionManager = new VI_ConnectionManager();
		}
	}

	/**
	 * Returns 0 on success, the VI_Globals ordinal from SetupVasco (3 when the connection fails, 4
	 * when xfad is too short), or the manager's activation error code.
	 */
	public static int Activate(String sPin,String sActPWD) throws IOException {
		if (mVascoAppManager == null) {
			new VI_ApplicationManager();
		} 
		// The PIN doubles as the identifier for SetupVasco; a non-zero result stops activation
		// before anything is stored.
		int setup = SetupVasco(sPin);
		if (setup != 0) {
			return setup;
		}
		if (mVascoAppManager == null) {
			System.out.println("mVascoAppManager == null...");
			mRSStorage = new VI_RecordStoreStorage();
			mVascoAppManager = new VDS_ApplicationManager(mRSStorage);
		}
		
		mRSStorage.setString("PIN", sPin);
		mRSStorage.setString("chs", sActPWD);
		mRSStorage.setString("xfad", xfad);
		mRSStorage.setString("alea","");
		
		Hashtable activationData = new Hashtable();
		activationData.put("PIN", sPin);
		activationData.put("chs", sActPWD);
		activationData.put("xfad", xfad);

		System.out.println("sPin...****");
		System.out.println("sActPWD...****");
		System.out.println("xfad..." + xfad);
		
		VDS_ApplicationError result=new VDS_ApplicationError(0);
		// An already activated manager is not activated again, and result keeps error code 0.
		if (!mVascoAppManager.isActivated()) {
			result = mVascoAppManager.runActivate(activationData);
			System.out.println("" + result.getErrorCode() + ";" + mVascoAppManager.getErrorMessage(result.getErrorCode()));
		}
		// SetupVasco returned 0 only if xfad has at least 112 characters, so this substring stays
		// inside the string.
		mVascoAppManager.setSV(VDS_UtilsPublic.HexStringToBytes(xfad.substring(0,112)));
		try {
			mRSStorage.write();
		} catch (Exception e) {
			System.out.println("Exception");
			System.out.println(e);
		}
		return result.getErrorCode();
	}

	/**
	 * Requires the manager to exist and cs_shift to hold decimal text from SetupVasco, or
	 * Long.parseLong throws. On success it saves the storage and returns the response parsed as an
	 * int. Any library error becomes ERR_UNKNOWN's ordinal, 2.
	 */
	public static int generateOTP(String sPin) throws IOException {
		int ret;
		VDS_ApplicationError result = mVascoAppManager.runAppli1(sPin,
				Long.parseLong(mRSStorage.getString("cs_shift")));

		System.out.println("" + result.getErrorCode() + ";" + mVascoAppManager.getErrorMessage(result.getErrorCode()));
		if (result.getErrorCode() == 0) {
			String otp = result.getOutput().getDpResponse();

			try {
				mRSStorage.write();
			} catch (Exception e) {
				System.out.println("Exception");
				System.out.println(e);
			}

			System.out.println("OTP : ");
			System.out.println(otp);
			ret = Integer.parseInt(otp);
		} else {
			ret = VI_Globals.ERR_UNKNOWN.ordinal();
		}
		return ret;
	}

	/**
	 * Packs the comma-separated fields as a count byte, then a length byte and the bytes for each
	 * field. For example, "12,345" becomes 2, 2,'1','2', 3,'3','4','5', which is eight bytes: the
	 * text length 6 plus 2. With n fields the packed size is 1 + (length - (n-1)) + n = length +
	 * 2, so the buffer fits. Returns the response as an int, or the library error code.
	 */
	public static int generateSignature(String sPIN, String datafield)
			throws IOException {
		int ret;
		// put datafield to byte array
		String[] fieldList = datafield.split(",");
		byte[] input = new byte[datafield.length() + 2];
		input[0] = (byte) fieldList.length;
		int k = 1;
		for (int j = 0; j < fieldList.length; j++) {
			input[k] = (byte) fieldList[j].length();
			k++;
			System.arraycopy(fieldList[j].getBytes(), 0, input, k,
					fieldList[j].length());
			k += fieldList[j].length();
		}
		// app2 signature
		VDS_ApplicationError result = mVascoAppManager.runAppli2(sPIN, input,
				Long.parseLong(mRSStorage.getString("cs_shift")));

		if (result.getErrorCode() == 0) {
			// Store new sv and new ev counter
			String signature = result.getOutput().getDpResponse();

			try {
				mRSStorage.write();
			} catch (Exception e) {

			}
            ret=Integer.parseInt(signature);
		} else {
			ret= result.getErrorCode();
		}
		return ret;
	}

	/**
	 * The int cast drops any fraction, so 123456.9 becomes 123456. An IOException from the server
	 * call yields false.
	 */
	public static boolean validateOTP(double userOTP) {
		boolean  otpStatus=false;
		
		try {
			otpStatus = connectionManager.getOTPValidationStatus((int)userOTP);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return otpStatus;
	}

	/**
	 * Narrows the signature the same way as validateOTP. data is placed into the request as the
	 * fields parameter.
	 */
	public static boolean validateSign(double sigReturn, String data) {
		boolean  signStatus=false;
		
		try {
			signStatus = connectionManager.getSignValidationStatus((int)sigReturn,data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return signStatus;
	}

	/**
	 * Always returns 0; failures of the reset request are only printed.
	 */
	public static int clearAllData() {
		System.out.println("In clearAllData()...");
		try {
			if (connectionManager == null) {
				connectionManager = new VI_ConnectionManager();
			}
			VI_ConnectionManager.clearServerData();
		} catch (Exception e) {
			System.out.println("EXCEPTION..."+e);
			e.printStackTrace();
		}
		System.out.println("Exiting clearAllData()...");
		return 0;
	}

	/**
	 * Must follow getXFAD, because getCSTimeShift parses the response line that getXFAD left in
	 * the shared inputLine. If that call throws, cs_shift keeps its previous value, and the
	 * storage is saved either way.
	 */
	private static void setServerTimeSync() {
		VDS_ApplicationError res=null;
		if (connectionManager == null) {
			connectionManager = new VI_ConnectionManager();
		}
		try{
		res = connectionManager.getCSTimeShift();
		}catch (Exception exception){
			
		}
        if (res!=null){
		mRSStorage.setString("cs_shift", res.getOutput().getDpResponse());
        }
		try {
			mRSStorage.write();
		} catch (Exception e) {

		}
	}

	/**
	 * The non-empty check always passes when called from SetupVasco, which has already required at
	 * least 112 characters.
	 */
	private static void SetStorageValues() {
		if (!"".equals(xfad)) {
			String xSVAsString=xfad.substring(0,112);
			byte[] xSVAsBytes=VDS_UtilsPublic.HexStringToBytes(xSVAsString);
			mRSStorage.setBytes("sv", xSVAsBytes);
		}
		setServerTimeSync();
	}

	/**
	 * Connect opens the request, getXFAD reads the response, and only then can SetStorageValues
	 * derive sv and the time shift. A missing or unusable response yields the 11-character text
	 * ERR_UNKNOWN, which the length check turns into ERR_XFAD's ordinal, 4.
	 */
	public static int SetupVasco(String identifier) {
		if (connectionManager == null) {
			connectionManager = new VI_ConnectionManager();
		}
		try {
			connectionManager.Connect(identifier);
			xfad = connectionManager.getXFAD();
		} catch (Exception e) {
			return VI_Globals.ERR_IN_CONNECTION.ordinal();
		}
		if (xfad.length() < 112) {
			return VI_Globals.ERR_XFAD.ordinal();
		}
		SetStorageValues();
		return 0;
	}

	/**
	 * Only resets the server data through clearAllData.
	 */
	public static void main(String args[]) throws IOException {
		System.out.println("In main()");
		System.out.println("After SetupVasco()...");
		clearAllData();

	}

}
