package lib.app.core.base.common.config;

/**
 * Style selectors that name parts of the app's own screen ("ui.*") rather than the page.
 */
public class CssSelectorFilter {

    /**
     * Null and "" count as excluded, just as "ui." selectors do.
     */
    public static boolean isExcluded(String selector) {
        return selector == null || selector.isEmpty() || selector.startsWith("ui.");
    }
}
