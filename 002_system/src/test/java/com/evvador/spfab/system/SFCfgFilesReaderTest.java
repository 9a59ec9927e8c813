/*
 * Tests SFCfgFilesReader.extractProperties: comment lines are skipped, and a missing file raises
 * RuntimeException. Trimming removes the trailing spaces of core.a and the escaped spaces around
 * SEPARATOR, which the untrimmed read keeps.
 */
package com.evvador.spfab.system;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SFCfgFilesReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String content) throws Exception {
		File file = tmp.newFile();
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
		return file;
	}

	@Test
	public void configurationValuesAreTrimmedMessagesKeepTheirSpaces() throws Exception {
		// The escaped spaces around the dash survive Properties loading, so the raw value is
		// space, dash, space; trimming leaves only the dash.
		File file = write("# comment\ncore.a = 1  \nSEPARATOR=\\ -\\ \n");
		Map<String, String> cfg = SFCfgFilesReader.extractProperties(file, true);
		assertEquals("1", cfg.get("core.a"));
		assertEquals("-", cfg.get("SEPARATOR"));
		assertEquals(2, cfg.size());
		assertEquals(" - ", SFCfgFilesReader.extractProperties(file, false).get("SEPARATOR"));
	}

	@Test(expected = RuntimeException.class)
	public void missingFileFails() {
		SFCfgFilesReader.extractProperties(new File(tmp.getRoot(), "none.properties"), true);
	}
}
