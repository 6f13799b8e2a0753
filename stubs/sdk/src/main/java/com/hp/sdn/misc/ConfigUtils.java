// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.sdn.misc;

import java.util.Map;

/**
 * Reads component configuration properties. A property may be held as its own type or as a
 * string; a missing or unreadable property gives the default.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * @param validator checks the value read; may be null
     * @return the property's value, or the default if it is missing, not a number or not valid
     */
    public static int readInt(Map<String, Object> properties, String key,
            Validator<Integer> validator, int defaultValue) {
        Object value = properties == null ? null : properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        Integer result;
        if (value instanceof Number) {
            result = ((Number) value).intValue();
        } else {
            try {
                result = Integer.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        if (validator != null && !validator.isValid(result)) {
            return defaultValue;
        }
        return result;
    }

    /**
     * @return the property's value, or the default if it is missing or neither true nor false
     */
    public static boolean readBoolean(Map<String, Object> properties, String key,
            boolean defaultValue) {
        Object value = properties == null ? null : properties.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            String text = value.toString().trim();
            if ("true".equalsIgnoreCase(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text)) {
                return false;
            }
        }
        return defaultValue;
    }
}
