package lib.app.core.base.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    // A verse id: v<n>, a verse part v<n>a, a continuation v<n>+<k>
    private static final Pattern VERSE_ID = Pattern.compile("(v\\d+)[a-z]?(\\+\\d+)?");
    private static final Pattern INT = Pattern.compile("\\d+");

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isVerseId(String id) {
        // The whole id must match, so "v3x1" is no verse id.
        return id != null && VERSE_ID.matcher(id).matches();
    }

    /**
     * "v3a" and "v3+1" give "v3"; an id that is no verse id is returned as it is.
     */
    public static String stripVerseSuffix(String id) {
        Matcher matcher = VERSE_ID.matcher(id);
        return matcher.matches() ? matcher.group(1) : id;
    }

    /**
     * The first run of digits in the text, 0 when there is none: "12.5" gives 12.
     */
    public static int parseFirstInt(String text) {
        Matcher matcher = INT.matcher(text == null ? "" : text);
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }

    /**
     * The last run of digits in the text, 0 when there is none: "G-1-5" gives 5.
     */
    public static int parseLastInt(String text) {
        Matcher matcher = INT.matcher(text == null ? "" : text);
        String last = null;
        while (matcher.find()) {
            last = matcher.group();
        }
        return last == null ? 0 : Integer.parseInt(last);
    }

    /**
     * The same as parseFirstInt: "12.5" gives 12.
     */
    public static int extractNumber(String text) {
        return parseFirstInt(text);
    }

    /**
     * Decodes %-escapes; a '+' stays a '+', since verse ids use it.
     */
    public static String decodeUrl(String url) {
        try {
            // URLDecoder turns '+' into a space, so '+' is escaped first: "v3+1" stays "v3+1", and
            // "%20" becomes a space. A malformed escape returns the URL unchanged.
            return URLDecoder.decode(url.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return url;
        }
    }

    /**
     * Empty parts are kept: "a,,b" gives "a", "", "b". "" gives one empty part, and a trailing
     * separator adds a trailing "".
     */
    public static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }
}
