/*
 * States in which a managed component can be reported.
 */
package com.evvador.spfab.core.services.management;

public enum SFComponentStatus {
    STARTED,
    STOPPED,
    UNAVAILABLE,
    UNKNOWN
}
