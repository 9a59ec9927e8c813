/*
 * Writes a plain-text dump of every live thread to a writer supplied by the caller. Each thread
 * gets a header line with its name, id and state, plus the lock it waits on if there is one. The
 * header is followed by its stack frames, one per line, and then a blank line.
 */
package com.evvador.spfab.core.temp.spxp.utils;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Writes the stack of every live thread, as the thread MXBean reports it.
 */
public class ThreadDump {

	private final Writer writer;

	public ThreadDump(Writer writer) {
		this.writer = writer;
	}

	public void dumpAllMXBean() throws IOException {
		ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
		// Monitor and synchronizer details are requested only where the JVM supports them, because
		// dumpAllThreads throws if asked for unsupported ones.
		for (ThreadInfo info : mxBean.dumpAllThreads(mxBean.isObjectMonitorUsageSupported(),
				mxBean.isSynchronizerUsageSupported())) {
			writer.write("\"" + info.getThreadName() + "\" Id=" + info.getThreadId() + " " + info.getThreadState());
			if (info.getLockName() != null) {
				writer.write(" on " + info.getLockName());
			}
			writer.write(String.format("%n"));
			for (StackTraceElement element : info.getStackTrace()) {
				writer.write("\tat " + element + String.format("%n"));
			}
			writer.write(String.format("%n"));
		}
		writer.flush();
	}
}
