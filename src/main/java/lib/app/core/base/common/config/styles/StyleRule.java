/*
 * One style selector and its properties in insertion order. The map is returned live, so
 * ReaderSettings.setStyleValue edits it in place and getStyleValue reads from it.
 */
package lib.app.core.base.common.config.styles;

import java.util.LinkedHashMap;
import java.util.Map;

public class StyleRule {
    private final String selector;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public StyleRule(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }
}
