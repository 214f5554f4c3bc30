package valnovex.mynotes.utils;

public class Utils {

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Returns the value, or the fallback when the value is null.
     */
    public static <T> T coalesce(T value, T fallback) {
        return !isNull(value) ? value : fallback;
    }
}
