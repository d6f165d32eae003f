/*
 * Keeps the reader's changeable state in one object. Style lookups go through getStyleValue, which
 * checks each value against the Colors table for the current colorTheme, so changing the theme
 * changes what the same style rules read back. The lists and maps are created once and returned by
 * reference, so callers fill and edit them in place rather than replacing them. Font size changes
 * all pass through setFontSize, which clamps them.
 */
package lib.app.core.base.common;

import lib.app.core.base.common.config.BorderImages;
import lib.app.core.base.common.config.Features;
import lib.app.core.base.common.config.KeyValues;
import lib.app.core.base.common.config.MediaSource;
import lib.app.core.base.common.config.PageSize;
import lib.app.core.base.common.config.styles.StyleRule;
import lib.app.core.base.scripture.render.LayoutMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The reader's settings: layout, font size, colour theme, audio, styles and media sources.
 */
public class ReaderSettings {
    /**
     * Each increase or decrease moves the size by this many points before clamping.
     */
    private static final int FONT_SIZE_STEP = 2;
    /**
     * setFontSize keeps every size within this range, so a request for 9 stores 10 and one for 61
     * stores 60.
     */
    private static final int MIN_FONT_SIZE = 10;
    private static final int MAX_FONT_SIZE = 60;

    private final List<StyleRule> styleRules = new ArrayList<>();
    private final Colors colors = new Colors();
    private final MediaSources mediaSources = new MediaSources();
    private final KeyValues videoOptions = new KeyValues();
    private final Features features = new Features();
    /**
     * Supplied by the caller, unlike the other collections, and read only by hasBorderImages.
     */
    private final BorderImages borderImages;
    private LayoutMode layoutMode = LayoutMode.SINGLE_PANE;
    private PageSize pageSize = new PageSize(0, 0);
    /**
     * With a step of 2, this starting size reaches 10 after five decreases and 60 after twenty
     * increases.
     */
    private int fontSize = 20;
    /**
     * Names the entry of colors that getStyleValue uses when it resolves colour names.
     */
    private String colorTheme = "Normal";
    private boolean audioEnabled;
    private boolean verseHighlighting;

    public ReaderSettings(BorderImages borderImages) {
        this.borderImages = borderImages;
    }

    public LayoutMode getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    /**
     * The value a style gives a property, with a value that names a colour of the current theme
     * replaced by that colour; "" when the style has no such property.
     */
    public String getStyleValue(String selector, String property) {
        // Rules are scanned in insertion order, and the first whose selector matches exactly and
        // that holds the property decides the result, so a later rule with the same selector is
        // read only when earlier ones lack the property.
        for (StyleRule rule : styleRules) {
            if (rule.getSelector().equals(selector) && rule.hasProperty(property)) {
                String value = rule.getProperties().get(property);
                // The raw value is tried as a colour name of the current theme. For example, a
                // value "X" listed under the theme as "#112233" returns "#112233", and a value not
                // listed comes back unchanged.
                String color = colors.getColor(value, colorTheme);
                return color.isEmpty() ? value : color;
            }
        }
        return "";
    }

    /**
     * Gives the style's property the value; a style the settings lack is added.
     */
    public void setStyleValue(String selector, String property, String value) {
        // Only the first rule with this selector is updated, and put replaces any earlier value of
        // the property.
        for (StyleRule rule : styleRules) {
            if (rule.getSelector().equals(selector)) {
                rule.getProperties().put(property, value);
                return;
            }
        }
        // No rule has the selector, so a new rule is appended, and later lookups then find it.
        StyleRule rule = new StyleRule(selector);
        rule.getProperties().put(property, value);
        styleRules.add(rule);
    }

    public List<StyleRule> getStyleRules() {
        return styleRules;
    }

    public boolean isVerseHighlighting() {
        return verseHighlighting;
    }

    public void setVerseHighlighting(boolean verseHighlighting) {
        this.verseHighlighting = verseHighlighting;
    }

    /**
     * A highlighted verse fades back to the page's background.
     */
    public String getHighlightEndColor() {
        // Empty when the body style has no background-color.
        return getStyleValue("body", "background-color");
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        // For example, setFontSize(4) stores 10 and setFontSize(72) stores 60.
        this.fontSize = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, fontSize));
    }

    public void increaseFontSize() {
        // At 60 this asks for 62, which clamps back to 60, so repeated increases stop at the
        // limit.
        setFontSize(fontSize + FONT_SIZE_STEP);
    }

    public void decreaseFontSize() {
        setFontSize(fontSize - FONT_SIZE_STEP);
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public Colors getColors() {
        return colors;
    }

    public String getColorTheme() {
        return colorTheme;
    }

    public void setColorTheme(String colorTheme) {
        this.colorTheme = colorTheme;
    }

    public MediaSources getMediaSources() {
        return mediaSources;
    }

    public KeyValues getVideoOptions() {
        return videoOptions;
    }

    public PageSize getPageSize() {
        return pageSize;
    }

    public void setPageSize(PageSize pageSize) {
        this.pageSize = pageSize;
    }

    public boolean hasBorderImages() {
        return !borderImages.isEmpty();
    }

    public Features getFeatures() {
        return features;
    }

    /**
     * Colours by theme, then by name.
     */
    public static class Colors extends LinkedHashMap<String, Map<String, String>> {
        /**
         * An unknown theme or a name missing from it gives "", which getStyleValue takes to mean
         * the value is no colour name.
         */
        public String getColor(String name, String theme) {
            Map<String, String> themeColors = get(theme);
            String color = themeColors == null ? null : themeColors.get(name);
            return color == null ? "" : color;
        }
    }

    public static class MediaSources extends ArrayList<MediaSource> {
        /**
         * Searches in list order by exact id, so the first match wins, and null means no source
         * has the id.
         */
        public MediaSource getSource(String id) {
            for (MediaSource source : this) {
                if (source.getId().equals(id)) {
                    return source;
                }
            }
            return null;
        }
    }
}
