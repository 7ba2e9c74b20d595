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


	}
