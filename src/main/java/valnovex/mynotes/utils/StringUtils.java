package valnovex.mynotes.utils;

import android.text.Html;
import android.text.Spanned;

public class StringUtils {
    public static final String EMPTY_STRING = "";
    public static final String ONE_SPACE_STRING = " ";

    public static boolean isNullOrBlank(String value) {
        return Utils.isNull(value) || value.trim().isEmpty();
    }

    /**
     * Returns the first string that is not blank, else the second one.
     */
    public static String coalesce(String value, String fallback) {
        return !isNullOrBlank(value) ? value : fallback;
    }

    public static String rtrim(String value) {
        return Utils.isNull(value) ? EMPTY_STRING : value.replaceAll("\\s+$", EMPTY_STRING);
    }

    /**
     * Line breaks of the text are kept as line breaks.
     */
    public static Spanned fromHtml(String value) {
        String html = Utils.isNull(value) ? EMPTY_STRING : value.replace("\n", "<br>");
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
