package valnovex.mynotes.utils;

import android.content.Context;

import valnovex.mynotes.stubs.AppStore;

/**
 * The pro version is a purchase that the app store confirms.
 */
public class ProtectUtils {

    public static final String PRO_PRODUCT_ID = "valnovex.mynotes.pro";

    public static boolean isProLegalVersion(Context context) {
        return AppStore.isPurchased(context, PRO_PRODUCT_ID);
    }
}
