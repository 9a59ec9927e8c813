package com.evvador.spfab.core.services.management.extensions;

import java.util.concurrent.Callable;

/**
 * Readiness and message of a service, with the optional detail held behind a callable so a long
 * list is only built when a caller invokes it.
 */
public class SFStatusDescription {

    private final Callable<String> detail;

    private final String message;

    private final boolean ready;

    /**
     * Default constructor.
     *
     * @param ready   whether the associated service is ready or not.
     * @param message a textual description of the current status of the associated service.
     */
    public SFStatusDescription(boolean ready, String message) {
        // No detail callable is given, so getDetail returns null for instances made here.
        this(ready, message, null);
    }

    /**
     * Constructor.
     *
     * @param ready   whether the associated service is ready or not.
     * @param message a textual description of the current status of the associated service.
     * @param detail  a callable that gets details about the current status of the associated service.
     */
    public SFStatusDescription(boolean ready, String message, Callable<String> detail) {
        // The message is not null-checked, so getMessage may return null.
        this.message = message;
        this.ready = ready;
        this.detail = detail;
    }

    /**
     * Gets a callable that returns a potentially long list of details.
     *
     * @return A {@code Callable} instance, possibly {@code null}.
     */
    public Callable<String> getDetail() {
        return detail;
    }

    /**
     * Gets a textual description of the associated service status.
     *
     * @return A {@code String} instance.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Indicates whether the associated service is ready or not.
     *
     * @return {@code true} is the associated service is ready, {@code false} otherwise.
     */
    public boolean isReady() {
        return ready;
    }
}
