/*
 * Converts between dp and pixels using the system display density, where 160 dpi means one pixel
 * per dp, rounding to the nearest int.
 */
package valnovex.mynotes.utils;

import android.content.res.Resources;

public class DpToPxAndPxToDpUtils {
    public static int convertPixelsToDp(int pixelValue) {
        return Math.round(pixelValue / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    public static int convertDpToPixel(int dp) {
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }
}
