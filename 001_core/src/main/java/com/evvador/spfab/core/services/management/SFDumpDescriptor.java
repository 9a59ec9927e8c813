/*
 * Groups per-component dumps taken at one timestamp and renders them as text or as a file in the
 * log directory. asString writes the reason, then each dump's own text, or an unavailable note for
 * a null entry. toSysFile and toUsrFile both build a file name from a qualifier, the JVM runtime
 * name and the timestamp, and write the rendered text to it.
 */
package com.evvador.spfab.core.services.management;

import static com.evvador.spfab.system.SFStringUtils.NL;

import com.evvador.spfab.system.SFFilesUtils;
import com.evvador.spfab.system.SFSystem;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Map;

public class SFDumpDescriptor {
    private static final String DUMP_FILE_EXTENSION = "log";
    private static final String DUMP_FILE_PREFIX = "spfab.dump";

    private final Map<String, SFDumpInfo> dumpsInfo;
    private final String timestamp;

    public SFDumpDescriptor(final String timestamp, final Map<String, SFDumpInfo> dumpsInfo) {
        this.timestamp = timestamp;
        this.dumpsInfo = dumpsInfo;
    }

    public String asString(final String reason) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Reason: ").append(reason);
        sb.append(NL).append(NL);
        // Sections appear in the iteration order of the map passed to the constructor.
        for (final Map.Entry<String, SFDumpInfo> e : dumpsInfo.entrySet()) {
            final SFDumpInfo di = e.getValue();
            if (di != null) {
                sb.append(di.asString());
            } else {
                sb.append(NL).append(NL);
                sb.append("Dump for ").append(e.getKey()).append(" unavailable");
                sb.append(NL).append(NL);
            }
        }
        return sb.toString();
    }

    public Map<String, SFDumpInfo> getDumpsInfo() {
        return dumpsInfo;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public File toSysFile(final String reason) {
        return toQualifiedFile("sys", reason);
    }

    public File toUsrFile() {
        return toQualifiedFile("usr", null);
    }

    private File toQualifiedFile(final String qualifier, final String reason) {
        final String pid = ManagementFactory.getRuntimeMXBean().getName();
        // For qualifier usr this gives LOG_DIR/spfab.dump.usr.<runtime name>.<timestamp>.log;
        // toUsrFile passes a null reason, so its text starts with Reason: null.
        final File file = new File(SFSystem.LOG_DIR+"/"+DUMP_FILE_PREFIX+"."+qualifier+"."+pid+"."+timestamp+"."+DUMP_FILE_EXTENSION);
        SFFilesUtils.createFile(file, asString(reason));
        return file;
    }
}
