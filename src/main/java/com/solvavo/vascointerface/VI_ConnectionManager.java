/*
 * Talks to a demo banking server over URL requests, reading one response line of ';'-separated
 * key=value pairs. Connect opens the activation request and getXFAD reads it and extracts the xfad
 * value. That same line stays in the static inputLine, which getCSTimeShift later parses for the
 * server time, so these three must run in that order with no other request in between. The
 * validation methods put the OTP or signature into URL templates and read a status code, and
 * clearServerData calls the reset URL.
 */
package com.solvavo.vascointerface;

import com.cyvevex.digipass.api.DigipassOutput;
import com.cyvevex.digipass.managers.VDS_ApplicationError;
import com.cyvevex.digipass.util.VDS_UtilsPublic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class VI_ConnectionManager {


	//variable declaration
	private URLConnection urlSiteOutput;			//handles the Connection to URL
	
	/**
	 * Response line of whichever request ran last, shared by all instances; every request
	 * overwrites it.
	 */
	static String inputLine;
	/**
	 * The demoBanking.url system property overrides the base, and every request URL below is built
	 * from it when the class loads.
	 */
	public static final String URL_BASE=System.getProperty("demoBanking.url","http://203.0.113.174/demoBanking");
	public static final String URL_ACTIVATION_REQUEST=URL_BASE+"/activatevasco";
	/**
	 * Placeholders such as %_userotp_% are replaced with real values through strReplaceAll before
	 * the request is opened.
	 */
	public static final String URL_OTP_VALIDATION_REQUEST=URL_BASE+"/validateotp?otp=%_userotp_%";
	public static final String URL_SIGN_VALIDATION_REQUEST=URL_BASE+"/validatesignature?sign=%_usersign_%&fields=%_usersignfields_%";
	public static final String URL_RESET_REQUEST=URL_BASE+"/resetdata";
	public static final String URL_MASK_IDENTIFIER="%_identifier_%";
	public static final String URL_MASK_USEROTP="%_userotp_%";
	public static final String URL_MASK_USERSIGN="%_usersign_%";
	public static final String URL_MASK_USERSIGNPARAMS="%_usersignfields_%";
	public static final String PARAM_KEY_SERVER_TIME="serverTime";
	
	/**
	 * Only creates the connection; no response is read until getXFAD calls getInputStream. Returns
	 * 0, or -1 when the URL or connection cannot be created.
	 */
	public int Connect(String identifier) throws IOException {
		int iResult=0;
		URL csSite;
		try {
			//open the activation connection; the response is read in getXFAD()

			csSite = new URL(URL_ACTIVATION_REQUEST);
			urlSiteOutput = csSite.openConnection();	
		} catch (Exception exception) {
			System.out.println("Printing Exception....");
			System.out.println(exception.toString());
			iResult = -1;
		}
		return iResult;
	}

	/**
	 * Expects serverTime as the first key: "serverTime=12345;xfad=..." splits on '=' to
	 * "12345;xfad", then on ';' to 12345. The derived shift is wrapped as decimal text. With no
	 * line, no serverTime key or nothing after '=', the output carries -1 instead. If text was
	 * found but is not a valid long, serverTime stays 0 and the shift is derived from 0.
	 */
	public VDS_ApplicationError getCSTimeShift() throws IOException {
		VDS_ApplicationError resourceTimeShift;
		if (inputLine==null){
			resourceTimeShift = new VDS_ApplicationError(new DigipassOutput(
					-1));
		}else{
			System.out.println("Printing inputLine....");
			System.out.println(inputLine);
			//get the server time from the last response
			long serverTime=0;
			String sTime="";
			try{
				if(inputLine.contains(PARAM_KEY_SERVER_TIME)){
					sTime=inputLine.split("=")[1];
					serverTime=Long.parseLong(sTime.split(";")[0].trim());
				}		
			}catch(Exception exception){
				
			}
			if(sTime!=null&&!"".equals(sTime)){
				long csTimeShift=VDS_UtilsPublic.getCSTimeShiftFromServerTime(serverTime);
				resourceTimeShift = new VDS_ApplicationError(new DigipassOutput(
						String.valueOf(csTimeShift), "0"));
			}else{
				resourceTimeShift = new VDS_ApplicationError(new DigipassOutput(
						-1));
			}		
		}	
		return resourceTimeShift;
	}

	/**
	 * Reads only the first response line. The value starts after the last occurrence of xfad plus
	 * one separator character and runs to the next ';', so "serverTime=12345;xfad=0A1B;" gives
	 * 0A1B. A missing line, missing key or parse error returns the text ERR_UNKNOWN.
	 */
	public String getXFAD() throws IOException {
		String xfad;
		BufferedReader in = new BufferedReader(new InputStreamReader(urlSiteOutput.getInputStream()),8192);
		inputLine= in.readLine();
		System.out.println("Printing inputLine....");
		System.out.println(inputLine);
		in.close();
		if (inputLine==null){
			xfad ="ERR_UNKNOWN";
		}else{
			System.out.println("Printing inputLine....");
			System.out.println(inputLine);
			try{
				if(inputLine.contains("xfad")){
					int iStartPoint=inputLine.lastIndexOf("xfad");
					xfad=inputLine.substring(iStartPoint+5).split(";")[0];
					System.out.println("Printing xfad....");
					System.out.println(xfad);
					return xfad;
				}
			}catch(Exception exception){	
				return "ERR_UNKNOWN";			
			}
			xfad ="ERR_UNKNOWN";
		}
		return xfad;
	}

	/**
	 * Returns true only when the first pair's value is 0, as in "status=0;...". Any other value,
	 * no line, or a URL that cannot be opened gives false. A status of 0 also needs a second
	 * ';'-separated part, since msgSplit[1] is read. The key before '=' is not checked.
	 */
	public boolean getOTPValidationStatus(int userOTP) throws IOException {
		URL validationSite;
		URLConnection validationSiteOutput;
		boolean  otpStatus=true;
		String otpStatusURL=VDS_UtilsPublic.strReplaceAll(URL_OTP_VALIDATION_REQUEST, URL_MASK_USEROTP,String.valueOf(userOTP));
		
		try {
			validationSite = new URL(otpStatusURL);
			validationSiteOutput = validationSite.openConnection();	
		} catch (Exception exception) {
			System.out.println("Printing Exception....");
			System.out.println(exception.toString());
			return false;
		}
		//read the otp validation status
		BufferedReader in = new BufferedReader(new InputStreamReader(validationSiteOutput.getInputStream()),8192);
		inputLine=in.readLine();
		System.out.println("Printing inputLine....");
		System.out.println(inputLine);
		in.close();
		//get the otp validation status
		if (inputLine==null){
			otpStatus=false;
		}else{
			String[] msgSplit=inputLine.split(";");
			String[] keyVal=msgSplit[0].split("=");
			if(keyVal[1].equals("0"))
			{
				msgSplit[1].split("=");
			}else{
				otpStatus=false;
			}
		}	
		return otpStatus;
	}

	/**
	 * Fills the signature placeholder first, then puts dataFields in as given, and applies the
	 * same status rule as getOTPValidationStatus.
	 */
	public boolean getSignValidationStatus(int sigReturn, String dataFields) throws IOException {
		URL validationSite;
		URLConnection validationSiteOutput;
		String signStatusURL=VDS_UtilsPublic.strReplaceAll(URL_SIGN_VALIDATION_REQUEST, URL_MASK_USERSIGN,String.valueOf(sigReturn));
		signStatusURL=VDS_UtilsPublic.strReplaceAll(signStatusURL, URL_MASK_USERSIGNPARAMS,String.valueOf(dataFields));
		boolean  signStatus=false;
		try {
			validationSite = new URL(signStatusURL);
			validationSiteOutput = validationSite.openConnection();	
		} catch (Exception exception) {
			return signStatus;
		}
		//read the signature validation status
		BufferedReader in = new BufferedReader(new InputStreamReader(validationSiteOutput.getInputStream()),8192);
		inputLine=in.readLine();
		System.out.println("Printing inputLine....");
		System.out.println(inputLine);
		in.close();
		//get the signature validation status
		if (inputLine==null){
			signStatus=false;
		}else{
			String[] msgSplit=inputLine.split(";");
			String[] keyVal=msgSplit[0].split("=");
			if(keyVal[1].equals("0"))
			{
				msgSplit[1].split("=");
				signStatus=true;
			}else{
				signStatus=false;
			}
		}	
		return signStatus;
	}
	
	/**
	 * Exceptions are printed and not rethrown, so callers cannot tell whether the reset reached
	 * the server.
	 */
	public static void clearServerData() {
		System.out.println("In clearServerData()....");
		try {
			System.out.println("In try loop....");
			URL validationSite= new URL(URL_RESET_REQUEST);
			URLConnection resetData = validationSite.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(resetData.getInputStream()),8192);
			inputLine =in.readLine();
			System.out.println("Printing inputLine....");
			System.out.println(inputLine);
		} catch (Exception exception) {
			System.out.println("Printing Exception....");
			System.out.println(exception.toString());
		}		
	}
}
