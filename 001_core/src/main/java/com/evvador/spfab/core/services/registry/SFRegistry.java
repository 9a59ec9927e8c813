package com.evvador.spfab.core.services.registry;

import java.util.Set;

import org.osgi.service.blueprint.container.ServiceUnavailableException;

/**
 * Repository that allows to define configuration {@code properties} using a three components key.
 * <p/>
 * In details, a property key is composed of :
 * <ul>
 * <li>A context (e.g. a feature name);</li>
 * <li>An identifier (e.g. a bean name);</li>
 * <li>A property name.</li>
 * </ul>
 */
public interface SFRegistry {

    /**
     * Gets a property using its context and its key.
     *
     * @param context the property context.
     * @param key     the property key.
     * @return A {@code SFProperty} instance, never {@code null}.
     */
    SFProperty getProperty(String context, String key);

    /**
     * Gets a property using its context and its key.
     *
     * @param context the property context.
     * @param key     the property key.
     * @param timeout the maximum time to wait
     * @return A {@code SFProperty} instance, never {@code null}.
     */
    SFProperty getProperty(String context, String key, long timeout);

    /**
     * Lists all available contexts.
     *
     * @return A non-null, potentially empty, sorted list of context names.
     */
    Set<String> listContexts();

    /**
     * Lists all properties that are defined in a context.
     *
     * @param context the context to list properties from.
     * @return A non-null, potentially empty, sorted list of keys.
     */
    Set<String> listPropertyKeys(String context);

    /**
     * Set a new value, related to a given context and an id for a property.
     *
     * @param context the property context.
     * @param key     the property key.
     * @param value   the value of the property.
     * @return {@code true} if the setting was successful, {@code false} otherwise.
     */
    boolean setPropertyContent(String context, String key, String value) throws ServiceUnavailableException;
}
