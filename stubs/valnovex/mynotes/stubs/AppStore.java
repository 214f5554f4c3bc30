package valnovex.mynotes.stubs;

import android.content.Context;

/**
 * Stand-in for an app store's billing service. No store is reachable here, so nothing is ever
 * purchased; only test code (same package, under src/test) can mark the product as paid.
 */
public class AppStore {

    static boolean sPurchased = false;

    public static boolean isPurchased(Context context, String productId) {
        return sPurchased;
    }

    /** Answers whether the product is paid once the purchase flow ends: here it never completes. */
    public static boolean purchase(Context context, String productId) {
        return sPurchased;
    }
}
