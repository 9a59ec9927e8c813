/*
 * Holds a property value together with its attributes, checking both at construction and rendering
 * them as text. A null value, a null attributes array or any null element in it is rejected.
 */
package com.evvador.spfab.core.services.registry.extensions;

import com.evvador.spfab.core.services.registry.SFPropertyAttribute;

public class SFPropertyContent {

    protected final SFPropertyAttribute[] attributes;

    protected final String value;

    /**
     * All three failures throw NullPointerException, while an empty attributes array passes.
     */
    private static void validate(String value, SFPropertyAttribute... attributes) {
        if (value == null) {
            throw new NullPointerException();
        }

        boolean invalid = false;
        if (attributes != null) {
            for (SFPropertyAttribute attribute : attributes) {
                if (attribute == null) {
                    invalid = true;
                    break;
                }
            }
        } else {
            invalid = true;
        }

        if (invalid) {
            throw new NullPointerException();
        }
    }

    public SFPropertyContent(String value, SFPropertyAttribute... attributes) {
        validate(value, attributes);

        this.value = value;
        // The caller's array is stored as given and returned by getAttributes.
        this.attributes = attributes;
    }

    public SFPropertyAttribute[] getAttributes() {
        return attributes;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        // For example, a value "x" with FINAL gives "x;[FINAL]", two attributes are joined by a
        // comma, and with no attributes the result is just "x".
        if (attributes != null && 0 < attributes.length) {
            sb.append(";[");
            boolean separator = false;
            for (SFPropertyAttribute attribute : attributes) {
                if (separator) {
                    sb.append(",");
                } else {
                    separator = true;
                }
                sb.append(attribute);
            }
            sb.append("]");
        }

        return sb.toString();
    }
}
