package valnovex.mynotes;

import android.app.Activity;

public class PermissionsHelper {

    /**
     * Putting a note on a widget needs no permission at run time.
     */
    public static boolean checkAppPermissions(Activity activity) {
        return true;
    }
}
