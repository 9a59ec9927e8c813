package com.evvador.spfab.core.services.registry;

import java.util.EnumSet;

/**
 * Immutable object which represents a single property in a registry.
 */
public final class SFProperty {

    private final EnumSet<SFPropertyAttribute> attributes;

    private final String context;

    private final String key;

    private final String value;

    /**
     * Default constructor.
     *
     * @param context    the context in which this property is defined.
     * @param key        the identifier of this property.
     * @param value      the value of this property.
     * @param attributes the attributes associated with this property.
     */
    public SFProperty(String context, String key, String value, SFPropertyAttribute... attributes) {
        // All three strings are required, but empty strings are accepted, so a value may be empty.
        if (context == null || key == null || value == null) {
            throw new NullPointerException();
        }

        this.context = context;
        this.key = key;
        this.value = value;
        // The set starts empty, so a null or empty attributes array leaves the property with no
        // attributes.
        this.attributes = EnumSet.noneOf(SFPropertyAttribute.class);

        // Duplicate attributes collapse into one entry, and a null element makes the EnumSet add
        // throw NullPointerException.
        if (attributes != null && 0 < attributes.length) {
            for (SFPropertyAttribute attribute : attributes) {
                getAttributes().add(attribute);
            }
        }
    }

    /**
     * Gets the attributes associated with this property.
     *
     * @return A non-null, potentially empty, set of {@code SFPropertyAttribute} instances.
     */
    public EnumSet<SFPropertyAttribute> getAttributes() {
        // This returns the backing set itself, so changes made through it show in this property
        // and in toString.
        return attributes;
    }

    /**
     * Gets the context in which this property is defined.
     *
     * @return A non-null {@code String} instance.
     */
    public String getContext() {
        return context;
    }

    /**
     * Gets the identifier/name of this property.
     *
     * @return A non-null {@code String} instance.
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets the string value of this property.
     *
     * @return A non-null {@code String} instance, which value may be empty.
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // With context "feat", key "k", value "v" and FINAL, this gives "{feat}k=v;[FINAL]";
        // without attributes it gives "{feat}k=v".
        StringBuilder sb = new StringBuilder()
                .append("{").append(context).append("}")
                .append(key)
                .append("=")
                .append(value);

        if (!getAttributes().isEmpty()) {
            sb.append(";").append(attributes);
        }

        return sb.toString();
    }
}
