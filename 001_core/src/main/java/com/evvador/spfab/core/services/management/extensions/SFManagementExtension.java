package com.evvador.spfab.core.services.management.extensions;

/**
 *
 * Extension for management service that provides:
 *
 * - A start / stop state: {@link #start()} and {@link #stop()} methods;
 * - A detailed status: {@link #getStatusDescription()} method;
 * - An optional dump: {@link #getDump()} method.
 */
public interface SFManagementExtension {

    /**
     * Gets the dump associated with this extension.
     *
     * @return Either {@code null}, or the dump content itself.
     */
    String getDump();

    /**
     * Gets the identifier of this extension.
     *
     * @return A {@code String} value, never {@code null}.
     */
    String getManagementId();

    /**
     * Gets the status associated with this extension.
     *
     * @return A {@code SFStatusDescription} instance, never {@code null}.
     */
    SFStatusDescription getStatusDescription();

    /**
     * Starts this service.
     */
    void start();

    /**
     * Stops this service.
     */
    void stop();
}
