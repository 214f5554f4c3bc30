/*
 * Checks network access through ConnectivityManager's active network. The message variant adds a
 * short toast when offline, so callers can simply return on false.
 */
package valnovex.mynotes.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import valnovex.mynotes.R;

public class ConnectivityStatus {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network both give false.
        NetworkInfo info = Utils.isNull(manager) ? null : manager.getActiveNetworkInfo();
        return !Utils.isNull(info) && info.isConnected();
    }

    /**
     * Like isConnected, and says so in a toast when offline.
     */
    public static boolean isConnectedWithMessage(Context context) {
        boolean connected = isConnected(context);
        if (!connected) {
            Toast.makeText(context, R.string.sync_no_internet_connection, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
