/*
 * Declares a key-value store for strings and byte arrays; the application manager calls update
 * before reading entries and write after setting them.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.managers.excxeption.VDS_StorageException;

public interface IVDS_Storage {

	public String getString(String key);

	public byte[] getBytes(String key);

	public void setString(String key, String chaine);

	public void setBytes(String key, byte[] buffer);

	public void update() throws VDS_StorageException;

	public void write() throws VDS_StorageException;

	public void close();
}
