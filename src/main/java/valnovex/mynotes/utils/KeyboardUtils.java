/*
 * Hides or shows the soft keyboard for an activity through the system InputMethodManager, and does
 * nothing when the activity or the service is missing.
 */
package valnovex.mynotes.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideKeyboard(Activity activity) {
        if (Utils.isNull(activity)) {
            return;
        }
        // hideSoftInputFromWindow needs a window token, and with no focused view the decor view
        // supplies one, so the keyboard still hides.
        View view = Utils.coalesce(activity.getCurrentFocus(), activity.getWindow().getDecorView());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!Utils.isNull(imm)) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the keyboard for the focused view. Without one there is nothing to type into.
     */
    public static void showKeyboard(Activity activity) {
        if (Utils.isNull(activity) || Utils.isNull(activity.getCurrentFocus())) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!Utils.isNull(imm)) {
            // SHOW_IMPLICIT marks the request as one the user did not ask for directly.
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
