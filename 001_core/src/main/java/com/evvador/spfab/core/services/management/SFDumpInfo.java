/*
 * Pairs one component's dump with the registry properties it exposes and renders both as a text
 * block, which SFDumpDescriptor.asString concatenates.
 */
package com.evvador.spfab.core.services.management;

import static com.evvador.spfab.system.SFStringUtils.NL;

import com.evvador.spfab.core.services.management.extensions.SFDump;
import com.evvador.spfab.core.services.registry.SFProperty;

import java.util.Map;

public class SFDumpInfo {
    private final SFDump dump;
    private final Map<String, SFProperty> properties;

    public SFDumpInfo(final SFDump dump, final Map<String, SFProperty> properties) {
        this.dump = dump;
        this.properties = properties;
    }

    public String asString() {
        final StringBuilder res = new StringBuilder();
        // Both dump and properties are dereferenced here, so neither may be null.
        res.append(NL).append("Dump for ").append(dump.getManagementId()).append(" evaluated at ").append(dump.getTimestamp());
        res.append(NL).append("*******************************************************").append(NL).append(NL);
        res.append(dump.getContent());
        res.append(NL);

        // Property lines are built first so that the heading can depend on them; an empty map
        // prints the no-properties line instead of a heading.
        final StringBuilder sb = new StringBuilder();
        for (final SFProperty prop : properties.values()) {
            sb.append(" ").append(prop).append(NL);
        }
        if (sb.length() > 0) {
            res.append("Properties exposed on registry:").append(NL);
            res.append(sb);
        } else {
            res.append("No properties exposed on registry").append(NL);
        }
        res.append(NL+"*******************************************************"+NL);
        return res.toString();
    }

    public SFDump getDump() {
        return dump;
    }

    public Map<String, SFProperty> getProperties() {
        return properties;
    }
}
