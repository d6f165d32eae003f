/*
 * A string map in insertion order whose getters don't throw on a missing key: text reads as "",
 * and flags and numbers fall back to a default.
 */
package lib.app.core.base.common.config;

import java.util.LinkedHashMap;

/**
 * Named flags, numbers and texts from the app's configuration, each read with a default.
 */
public class KeyValues extends LinkedHashMap<String, String> {

    public String getString(String name) {
        String value = get(name);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = get(name);
        // Any text other than "true", with case ignored, reads as false rather than as the
        // default, so "yes" gives false even when the default is true.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getInt(String name) {
        return getInt(name, 0);
    }

    public int getInt(String name, int defaultValue) {
        try {
            // A missing key hands null to parseInt, which throws NumberFormatException, so an
            // absent value and an unparsable one such as "abc" or " 7" both give the default.
            return Integer.parseInt(get(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setBoolean(String name, boolean value) {
        put(name, Boolean.toString(value));
    }
}
