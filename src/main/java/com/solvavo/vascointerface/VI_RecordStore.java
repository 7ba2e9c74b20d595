/*
 * Holds five byte arrays in memory and exposes them through named getters and setters and through
 * numeric ids 1 to 5, which VI_RecordStoreStorage uses to move values in and out of its table.
 */
package com.solvavo.vascointerface;

public class VI_RecordStore {
	
	/** Persistent storage. */
	private byte [] b20_RSF_ID;
	private byte [] b56_RSF_DV;
	private byte [] b56_RSF_SV;
	private byte [] b5_EV_COUNTER;
	private byte [] b5_RSF_CSSHIFT;
    public  VI_RecordStore() {
		}

	public byte[] getb56_RSF_DV() {
		return b56_RSF_DV;
	}

	public byte[] getb56_RSF_SV() {
		return b56_RSF_SV;
	}

	public byte[] getb20_RSF_ID() {
		return b20_RSF_ID;
	}

	public byte[] getb5_RSF_CSSHIFT() {
		return b5_RSF_CSSHIFT;
	}

	public byte[] getb5_EV_COUNTER() {
		return b5_EV_COUNTER;
	}

	/**
	 * Setters keep the given array itself, so later changes to that array show here too.
	 */
	public void setb56_RSF_DV(byte[] data) {
		this.b56_RSF_DV = data;
	}

	public void setb56_RSF_SV(byte[] data) {
		this.b56_RSF_SV = data;
	}

	public void setb20_RSF_ID(byte[] data) {
		this.b20_RSF_ID = data;
	}

	public void setb5_RSF_CSSHIFT(byte[] data) {
		this.b5_RSF_CSSHIFT = data;
	}

	public void setb5_EV_COUNTER(byte[] data) {
		this.b5_EV_COUNTER = data;
	}

	/** Number of records added; ids as VI_RecordStoreStorage gives them: 1 DV, 2 SV, 3 ID, 4 CS shift, 5 event counter. */
	public int getNumRecords() {
		// Counts only non-null arrays, so 0 means nothing has been set and a record set to null no
		// longer counts.
		int count = 0;
		for (int id = 1; id <= 5; id++) {
			if (getRecord(id) != null)
				count++;
		}
		return count;
	}

	/**
	 * Ids outside 1 to 5 return null, and setRecord ignores them.
	 */
	public byte[] getRecord(int id) {
		switch (id) {
		case 1: return b56_RSF_DV;
		case 2: return b56_RSF_SV;
		case 3: return b20_RSF_ID;
		case 4: return b5_RSF_CSSHIFT;
		case 5: return b5_EV_COUNTER;
		default: return null;
		}
	}

	public void setRecord(int id, byte[] data) {
		switch (id) {
		case 1: setb56_RSF_DV(data); break;
		case 2: setb56_RSF_SV(data); break;
		case 3: setb20_RSF_ID(data); break;
		case 4: setb5_RSF_CSSHIFT(data); break;
		case 5: setb5_EV_COUNTER(data); break;
		}
	}

	/**
	 * The add methods overwrite the same fields as the setters; adding twice keeps only the last
	 * array.
	 */
	public void addRecordRSF_DV(byte[] data) {
		setb56_RSF_DV(data);
	}

	public void addRecordRSF_SV(byte[] data) {
		setb56_RSF_SV(data);
	}

	public void addRecordRSF_ID(byte[] data) {
		setb20_RSF_ID(data);
	}

	public void addRecordRSF_CSSHIFT(byte[] data) {
		setb5_RSF_CSSHIFT(data);
	}

	public void addRecordEventCounter(byte[] data) {
		setb5_EV_COUNTER(data);
	}


	}
