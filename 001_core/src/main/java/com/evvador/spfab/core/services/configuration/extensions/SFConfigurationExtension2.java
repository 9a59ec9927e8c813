/*
 * Defines a configuration extension for one pid that is first asked to validate an update and then
 * told to apply it. SFConfig exposes generic and per-profile properties, and SFConfigValidation
 * carries the outcome of validation.
 */
package com.evvador.spfab.core.services.configuration.extensions;

import java.util.Map;
import java.util.Set;

public interface SFConfigurationExtension2 {
    public static final class SFConfigValidation {
        public static final SFConfigValidation OK = new SFConfigValidation(null);
        public final Set<String> errors;
        public final boolean isValid;

        public SFConfigValidation(final Set<String> errors) {
            // A null set and an empty set both count as valid, so OK has isValid true and errors
            // null.
            this.isValid = errors == null || errors.isEmpty();
            this.errors = errors;
        }
    }

    public static interface SFConfig {
        Map<String, String> getGenericProperties();

        Map<String, Map<String,String>> getMergedPropertiesByProfile();

        Set<String> getProfiles();

        Map<String, Map<String, String>> getPropertiesByProfile();

        boolean isForced();

        boolean isUnchanged();
    }

    String getPid();

    /**
     * called to validate a pid update
     */
    SFConfigValidation validate(SFConfig config);

    /**
     * called to effectively update the configuration
     */
    void updated(SFConfig config);
}
