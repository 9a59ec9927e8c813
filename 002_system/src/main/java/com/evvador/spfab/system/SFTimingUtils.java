/*
 * Records startup timing lines for this JVM in a runs file under the persistent directory and
 * condenses them into a statistics file. addHeader starts a named run and addEntry appends
 * milestones measured from JVM start, both writing through printLine under a shared lock that also
 * guards currentHeaderProperty. updateStats later reads every run back and aggregates the lines
 * per header and milestone. It then writes the stats file and moves the runs file into a backup
 * when the file is too large or could not be processed.
 */
package com.evvador.spfab.system;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility class to write runtime statistics to the persistent directory.
 */
public class SFTimingUtils {

	/**
	 * Aggregate for one milestone id; min and max start at opposite extremes so the first value
	 * replaces both.
	 */
	private static class StatEntry {
		long count = 0;
		long max = Long.MIN_VALUE;
		long min = Long.MAX_VALUE;
		long timeSum = 0;
	}

	/**
	 * Per header property: the number of runs (header lines) and the milestones, sorted by id.
	 */
	private static class StatHeader {
		long count = 0;
		TreeMap<String, StatEntry> entries = new TreeMap<String, StatEntry>();
	}

	/**
	 * Header of the current run, written into every line; it stays null until addHeader or the
	 * first addEntry.
	 */
	private static String currentHeaderProperty = null;
	
	// Dir
	private static final File FILE_BASE_DIR = SFSystem.PERSISTENT_DIR;

	// File properties
	private static final long FILE_MAX_SIZE = 1024 * 1024;
	private static final File FILE_RUNS = new File(FILE_BASE_DIR, "spfab.runs.dat");
	private static final File FILE_RUNS_BACKUP = new File(FILE_BASE_DIR, "spfab.runs.dat.bak");
	private static final File FILE_STATS = new File(FILE_BASE_DIR, "spfab.stats.dat");

	// File line properties
	private static final String LINE_COMMENT = "#";
	private static final String LINE_INDENT = " ";
	private static final String LINE_SEPARATOR = ",";
	
	/**
	 * Zero-length array used only as the monitor guarding currentHeaderProperty and the runs file.
	 */
	private static final Object[] lock = new Object[0];
	/**
	 * JVM start time in epoch milliseconds; it is the first field of every line and the base for
	 * addEntry's elapsed times.
	 */
	private static long START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();

	/**
	 * Appends a five-field line start,header,formattedNow,elapsed,id and returns elapsed. For
	 * example, 2500 ms after JVM start with header H it writes start,H,<now>,2500,id and returns
	 * 2500. Without an earlier header it first opens a NO_HEADER_SET run.
	 */
	public static long addEntry(String id) {
		if(id == null) {
			throw new NullPointerException("id");
		}
		synchronized (lock) {
			if(currentHeaderProperty == null) {
				addHeader("NO_HEADER_SET");
			}
			long currentTime = System.currentTimeMillis();
			long diff = currentTime - START_TIME;

			printLine(formatTime(currentTime) + LINE_SEPARATOR + diff + LINE_SEPARATOR + id);
			return diff;
		}
	}
	/**
	 * Writes the three-field line start,property,formattedStart, which updateStats counts as one
	 * run of that property.
	 */
	public static void addHeader(String property) {
		if(property == null) {
			throw new NullPointerException("property");	
		}
		synchronized (lock) {
			currentHeaderProperty = property;

			printLine(formatTime(START_TIME));
		}
	}
	
	/**
	 * Lines are told apart by field count: three fields open a run, and any other count is read as
	 * an entry with the elapsed time in field 3 and the id in field 4. Any exception while reading
	 * or writing, including an entry that appears before any header line, marks the runs file as
	 * corrupted.
	 */
	public static void updateStats() {
		boolean corruptedRunsFile = false;
		// Section to write statistics
		TreeMap<String, StatHeader> stats = new TreeMap<String, StatHeader>();
		try {
			// Only the reading happens under the lock, so appends cannot interleave with it; the
			// stats file is written after the lock is released.
			synchronized (lock) {	
				BufferedReader reader = new BufferedReader(new FileReader(FILE_RUNS));
				try {
					String line;
					StatHeader statHeader = null;
					while((line = reader.readLine()) != null) {
						if(line.startsWith(LINE_COMMENT)) {
							continue;
						}
						String[] split = line.split(LINE_SEPARATOR);
						if(split.length == 3) {
							// It's a new run header
							String headerProperty = split[1];
							statHeader = stats.get(headerProperty);
							if(statHeader == null) {
								statHeader = new StatHeader();
								stats.put(headerProperty, statHeader);
							}
							statHeader.count++;
						} else  {
							// It's an entry of the current run
							String id = split[4];
							long time = Long.parseLong(split[3]);
							StatEntry entry = statHeader.entries.get(id);
							if(entry == null) {
								entry = new StatEntry();
								statHeader.entries.put(id, entry);
							}
							entry.count++;
							entry.timeSum += time;
							if(entry.min > time) {
								entry.min = time;
							}
							if(entry.max < time) {
								entry.max = time;
							}
						}
					}
				} finally {
					reader.close();
				}
			}

			PrintWriter writer = new PrintWriter(FILE_STATS);
			try {
				for(Map.Entry<String, StatHeader> item: stats.entrySet()) {
					StatHeader header = item.getValue();
					writer.println(item.getKey() + LINE_SEPARATOR + 
							               "count:" + header.count);

					for(Map.Entry<String, StatEntry> entry: header.entries.entrySet()) {
						StatEntry statEntry = entry.getValue();
						// Integer division truncates, so times of 1000 and 1001 average to 1000.
						// The count is at least 1, because an entry is created only when its first
						// time is added.
						long avg = statEntry.timeSum / statEntry.count;
						
						writer.println(LINE_INDENT + entry.getKey() + LINE_SEPARATOR + 
                                "count:" + statEntry.count + LINE_SEPARATOR +
                                "min_millis:" + statEntry.min + LINE_SEPARATOR +
                                "max_millis:" + statEntry.max + LINE_SEPARATOR +
                                "avg_millis:" + avg);
					}
				}
			} finally {
				writer.close();
			}
		} catch(Throwable e) {
			corruptedRunsFile = true;
			e.printStackTrace(System.err);
		}

		// Section to limit FILE_RUNS
		try {
			// A missing runs file is nothing to rotate, and the backup of earlier runs stays
			if((corruptedRunsFile && FILE_RUNS.exists()) || 
			   FILE_RUNS.length() > FILE_MAX_SIZE) {
				// The old backup is deleted first because File.renameTo can fail when the target
				// already exists, depending on the platform. FILE_MAX_SIZE is 1 MiB, which is
				// 1048576 bytes.
				FILE_RUNS_BACKUP.delete();
				FILE_RUNS.renameTo(FILE_RUNS_BACKUP);
			}
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}
	}

	private static String formatTime(long millis) {
		// A new formatter is made for each call because SimpleDateFormat is not thread-safe. The
		// pattern contains no commas, so splitting on the separator stays unambiguous.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(millis));
	}
	
	/**
	 * Opens the runs file in append mode for each line and closes it again. Errors are printed to
	 * stderr and swallowed, so a write failure never reaches the caller.
	 */
	private static void printLine(String line) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(FILE_RUNS, true));
			writer.print(START_TIME + LINE_SEPARATOR + currentHeaderProperty);
			// A null or empty line leaves only start,header on the line.
			if(line != null && !line.isEmpty()) {
				writer.print(LINE_SEPARATOR + line);
			}
			writer.println();
			writer.close();
		} catch(Throwable e) {
			e.printStackTrace(System.err);
		}
	}
}
