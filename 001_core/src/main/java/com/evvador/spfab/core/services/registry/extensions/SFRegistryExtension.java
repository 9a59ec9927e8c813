package com.evvador.spfab.core.services.registry.extensions;

import java.util.Set;

/**
 * Extension for {@link com.evvador.spfab.core.services.registry.SFRegistry} service that provides identifier, property and value manipulation capabilities
 * in a single context.
 */
public interface SFRegistryExtension {

    /**
     * Gets the context associated with this extension.
     *
     * @return A {@code String} instance, never {@code null}.
     */
    String getContext();

    /**
     * Gets a property value.
     *
     * @param key the key of the property in the context associated with this extension.
     * @return A {@code SFPropertyContent} instance, possibly {@code null} if no property is associated with the passed in key.
     */
    SFPropertyContent getPropertyContent(String key);

    /**
     * Lists all properties that are defined in the context associated with this extension.
     *
     * @return A non-null, potentially empty, sorted list of keys.
     */
    Set<String> listPropertyKeys();

    /**
     * Sets the value of a property.
     *
     * @param key   the key of the property in the context associated with this extension.
     * @param value the new value to set.
     * @return {@code true} if the operation was successful, {@code false} otherwise.
     */
    boolean setPropertyContent(String key, String value);
}
