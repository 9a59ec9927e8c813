/*
 * Collects rules for validating an SFConfig and evaluates them on demand. The rules are mandatory
 * generic keys, mandatory keys per profile (or no profiles at all), and custom checkers that
 * return error messages. The add methods and noProfilesExpected return this, so rules can be
 * chained before check or validate. check runs the rule groups in that order and gathers every
 * message into one set, and validate wraps that set in an SFConfigValidation.
 */
package com.evvador.spfab.core.services.configuration.extensions;

import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension2.SFConfig;
import com.evvador.spfab.core.services.configuration.extensions.SFConfigurationExtension2.SFConfigValidation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class SFConfigValidator {
    /**
     * Checkers are held in a HashSet, so the order they run in is not fixed, and the same instance
     * added twice runs only once.
     */
    private final Set<Callable<Set<String>>> checkers = new HashSet<>();
    private final SFConfig config;
    private final Set<String> genericMandatory = new HashSet<>();
    /**
     * Once set, profile-mandatory keys are no longer checked; instead, the presence of any profile
     * is itself an error.
     */
    private boolean noProfilesExpected = false;
    private final Set<String> profileMandatory = new HashSet<>();

    public SFConfigValidator(final SFConfig config) {
        this.config = config;
    }

    public SFConfigValidator addChecker(final Callable<Set<String>> checker) {
        checkers.add(checker);
        return this;
    }

    public SFConfigValidator addMandatoryGeneric(final String... properties) {
        genericMandatory.addAll(Arrays.asList(properties));
        return this;
    }

    public SFConfigValidator addMandatoryProfile(final String... properties) {
        profileMandatory.addAll(Arrays.asList(properties));
        return this;
    }

    public Set<String> check() {
        final Set<String> errors = new HashSet<>();

        final Set<String> keySet = config.getGenericProperties().keySet();
        for (final String property : genericMandatory) {
            if (!keySet.contains(property)) {
                errors.add("Missing generic property '"+property+"'");
            }
        }

        final Map<String, Map<String, String>> propertiesByProfile = config.getPropertiesByProfile();
        final Set<Map.Entry<String, Map<String, String>>> entrySet = propertiesByProfile.entrySet();
        if (noProfilesExpected) {
            if (!entrySet.isEmpty()) {
                errors.add("No profiles expected, but profiled properties found: "+propertiesByProfile);
            }
        } else {
            // Each mandatory key is tested against every profile present, so key a missing from
            // profiles p1 and p2 yields two messages; with no profiles at all, nothing is
            // reported.
            for (final String property : profileMandatory) {
                for (final Map.Entry<String, Map<String, String>> entry : entrySet) {
                    if (!entry.getValue().containsKey(property)) {
                        errors.add("Missing profile property '"+property+"' for profile '"+entry.getKey()+"'");
                    }
                }
            }
        }

        for (final Callable<Set<String>> checker : checkers) {
            try {
                errors.addAll(checker.call());
            } catch (final Exception ex) {
                // A throwing checker aborts the whole check, wrapped in RuntimeException, and the
                // errors collected so far are not returned.
                throw new RuntimeException(ex);
            }
        }
        return errors;
    }

    public SFConfigValidator noProfilesExpected() {
        noProfilesExpected = true;
        return this;
    }

    public SFConfigValidation validate() {
        return new SFConfigValidation(check());
    }
}
