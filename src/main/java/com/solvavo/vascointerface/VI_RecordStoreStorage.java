/*
 * Backs the library's storage interface with a static key-to-bytes table shared by every instance.
 * dv and sv hold raw bytes, a fixed set of other keys hold text bytes, and unknown keys are
 * ignored on write and read back empty. update copies the five records of an in-memory
 * VI_RecordStore into the table and write copies them back. writeTable and readTable save and load
 * the whole table as key=value; text at a fixed path, with dv and sv as hex. Constructing an
 * instance replaces the table, so it must happen before the static file methods run.
 */
package com.solvavo.vascointerface;

import com.cyvevex.digipass.managers.IVDS_Storage;
import com.cyvevex.digipass.util.VDS_UtilsPublic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/** VDS Persistent storage adaptation. 
 */
public  class VI_RecordStoreStorage implements IVDS_Storage {

	private VI_RecordStore rs;
	/**
	 * Static, so every instance and the static file methods see the same entries.
	 */
	protected static Hashtable<String, byte[]> m_table;
	private static final int RSF_DV=1;
	private static final int RSF_SV=2;
	private static final int RSF_ID=3;
	private static final int RSF_CSSHIFT=4;
	private static final int RSF_EV_COUNTER=5;


	/** Constructor; resets the shared table. */
	public VI_RecordStoreStorage() {     
		m_table = new Hashtable<String, byte[]>();
	}

	@Override
	public void close() {
		
	}


	public static Hashtable<String, byte[]> getTable() {
		return m_table;
	}

	@Override
	public byte[] getBytes(String key) {
		System.out.println("In getBytes()...");
		// An unset dv or sv gives null from the table; any other key gives an empty array, never a
		// stored value.
		if ("dv".equals(key)||"sv".equals(key)) {		
			return m_table.get(key);					
		} else 
			return (new byte[0]);
	}

	
	@Override
	public String getString(String key) {
		System.out.println("In getString()...");
		if("ID".equals(key)||"xfad".equals(key)||"cs_shift".equals(key)||
				"app1_counter".equals(key)||"PIN".equals(key)||"chs".equals(key)||"alea".equals(key)){
			// getOrDefault turns a missing key into an empty string; bytes are decoded with the
			// platform charset.
			return new String(m_table.getOrDefault(key, new byte[0]));
		}else{
			return "";
		}
	}

	@Override
	public void setBytes(String key, byte[] value) {
		System.out.println("In setBytes()...");
		if ("dv".equals(key)||"sv".equals(key)) {
			m_table.put (key, value);
		}
	}

	@Override
	public void setString(String key, String value) {
		System.out.println("In setString()...");
		// The accepted keys differ from getString's: serial is stored here but reaches a reader
		// only through writeTable.
		if ("ID".equals(key) ||
			"cs_shift".equals(key)|| 
			"xfad".equals(key)||
			"app1_counter".equals(key) ||
			"PIN".equals(key)||
			"chs".equals(key)||
			"alea".equals(key) ||
			"serial".equals(key) ){
			m_table.put(key, value.getBytes());
		}
	}

	@Override
	public void update() {
		System.out.println("In update()...");
		//Update m_table storage with values from record store.
		System.out.println("In Update().....");
		if(rs==null){
			rs=new VI_RecordStore();
		}
		byte [] temp;
		// On the first call the store is filled with zero-filled arrays of 56, 56, 20, 5 and 5
		// bytes, which become the table's initial dv, sv, ID, cs_shift and app1_counter.
		if (rs.getNumRecords()==0){
			rs.addRecordRSF_DV(new byte[56]);
			rs.addRecordRSF_SV(new byte[56]);
			rs.addRecordRSF_ID(new byte[20]);
			rs.addRecordRSF_CSSHIFT(new byte[5]);
			rs.addRecordEventCounter(new byte[5]);
		}	


						
		temp = rs.getRecord(RSF_DV) ; 
		if (temp==null)
			System.out.println("RSF_DV is null");
		m_table.put ("dv",temp );
				

		temp = rs.getRecord(RSF_SV) ;
		if (temp==null)
			System.out.println("RSF_SV is null");
		m_table.put ("sv", temp);
				
		
		temp = rs.getRecord(RSF_CSSHIFT) ;
		if (temp==null)
			System.out.println("RSF_CSSHIFT is null");
		m_table.put ("cs_shift", temp);
		
		temp = rs.getRecord(RSF_ID);
		if (temp==null)
			System.out.println("RSF_ID is null");
		m_table.put ("ID", temp );
				
		
		temp = rs.getRecord(RSF_EV_COUNTER) ;
		if (temp==null)
			System.out.println("RSF_EV_COUNTER is null");
		m_table.put ("app1_counter", temp);
	
	
	}
	/**
	 * Reports true only when at least one byte was read and the first byte is non-zero. A missing
	 * file gives false; other read errors are thrown.
	 */
	private boolean previousFileExists() throws IOException{
		boolean exists;
		exists=false;
		System.out.println("In previousFileExists()...");
		try{
			FileInputStream fis= new FileInputStream("/data/data/com.solvavo.kbanking/vascoVectors.data");
			byte[] fileBytes = new byte[500];

			int retVal=fis.read(fileBytes);
			fis.close();
			System.out.println("retVal:"+retVal);


			if(fileBytes[0]==0 || retVal==-1){
				exists=false;
			}else{
				exists=true;
			}
		}catch(FileNotFoundException fnfe){
			fnfe.printStackTrace();
		}

		return exists;
	}
	@Override
	public void write() {
		System.out.println("In write().....");
		if(rs==null){
			rs=new VI_RecordStore();
		}
		if (rs.getNumRecords()==0) {
			rs.addRecordRSF_DV(new byte[56]);
			rs.addRecordRSF_SV(new byte[56]);
			rs.addRecordRSF_ID(new byte[20]);
			rs.addRecordRSF_CSSHIFT(new byte[5]);
			rs.addRecordEventCounter(new byte[5]);
		}
		// Copies table entries into the record store by id. The arrays are shared, not copied, and
		// no file is written here.
		rs.setRecord(RSF_DV, m_table.get("dv"));
		rs.setRecord(RSF_SV, m_table.get("sv"));
		rs.setRecord(RSF_ID, m_table.get("ID"));
		rs.setRecord(RSF_CSSHIFT, m_table.get("cs_shift"));
		rs.setRecord(RSF_EV_COUNTER, m_table.get("app1_counter"));
	}	
	
	/**
	 * Each entry becomes key=value; in the Hashtable's enumeration order, which is not fixed, e.g.
	 * "sv=<hex of its bytes>;cs_shift=3;". Text values must not contain '=' or ';', since
	 * readTable splits on both.
	 */
	public static void writeTable() throws IOException{		
			System.out.println("In writeTable...");
			    FileOutputStream fos;
			    try{
				fos= new  FileOutputStream("/data/data/com.solvavo.kbanking/vascoVectors.data");
				}catch(Exception e){
					System.out.println("Exception!..."+e);
					fos= new  FileOutputStream("/data/data/com.solvavo.kbanking/vascoVectors.data");
				}
				
			    System.out.println("Setting keys..");
			    Enumeration<String> e = m_table.keys();
			    String line = "";
			    String key = "";
			    while(e.hasMoreElements()){
			    	key = e.nextElement();
			    	byte[] bs = m_table.get(key);
			    	line = line + key+"="+(("dv".equals(key)||"sv".equals(key)) ? VDS_UtilsPublic.BytesToHexString(bs) : new String(bs))+";";
			    }
			    byte[] byteWrite = line.getBytes();
			    System.out.println("Writing to file..");
			    fos.write(byteWrite);
			    fos.close();
			    System.out.println("Exiting write()...");
	}
	
	
	
	/**
	 * m_table must already exist, so a VI_RecordStoreStorage must be constructed first. A missing
	 * file is created empty, and the table is cleared before loading, so only entries from the
	 * file remain.
	 */
	public static void readTable() throws IOException{
		System.out.println("In readtable...");
		FileInputStream fis;
		try{
			fis = new FileInputStream("/data/data/com.solvavo.kbanking/vascoVectors.data");
		}catch(Exception ex){
			File f = new File("/data/data/com.solvavo.kbanking/vascoVectors.data");
			if(!f.exists())
				f.createNewFile();
			fis = new FileInputStream("/data/data/com.solvavo.kbanking/vascoVectors.data");
		}
		byte[] data = fis.readAllBytes();
	    String[] pairs = new String(data).split(";");
	    m_table.clear();
	    for(int i=0;i<pairs.length;i++){
	    	String[] values = pairs[i].split("=");
	    	// Pieces without '=' are skipped, such as the single empty piece of an empty file. For
	    	// a piece with several '=', only the text up to the second one is kept.
	    	if(values.length==1){

	    	}else{
	    		m_table.put(values[0], ("dv".equals(values[0])||"sv".equals(values[0])) ? VDS_UtilsPublic.HexStringToBytes(values[1]) : values[1].getBytes());
	    	}
	    }
		fis.close();
	}
	



    
}
