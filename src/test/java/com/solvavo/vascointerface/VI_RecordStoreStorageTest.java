/*
 * Checks that VI_RecordStoreStorage's static table survives a write and a read through its data
 * file, with separator characters and byte values intact. It also checks that update after write
 * reloads what was written.
 */
package com.solvavo.vascointerface;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class VI_RecordStoreStorageTest {

	@Test
	void writeTableAndReadTableKeepTheStrings() throws Exception {
		File file = new File("/data/data/com.solvavo.kbanking/vascoVectors.data");
		file.getParentFile().mkdirs();
		// Deleting the file makes the first read start from nothing.
		file.delete();
		VI_RecordStoreStorage storage = new VI_RecordStoreStorage();
		storage.setString("PIN", "2580");
		// Reading with no file creates the file and leaves the table empty, dropping the PIN set
		// just before; a missing key then reads as the empty string.
		VI_RecordStoreStorage.readTable();
		assertTrue(file.exists());
		assertTrue(VI_RecordStoreStorage.getTable().isEmpty());
		assertEquals("", storage.getString("PIN"));

		String[][] values = { { "PIN", "2580" }, { "chs", "act-pwd" }, { "cs_shift", "-42" }, { "xfad", "00E0A1B2" } };
		for (String[] value : values) {
			storage.setString(value[0], value[1]);
		}
		// The bytes include ';', '=', 0xFF and 0, which the stored format must keep intact.
		byte[] dv = { 1, ';', '=', (byte) 0xFF, (byte) 0xC3, 0 };
		storage.setBytes("dv", dv);
		VI_RecordStoreStorage.writeTable();
		File shared = new File("/sdcard/vascodata");
		shared.getParentFile().mkdirs();
		// A PIN=1111 entry in /sdcard/vascodata must not replace the saved PIN on read, and the
		// file is deleted even if the read throws.
		Files.write(shared.toPath(), "PIN=1111;".getBytes());
		storage = new VI_RecordStoreStorage();
		try {
			VI_RecordStoreStorage.readTable();
		} finally {
			shared.delete();
		}
		for (String[] value : values) {
			assertEquals(value[1], storage.getString(value[0]));
		}
		assertArrayEquals(dv, storage.getBytes("dv"));
	}

	@Test
	void writeKeepsTheTableWhenTheRecordStoreIsEmpty() throws Exception {
		VI_RecordStoreStorage storage = new VI_RecordStoreStorage();
		byte[] dv = new byte[56];
		dv[1] = 1;
		storage.setBytes("dv", dv);
		storage.setBytes("sv", new byte[56]);
		for (String key : new String[] { "ID", "cs_shift", "app1_counter" }) {
			storage.setString(key, "0");
		}
		storage.write();
		storage.setBytes("dv", new byte[56]);
		// update brings back the dv that write stored, replacing the zeroed one set after it, so
		// dv[1] reads 1 again.
		storage.update();
		assertEquals(1, storage.getBytes("dv")[1]);
	}
}
