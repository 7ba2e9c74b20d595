package com.solvavo.vascointerface;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class VI_RecordStoreStorageTest {

	@Test
	void writeTableAndReadTableKeepTheStrings() throws Exception {
		File file = new File("/data/data/com.solvavo.kbanking/vascoVectors.data");
		file.getParentFile().mkdirs();
		file.delete();
		VI_RecordStoreStorage storage = new VI_RecordStoreStorage();
		storage.setString("PIN", "2580");
		VI_RecordStoreStorage.readTable();
		assertTrue(file.exists());
		assertTrue(VI_RecordStoreStorage.getTable().isEmpty());

		String[][] values = { { "PIN", "2580" }, { "chs", "act-pwd" }, { "cs_shift", "-42" }, { "xfad", "00E0A1B2" } };
		for (String[] value : values) {
			storage.setString(value[0], value[1]);
		}
		VI_RecordStoreStorage.writeTable();
		storage = new VI_RecordStoreStorage();
		VI_RecordStoreStorage.readTable();
		for (String[] value : values) {
			assertEquals(value[1], storage.getString(value[0]));
		}
	}
}
