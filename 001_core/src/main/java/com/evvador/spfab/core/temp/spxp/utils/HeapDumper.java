package com.evvador.spfab.core.temp.spxp.utils;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * Heap dump through the HotSpot diagnostic MBean of the running JVM.
 */
public final class HeapDumper {

	private static final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";

	/**
	 * Writes the heap to fileName (hprof format); live restricts it to reachable objects.
	 */
	public static void dumpHeap(String fileName, boolean live) throws Exception {
		ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName(HOTSPOT_BEAN_NAME), "dumpHeap",
				new Object[] { fileName, live }, new String[] { String.class.getName(), boolean.class.getName() });
	}

	private HeapDumper() {}
}
