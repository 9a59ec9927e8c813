package com.evvador.spfab.core.services.management.extensions;

/**
 * A dump of the properties associated with a managed service.
 */
public class SFDump {

    private final String content;

    private final String managementId;

    private final String timestamp;

    /**
     * Default constructor.
     *
     * @param managementId the service related to which properties are returned.
     * @param content      the dumped properties content.
     * @param timestamp    the time at which the dump has been made.
     */
    public SFDump(String managementId, String content, String timestamp) {
        // Arguments are checked in order, so with several nulls only the first is reported, and
        // the exception message is the parameter name.
        if (managementId == null) {
            throw new NullPointerException("managementId");
        }

        if (content == null) {
            throw new NullPointerException("content");
        }

        // A null timestamp raises IllegalArgumentException, while the other two arguments raise
        // NullPointerException.
        if (timestamp == null) {
            throw new IllegalArgumentException("timestamp");
        }

        this.managementId = managementId;
        this.content = content;
        this.timestamp = timestamp;
    }

    /**
     * Gets the dumped properties content.
     *
     * @return A {@code String} value, never {@code null}.
     */
    public String getContent() {
        return content;
    }

    /**
     * Gets the identifier of the service related to which properties are returned.
     *
     * @return A {@code String} value, never {@code null}.
     */
    public String getManagementId() {
        return managementId;
    }

    /**
     * Gets the time at which the dump has been made.
     *
     * @return A {@code String} value, never {@code null}.
     */
    public String getTimestamp() {
        return timestamp;
    }
}
