package com.evvador.spfab.core.services.configuration.extensions;

import java.util.Map;

/**
 * Configuration callback for one pid, receiving flat string properties.
 */
public interface SFConfigurationExtension {
    /**
     * Returns an array of mandatory properties.
     */
    String[] getMandatory();

    String getPid();

    /**
     * Called when the current properties are updated.
     */
    void updated(Map<String, String> properties);
}
