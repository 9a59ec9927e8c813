package com.evvador.spfab.core.temp.spxp.utils;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * Heap dump through the HotSpot diagnostic MBean of the running JVM.
 */
public final class HeapDumper {

	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	/**
	 * Writes the heap to fileName (hprof format); live restricts it to reachable objects. The JVM
	 * only writes names ending with ".hprof", so the dump is renamed afterwards.
	 */
	public static void dumpHeap(String fileName, boolean live) throws Exception {
		File hprof = new File(fileName + ".hprof");
		ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(HOTSPOT_BEAN_NAME), "dumpHeap",
				new Object[] { hprof.getAbsolutePath(), live }, new String[] { String.class.getName(), boolean.class.getName() });
		if (!hprof.renameTo(new File(fileName))) {
			throw new IllegalStateException("Unable to rename " + hprof + " to " + fileName);
		}
	}

	private HeapDumper() {}
}
