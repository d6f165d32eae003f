/*
 * Turns any text, with null taken as empty, into a JavaScript literal wrapped in single quotes, so
 * null gives ''.
 */
package lib.app.core.base.common.util;

public class JsEscaper {

    /**
     * The text as a single-quoted JavaScript string literal.
     */
    public static String quote(String text) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : (text == null ? "" : text).toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Writing '<' as \x3c keeps text such as "</script>" from closing an HTML script
                // block that embeds the literal.
                case '<': sb.append("\\x3c"); break;
                default: sb.append(c);
            }
        }
        return sb.append("'").toString();
    }
}
