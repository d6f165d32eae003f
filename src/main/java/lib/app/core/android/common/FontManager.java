package lib.app.core.android.common;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.TextView;

import lib.app.core.base.common.util.StringUtils;
import lib.app.core.base.scripture.model.Library;

import java.util.HashMap;
import java.util.Map;

/**
 * The typefaces the styles name: a "font-family" of a style is read from assets fonts/<name>.ttf.
 */
public enum FontManager {
    INSTANCE;

    private final Map<String, Typeface> typefaces = new HashMap<>();

    /**
     * The style's typeface, or the default one when it names none or the font isn't there.
     */
    public Typeface getTypeface(Application app, Library library, String styleName) {
        // Theme colours are already substituted here, so the family is the style's final value.
        String family = library.getSettings().getStyleValue(styleName, "font-family");
        if (StringUtils.isEmpty(family)) {
            return Typeface.DEFAULT;
        }
        Typeface typeface = typefaces.get(family);
        if (typeface == null) {
            // A missing or unreadable asset makes createFromAsset throw, and that is taken as "no
            // such font".
            try {
                typeface = Typeface.createFromAsset(app.getAssets(), "fonts/" + family + ".ttf");
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(family, typeface);
        }
        return typeface;
    }

    public void applyTypeface(Library library, TextView textView, String styleName, Typeface typeface) {
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
