package com.evvador.spfab.core.services.registry;

/**
 * Attributes that can be associated with registry property.
 */
public enum SFPropertyAttribute {

    /**
     * Property value cannot be updated
     */
    FINAL
}
