/*
 * refresh recolours the whole text: it drops every ForegroundColorSpan, then spans each marker
 * match in a fixed blue. Colours change only when refresh is called.
 */
package org.renvaren.app.android.scripture.components;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text editor for USFM that shows the markers in their own colour.
 */
public class UsfmEditor extends EditText {
    /**
     * Matches a backslash, lower-case letters, optional digits and an optional closing star, for
     * example \v, \q1 or \f*.
     */
    private static final Pattern MARKER = Pattern.compile("\\\\[a-z]+\\d*\\*?");
    private static final int MARKER_COLOR = Color.rgb(0, 102, 204);

    public UsfmEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        Editable text = getText();
        // Every foreground span is removed, including ones set elsewhere, so colours from earlier
        // text do not remain after edits.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            text.removeSpan(span);
        }
        Matcher matcher = MARKER.matcher(text);
        while (matcher.find()) {
            text.setSpan(new ForegroundColorSpan(MARKER_COLOR), matcher.start(), matcher.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
