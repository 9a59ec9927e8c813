/*
 * Implements sfmgmt:heapdump, writing a JVM heap dump with HeapDumper into SFSystem.LOG_DIR under
 * a name built from the runtime name and a millisecond timestamp.
 */
package com.evvador.spfab.core.commands;

import com.evvador.spfab.core.temp.spxp.utils.HeapDumper;
import com.evvador.spfab.system.SFSystem;

import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.felix.gogo.commands.Command;
import org.apache.karaf.shell.console.OsgiCommandSupport;

/**
 * Heap dump command for JRE
 * 
 */
@Command(scope = "sfmgmt", name = "heapdump", description = "Produces a Heap Dump of the JVM.")
public class MgmtHeapDump extends OsgiCommandSupport {

	private static final String HEAPDUMP_FILE_PREFIX = "spfab.dump.heap";
	
	private static final String HEAPDUMP_FILE_EXTENSION = "bin";
	

	protected Object doExecute() throws Exception {
		
		String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		// The name is spfab.dump.heap, the runtime MXBean name, the 17-digit timestamp and bin,
		// joined by dots; the millisecond timestamp keeps repeated dumps apart.
		File file = new File(SFSystem.LOG_DIR + "/" + HEAPDUMP_FILE_PREFIX + "."+ pid + "."+ timestamp + "."+ HEAPDUMP_FILE_EXTENSION);
		PrintStream console = session.getConsole();
		console.println("Generating Heap Dump...");

		try {
			System.gc();
			String filePath=file.getAbsolutePath();
			HeapDumper.dumpHeap(filePath, true);
			console.println("Saved to " + filePath);			
		} catch (Throwable e) {
			console.println("Heapdump Requires JRE 1.6 and specific management class "+ e.getMessage());
		}

		return null;
	}

}
